/*
 * Runs each of the game's jobs end to end: keys go into the MIDlet on MicroEmulator through the
 * Phone helpers, and the assertions check both the screens the user sees and the records the
 * LordsServer keeps. All tests share one booted MIDlet and one server. Each test first reaches a
 * known place with atMenu or onMap and closes its panels at the end. Anything a test changes
 * globally (settings, hints, the typing mode, the socket address) is put back in a finally block
 * or by a last step, so later tests start from the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Each job the program offers, as a user runs it: keys into the MIDlet on MicroEmulator, the stand-in server answering.
 */
public class JobsTest extends Phone {

    /**
     * Booting once for the class means a test that leaves a panel open or a setting changed
     * affects every test after it.
     */
    @BeforeClass
    public static void phone() throws Exception {
        boot();
    }

    @Test
    public void startUp() {
        assertTrue("load bar", loadBar);
        atMenu();
        assertSame(game.mainMenuScreen, game.currentScreen);
        Sprite robot = (Sprite) field(game.mainMenuScreen, "robotSprite");
        // The frame is copied into an effectively final local, so the lambda can compare against
        // it. A change proves the menu keeps animating rather than being drawn once.
        int frame = robot.getFrame();
        waitFor("the duel", () -> robot.getFrame() != frame);
    }

    @Test
    public void settings() {
        atMenu();
        // The same five-UP prefix starts every main-menu path here, so the DOWN presses that
        // follow count from where it leaves the cursor.
        press(UP, UP, UP, UP, UP, DOWN, FIRE);
        panel(45);
        // Reading the stored flag first lets the test toggle it whichever way it starts, choosing
        // command 75 or 74 to match.
        boolean animation = Resources.readSettings()[0] == 1;
        command(animation ? 75 : 74);
        command(30);
        see("Изменения вступят в силу при следующем запуске игры.");
        assertEquals(animation ? 0 : 1, Resources.readSettings()[0]);
        // loadStartupResources rereads the stored bytes, so animationsEnabled must now hold the
        // flipped value.
        assertTrue(Resources.loadStartupResources());
        assertEquals(!animation, Resources.animationsEnabled);
        // Writes the original flag back and reloads, so later tests keep the animation setting
        // they started with.
        Resources.saveSettings(new byte[] {(byte) (animation ? 1 : 0), 0, 0, 0});
        Resources.loadStartupResources();
        closePanels();
    }

    @Test
    public void infoTexts() {
        String[] titles = {"ИСТОРИЯ", "GPRS-Internet", "О ПРОГРАММЕ"};
        // Entry i is reached with two plus i DOWN presses: two for the first title, four for the
        // third.
        for (int i = 0; i < 3; i++) {
            atMenu();
            press(UP, UP, UP, UP, UP, DOWN, DOWN);
            for (int j = 0; j < i; j++) {
                press(DOWN);
            }
            press(FIRE);
            assertEquals(titles[i], panel(50).title);
        }
        atMenu();
        press(UP, UP, UP, UP, UP, DOWN, DOWN, FIRE);
        // The first text again. Its list holds no further selectable item, so ScrollList.handleKey
        // turns each DOWN into a scroll by one font line height, clamped to contentHeight minus
        // height. A scrollOffset above 0 therefore shows that the text is taller than the panel.
        ui.widgets.ScrollList text = panel(50).form;
        press(DOWN, DOWN);
        assertTrue("scrolls", text.scrollOffset > 0);
        closePanels();
    }

    @Test
    public void exit() {
        onMap();
        press(SOFT_RIGHT);
        menu(12);
        assertEquals("ВЫХОД", panel(51).title);
        press(FIRE);
        waitFor("main menu", () -> game.currentScreen == game.mainMenuScreen && !game.inGame);
        // The MIDlet reference is kept, so its replacement can be detected after the restart.
        Object midlet = game.midlet;
        press(UP, UP, UP, UP, UP, DOWN, DOWN, DOWN, DOWN, DOWN);
        // This FIRE goes straight to MicroEmulator's display access. waitFor then polls until the
        // current MIDlet is a different object.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        waitFor("MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        launch();
        assertNotSame(midlet, game.midlet);
    }

    @Test
    public void register() throws Exception {
        atMenu();
        // Deleting the saved account makes the start entry open the registration panel. When no
        // store exists the delete throws, and that is ignored.
        try {
            RecordStore.deleteRecordStore("account");
        } catch (Exception none) {
            // nothing saved
        }
        press(UP, UP, UP, UP, UP, FIRE);
        panel(42);
        String name = newName();
        register(name, "PASS", true);
        waitFor("map", () -> game.inGame && game.currentScreen == game.gameMap);
        assertEquals(name, GameMap.player.name);
        assertTrue("Chaos", GameMap.altSpriteFlag);
        // With an account saved, createNewGame gives kind 43. In login, after command 21 and its
        // confirmation, it gives 42.
        assertEquals(43, Resources.createNewGame().kind);
        settle();
        closePanels();
        assertEquals(135, cell());
        // Pressed before any step, so whatever is seen comes from the spawn cell itself.
        press(FIRE); // no step yet: the lords beside the spawn cell are in sight
        see("ЛОРД");
        closePanels();
    }

    @Test
    public void login() {
        onMap();
        // Copied before atMenu leaves the map, so the login can be checked against this name.
        String name = lord;
        atMenu();
        press(UP, UP, UP, UP, UP, FIRE);
        panel(43);
        command(20);
        waitFor("map", () -> game.inGame && game.currentScreen == game.gameMap);
        assertEquals(name, GameMap.player.name);
        atMenu();
        press(UP, UP, UP, UP, UP, FIRE);
        panel(43);
        command(21);
        panel(51);
        press(FIRE);
        panel(41);
        assertEquals(42, Resources.createNewGame().kind);
        assertEquals(name, Resources.firstField.getText());
        // DOWN reaches the password field. The eight 42 ('*') presses each delete one character,
        // enough to clear "PASS" before WRONG is typed.
        press(DOWN, 42, 42, 42, 42, 42, 42, 42, 42);
        type("WRONG");
        command(20);
        see("ОШИБКАНЕВЕРНЫЙ ПАРОЛЬ.");
        closePanels();
    }

    /**
     * Joins every walker's pixel position into one string. Two snapshots that differ mean some
     * lord moved, or a lord joined or left the table.
     */
    static String places(java.util.Hashtable<?, ?> units) {
        StringBuilder b = new StringBuilder();
        for (Object w : units.values()) {
            b.append(((Walker) w).pixelX).append(',').append(((Walker) w).pixelY).append(' ');
        }
        return b.toString();
    }

    @Test
    public void planetMap() {
        onMap();
        java.util.Hashtable<?, ?> others = (java.util.Hashtable<?, ?>) field(game.gameMap, "units");
        assertFalse("other lords", others.isEmpty());
        String places = places(others);
        waitFor("a patrol moves", () -> !places(others).equals(places));
        // Steps one cell while staying inside the 16-cell row. For example, cell 135 gives 135 %
        // 16 = 7, which is below 8, so the target is 136.
        int scroll = GameMap.scrollX, from = cell();
        walkTo(from % 16 < 8 ? from + 1 : from - 1);
        assertTrue("scrolls", GameMap.scrollX != scroll);
        // The server's stored cell must catch up with the client's.
        waitFor("server follows", () -> server.lords.get(lord).cell == cell());
        walkTo(34);
        panel(3);
        press(RIGHT, RIGHT);
        hints(true);
        // The finally block turns hints off even when an assertion fails, so later tests never
        // stop on a hint.
        try {
            command(25);
            // panel(-1) accepts whichever panel is open; the confirmation only appears while a
            // unit trains.
            if (panel(-1).kind == 51) { // "training will stop: fly?" when a unit trains
                press(FIRE);
            }
            see("Если в твое поле видения попадает Лорд"); // the hint off the home planet
            closePanels();
            assertEquals(50, cell());
            byte[] zone = GameMap.mapData;
            // Cell 48 starts its row (48 % 16 = 0), so a LEFT step crosses into the next zone. It
            // arrives at 63, the right end of a row (63 % 16 = 15), once the new mapData has
            // loaded.
            walkTo(48);
            step(LEFT);
            waitFor("next zone", () -> GameMap.mapData != zone && !game.loading && cell() == 63);
            assertEquals(2, server.lords.get(lord).zone);
            settle();
            // The zone hint was already shown on this run, so it must not open a panel again.
            assertFalse("hint shows once", game.armyScreen.active);
        } finally {
            hints(false);
        }
    }

    /** Hints on, each of them to show once more, or off. */
    static void hints(boolean on) {
        Resources.hintsEnabled = on;
        try {
            // hintMask is private to MainCanvas, so it is cleared by reflection; 0 makes every
            // hint eligible again. Reflection failures become AssertionError, so callers need no
            // checked exceptions.
            java.lang.reflect.Field mask = MainCanvas.class.getDeclaredField("hintMask");
            mask.setAccessible(true);
            mask.setInt(game, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void buildings() {
        onMap();
        hints(true);
        try {
            walkTo(45);
            see("В бараках ты тренируешь свою армию.");
            press(FIRE); // the hint closes onto the barracks' list
        } finally {
            hints(false);
        }
        panel(7);
        command(23);
        see("ТРЕНИРОВКА НАЧАТА");
        closePanels();
        press(SOFT_RIGHT);
        menu(4);
        menu(26);
        panel(6);
        java.util.Vector<?> army = (java.util.Vector<?>) field(game.armyScreen, "items");
        // RIGHT moves along the army list until the current item is inactive. The bound on i makes
        // the test fail instead of looping forever when no such item exists.
        for (int i = 0; game.armyScreen.currentItem.active; i++) { // ready units first, the one in training last
            assertTrue("the unit in training", i < army.size());
            press(RIGHT);
        }
        int size = army.size();
        command(44);
        panel(51);
        press(FIRE);
        see("ТРЕНИРОВКА ОСТАНОВЛЕНА.");
        closePanels();
        press(SOFT_RIGHT);
        menu(4);
        menu(26);
        panel(6);
        // Stopping the training removes exactly one unit from the list.
        assertEquals(size - 1, ((java.util.Vector<?>) field(game.armyScreen, "items")).size());
        closePanels();
        openResearch();
        command(35);
        see("ТЕХНОЛОГИЯ КУПЛЕНА");
        closePanels();
    }

    @Test
    public void battle() {
        onMap();
        walkTo(120);
        walkTo(136); // facing down: the home planet's two bots stand in sight, at 150 and 152
        press(FIRE);
        // RIGHT cycles through the lords in sight. Five presses without reaching a kind 2 panel
        // fail the test.
        for (int i = 0; panel(-1).kind != 2; i++) { // the lord of Chaos
            assertTrue("an enemy in sight", i < 5);
            press(RIGHT);
        }
        command(13);
        assertEquals(29, panel(29).kind); // the attack report
        press(FIRE);
        BattleScreen screen = game.battleScreen;
        waitFor("battle", () -> game.currentScreen == screen && screen.phase == 0 && !game.armyScreen.active);
        // Attacking, going back to defence and attacking again exercises the switch before the
        // move is committed.
        command(15);
        press(FIRE); // on the enemy unit in the upper row
        command(16); // back to defence
        command(15);
        press(FIRE);
        Slot[] slots = (Slot[]) field(screen, "slots");
        // Slots 3 to 5 are the enemy row. Their summed health must drop after command 17 plays the
        // round.
        int hp = slots[3].health + slots[4].health + slots[5].health;
        command(17);
        // committed is read by reflection and unboxed. The round counts as over only when phase is
        // 0, nothing is loading and the flag is clear again.
        waitFor("next round", () -> screen.phase == 0 && !game.loading && !(Boolean) field(screen, "committed"));
        assertTrue("hits", slots[3].health + slots[4].health + slots[5].health < hp);
        command(28);
        panel(51);
        press(FIRE);
        assertEquals(18, panel(51).variant);
        see("ТЫ СБЕЖАЛ С ПОЛЯ БОЯ.");
        press(FIRE);
        waitFor("map", () -> game.currentScreen == game.gameMap && !game.inBattle && !game.loading);
    }

    @Test
    public void lordMenu() {
        onMap();
        String[] expect = {lord, "ЗАДАНИЯ", "ТЕХНОЛОГИ", "ХРОНИКИ"};
        int[] codes = {6, 10, 5, 9};
        // Each menu code in codes is paired with the text expected at the same index in expect.
        for (int i = 0; i < 4; i++) {
            press(SOFT_RIGHT);
            menu(4);
            menu(codes[i]);
            panel(-1);
            see(expect[i]);
            closePanels();
        }
        press(SOFT_RIGHT);
        menu(7);
        assertEquals(31, panel(31).kind);
        see("1. ");
        command(98);
        see("ПОБЕДЫ");
        closePanels();
    }

    @Test
    public void mail() {
        onMap();
        press(SOFT_RIGHT);
        menu(8);
        panel(24);
        press(RIGHT, RIGHT);
        panel(23);
        // Mail goes to the player's own lord, so the sent message comes back in and can be read.
        type(lord);
        press(DOWN);
        type("HELLO");
        command(43);
        assertEquals("the new mail comes in", 21, panel(21).kind);
        see("HELLO");
        closePanels();
        press(SOFT_RIGHT);
        menu(8);
        command(41);
        panel(21);
        see("HELLO");
        command(40);
        panel(23);
        command(96);
        // The native text box replaces the canvas. The test sets its string and fires sendCommand
        // through MicroEmulator, as the phone's command key would, and the reply then shows in
        // panel 21.
        waitFor("text box", () -> javax.microedition.lcdui.Display.getDisplay(game.midlet).getCurrent() == Resources.inputBox);
        Resources.inputBox.setString("A LONGER ANSWER, TYPED WITH T9");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(MainCanvas.sendCommand, Resources.inputBox);
        assertEquals(21, panel(21).kind);
        see("A LONGER ANSWER, TYPED WITH T9");
        closePanels();
    }

    @Test
    public void chat() {
        onMap();
        press(SOFT_RIGHT);
        menu(80);
        panel(34);
        command(76);
        waitFor("room", () -> game.currentScreen == game.profileScreen);
        type("HEY");
        press(FIRE);
        Object lines = field(game.profileScreen, "messageView");
        // The line counts only once it comes back in the form "name: text".
        waitFor("the line, as the server gives it to everyone in the room", () -> text(lines).equals(lord + ": HEY"));
        press(SOFT_LEFT);
        menu(77);
        waitFor("map", () -> game.currentScreen == game.gameMap);
    }

    static void clanMenu(int code) {
        press(SOFT_RIGHT);
        menu(100);
        menu(code);
    }

    @Test
    public void clans() {
        freshLord(); // a new lord of Order is invited into the clan LUX
        LordsServer.Clan nox = server.clanByTag("NOX");
        // This invite from NOX joins the one freshLord brings. Declining the last of the two must
        // leave one item in the list.
        server.locked(() -> server.invites.add(new LordsServer.Invite(nox, nox.master, server.lords.get(lord))));
        clanMenu(104);
        panel(56);
        press(RIGHT);
        command(118); // the last one declined: the cursor goes back to the first
        waitFor("declined", () -> ((java.util.Vector<?>) field(game.armyScreen, "items")).size() == 1);
        assertEquals(server.clanByTag("LUX").master.name, panel(56).name);
        assertEquals(1, panel(56).variant);
        command(117);
        see("ТЫ ВСТУПИЛ В КЛАН LUX.");
        closePanels();
        // Membership shows up in the player's spareLevel and parentName once the server's update
        // arrives.
        waitFor("member", () -> GameMap.player.spareLevel == 1 && GameMap.player.parentName.equals("LUX"));
        clanMenu(105);
        assertTrue(panel(53).selected);
        see("Твой статус: ЧЛЕН КЛАНА");
        closePanels();
        clanMenu(103);
        panel(53);
        command(122);
        see("Твой вклад: 10");
        closePanels();
        clanMenu(107);
        assertEquals(5, panel(23).rank);
        command(43);
        see("ТЫ ПОКИНУЛ КЛАН LUX.");
        closePanels();
        waitFor("no clan", () -> GameMap.player.spareLevel == 0);
    }

    @Test
    public void moderation() {
        onMap(); // the stand-in server makes every lord a moderator
        press(SOFT_RIGHT);
        menu(90);
        menu(93);
        assertEquals(5, panel(39).variant);
        type(lord);
        press(DOWN);
        type("BEHAVE");
        command(95);
        see("ЛОРДУ " + lord + " ВЫНЕСЕНО ПРЕДУПРЕЖДЕНИЕ.");
        closePanels();
    }

    @Test
    public void paidOffers() {
        onMap();
        LordsServer.Lord me = server.lords.get(lord);
        int id = GameMap.player.tileIndex;
        // requests records the platform requests the MIDlet makes. Clearing it lets index 0 be
        // this test's SMS.
        requests.clear();
        walkTo(45);
        panel(7);
        command(60);
        assertEquals(8, panel(51).variant);
        press(FIRE);
        see("SMS-сообщение отправлено.");
        // The SMS body carries the player's tileIndex.
        assertEquals("sms:$99?body=LORDY UNIT1 " + id, requests.get(0));
        closePanels();
        openResearch();
        press(RIGHT, RIGHT);
        // The energy is set to a known value, so the last assertion can show the SMS request
        // changes nothing on the server.
        me.energy = 5;
        command(35);
        // When a technology of this kind is already owned, confirmation variant 6 comes first. The
        // test waits for it to give way to the offer.
        if (panel(51).variant == 6) { // a technology of this kind is owned: it will be sold
            press(FIRE);
            waitFor("the offer", () -> game.armyScreen.currentItem.variant != 6);
        }
        assertEquals("the server's offer", 22, panel(51).variant);
        press(FIRE);
        assertEquals("sms:$99?body=LORDY MONEY " + id, requests.lastElement());
        closePanels();
        assertEquals("nothing granted", 5, me.energy);
    }

    @Test
    public void connection() throws Exception {
        onMap();
        assertTrue("socket first", game.network.useStream);
        LordsServer.Lord me = server.lords.get(lord);
        // Holding the server's monitor keeps it from answering, so the request stays loading until
        // SOFT_RIGHT gives up. The block must end before FIRE, or the login again could not be
        // answered.
        synchronized (server) { // the server is busy: no answer comes
            press(SOFT_RIGHT);
            menu(4);
            menu(6);
            waitFor("request", () -> game.loading);
            press(SOFT_RIGHT);
            assertEquals("no answer", 15, panel(51).variant);
        }
        press(FIRE);
        waitFor("logged in again", () -> game.inGame && !game.loading);
        String socket = game.midlet.getAppProperty("Server-Socket");
        // Port 0 picks a free port, and closing the socket right away leaves nothing listening
        // there, so the socket connection fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        jad("Server-Socket", "socket://127.0.0.1:" + closed.getLocalPort());
        // Connection.init rereads the changed property.
        Connection.init(game.midlet);
        try {
            onMap();
            // Closing the session on the server side drops the socket line.
            server.locked(() -> me.session.close());
            waitFor("line down", () -> !game.network.isReady());
            press(SOFT_RIGHT);
            menu(4);
            menu(6);
            assertEquals("lost connection", 7, panel(51).variant);
            byte[] map = GameMap.mapData;
            press(FIRE);
            waitFor("logged in again over HTTP", () -> game.inGame && !game.network.useStream);
            waitFor("map fetched with ?map=", () -> GameMap.mapData != map && game.currentScreen == game.gameMap);
            requests.clear();
            // The server pushes message 17 with an address. FIRE on the notice opens it, and the
            // request is recorded in upper case.
            server.locked(() -> me.session.send(17, "http://127.0.0.1/update", "Новая версия"));
            assertEquals("update notice", 14, panel(51).variant);
            press(FIRE);
            waitFor("update opened", () -> requests.contains("HTTP://127.0.0.1/UPDATE"));
        } finally {
            jad("Server-Socket", socket);
            Connection.init(game.midlet);
            game.network.reconnect();
            game.pendingLogin = true;
        }
        waitFor("socket again", () -> game.inGame && game.network.useStream);
    }

    @Test
    public void textEntry() {
        onMap();
        try {
            enterText();
        } finally {
            // The typing mode is static, so it is reset even when the test fails.
            ui.widgets.MultiTapField.mode = 1; // the other tests type in ABC
        }
    }

    void enterText() {
        press(SOFT_RIGHT);
        menu(8);
        press(RIGHT, RIGHT);
        panel(23);
        type("AB");
        press(35); // '#'
        command(73); // 123
        // Trace: "AB", then '#' adds '_', and in digit mode '5' and '2' follow. '*' removes the
        // '2', leaving "AB_5".
        press(53, 50, 42); // '5', '2', then '*' deletes the '2'
        assertEquals("AB_5", Resources.sharedField.getText());
        press(DOWN);
        command(72); // АБВ
        press(50);
        // The pause ends the pending tap, so the next 50 starts a new letter instead of cycling
        // this one.
        AppUtils.sleep(1200);
        // Trace: the first 50 gave 'А'. Two taps give 'Б', 53 starts 'М' and commits 'Б', and -8
        // removes the 'М'.
        press(50, 50, 53, -8); // 'Б' by two taps, 'М', and clear deletes it
        assertEquals("АБ", Resources.inputField.getText());
        command(71); // ABC again
        // Two LEFT presses put the cursor before "АБ", so 53 in ABC mode inserts 'J' there. The
        // pause commits it.
        press(LEFT, LEFT, 53); // 'J' put in front
        AppUtils.sleep(1200);
        assertEquals("JАБ", Resources.inputField.getText());
        command(43);
        // Sending is done once the mail panel, kind 23, is no longer the current item.
        waitFor("sent", () -> !game.armyScreen.active || game.armyScreen.currentItem.kind != 23);
        closePanels();
    }

    /** Walks into the laboratory and opens the research list of the first category and unit type. */
    private void openResearch() {
        // Cell 99 opens the laboratory. The three panels follow in order, each opened by the
        // command on the one before.
        walkTo(99);
        panel(15);
        command(32);
        panel(16);
        command(33);
        panel(17);
    }
}
