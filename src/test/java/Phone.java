import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone the tests hold: MicroEmulator's own launcher (Common, as its Headless runner uses it) runs the MIDlet
 * Lords, in this JVM and class loader, against the stand-in server started in-process; the JAD points at its ports.
 * Keys go in through the display as the device's keys would; platformRequest URLs (SMS, update) are recorded.
 */
class Phone {
    /**
     * The device's negative codes for arrows, fire and soft keys. Digits are pressed as their
     * character codes, 48 + digit, and '*' as 42.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static LordsServer server;
    static Common emulator;
    static final Vector<String> requests = new Vector<String>();
    static MainCanvas game;

    /**
     * One emulator and one server serve every test class in the JVM, so later calls return at
     * once.
     */
    static synchronized void boot() throws Exception {
        if (emulator != null) {
            return;
        }
        server = LordsServer.start(0, 0, true, false);
        File jad = File.createTempFile("lords", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // The MIDlet reads its server addresses from these JAD lines, built from the ports the
        // server reports after starting.
        w.write("MIDlet-Name: Lords\nMIDlet-Vendor: Lords\nMIDlet-Version: 1.7\nMIDlet-1: Lords,,Lords\n"
            + "Server-Socket: socket://127.0.0.1:" + server.socketPort() + "\n"
            + "Server-Url: http://127.0.0.1:" + server.httpPort() + "/lords\n");
        w.close();
        emulator = new Common(new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay device = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return device; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            // Returning false tells the MIDlet it need not exit for the request to be served.
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        });
        // Record stores live in memory only. The system class loader lets the tests' static
        // fields, such as GameMap's, be the ones the running game uses.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
            "Lords", "--propertiesjad", jad.getPath())),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        // Saved before launch so that the MIDlet reads these settings when it starts.
        Resources.saveSettings(new byte[] {1, 0, 0, 0}); // hints off (one test turns them on), sound off: no audio line
        launch();
    }

    /** Changes a property of the phone's JAD, as the MIDlet reads it with getAppProperty. */
    static void jad(String name, String value) {
        ((java.util.jar.Manifest) field(emulator, "jad")).getMainAttributes().putValue(name, value);
    }

    /** Launches the MIDlet, as the emulator does at start-up, and waits for its main menu. */
    static void launch() {
        loadBar = false;
        emulator.initMIDlet(true);
        game = MainCanvas.getInstance();
        waitFor("main menu", () -> {
            // Latched with |= because the load bar may show only between polls that check for the
            // menu.
            loadBar |= game.screenMask == 1 && game.loadScreen != null && game.loadScreen.active;
            return game.currentScreen == game.mainMenuScreen && game.mainMenuScreen != null;
        });
    }

    /** Whether the last start showed the load bar before the main menu. */
    static boolean loadBar;

    /**
     * Polls every 20 ms and gives up after 15 s; a condition already true returns without
     * sleeping.
     */
    static void waitFor(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 15000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            AppUtils.sleep(20);
        }
    }

    /** Waits for the overlay to show a panel of this kind (-1: any). */
    static InfoPanel panel(int kind) {
        waitFor("panel " + kind, () -> game.armyScreen.active && !game.loading && game.armyScreen.currentItem != null
            && (kind < 0 || game.armyScreen.currentItem.kind == kind));
        return game.armyScreen.currentItem;
    }

    /** Picks the entry with this action code in the soft-key menu that is open or opening. */
    static void menu(int code) {
        // Keys sent while the menu is still animating in would not reach its entries.
        waitFor("menu", () -> game.popupMenu.hovered && !(Boolean) field(game.popupMenu, "animatingIn"));
        int[] codes = (int[]) field(game.popupMenu, "codes");
        int at = 0;
        while (codes[at] != code) {
            if (++at == codes.length) {
                throw new AssertionError("no entry " + code + " in menu " + Arrays.toString(codes));
            }
        }
        // One DOWN for each entry between the current selection and the wanted one.
        for (int i = (Integer) field(game.popupMenu, "selectedIndex"); i < at; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Opens the panel's command menu with the fire key and picks the entry with this code. */
    static void command(int code) {
        press(FIRE);
        menu(code);
    }

    /** Types capital Latin letters and spaces by multi-tap, as the ABC mode of the fields takes them. */
    static void type(String text) {
        if (ui.widgets.MultiTapField.mode != 1) {
            throw new AssertionError("not in ABC mode");
        }
        // Each string holds one digit key's characters in tap order. 'C' is index 2 of key 2, so
        // it takes three presses of code 50.
        String[] keys = {" 0", ".-?!@:/1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        int last = -1;
        for (char c : text.toCharArray()) {
            for (int k = 0; k < 10; k++) {
                int taps = keys[k].indexOf(c);
                if (taps >= 0) {
                    // Two characters on the same key in a row would otherwise cycle the pending
                    // one instead of starting a new one.
                    if (k == last) {
                        AppUtils.sleep(1200); // the pending character commits after a second
                    }
                    for (int i = 0; i <= taps; i++) {
                        press(48 + k);
                    }
                    last = k;
                }
            }
        }
    }

    /** The title and every text line of the panel the overlay shows, as the screen draws them. */
    static String shown() {
        InfoPanel p = game.armyScreen.currentItem;
        StringBuilder b = new StringBuilder(p.title);
        for (Object item : p.form.items) {
            // A Row holds several items; any other item is taken as a list of one.
            for (Object part : item instanceof ui.widgets.Row ? (Vector<?>) field(item, "items") : new Vector<Object>(Arrays.asList(item))) {
                if (part instanceof ui.widgets.WrappedText) {
                    b.append(text(part));
                } else if (part instanceof ui.widgets.LabelItem) {
                    b.append('|').append(field(part, "text")).append(' ').append(field(part, "value"))
                        .append(Arrays.toString((String[]) field(part, "texts")));
                } else if (part instanceof ui.widgets.TextField) {
                    b.append('|').append(((ui.widgets.TextField) part).getText());
                } else if (part instanceof ui.widgets.InputField) {
                    b.append('|').append(((ui.widgets.InputField) part).getText());
                }
            }
            b.append('\n');
        }
        return b.toString();
    }

    /** Waits for the overlay to show this text (title or any line) and for the game to be idle. */
    static void see(String text) {
        long end = System.currentTimeMillis() + 15000;
        // Returns only when no load is in progress, so the text found is not about to be replaced.
        while (game.loading || !game.armyScreen.active || !shown().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" in " + (game.armyScreen.active ? shown() : "(nothing open)"));
            }
            AppUtils.sleep(20);
        }
    }

    /** The words of a WrappedText. */
    static String text(Object wrapped) {
        StringBuilder b = new StringBuilder();
        for (Object w : (Vector<?>) field(wrapped, "words")) {
            b.append(field(w, "text"));
        }
        return b.toString();
    }

    /**
     * getDeclaredField sees only the class's own fields, so the search climbs through the
     * superclasses.
     */
    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Closes the soft-key menu and every panel of the overlay, as the back key (or fire on a notice) does. */
    static void closePanels() {
        while (game.popupMenu.active) {
            press(SOFT_RIGHT);
            waitFor("menu closed", () -> !game.popupMenu.active || game.popupMenu.hovered);
        }
        // Gives up after 20 rounds. A kind 50 panel closes with FIRE, every other panel with the
        // right soft key.
        for (int i = 0; game.armyScreen.active || game.loading; i++) {
            if (i == 20) {
                throw new AssertionError("cannot close " + shown());
            }
            // Waits for a pending answer first, so the key does not land on a panel that is about
            // to be replaced.
            waitFor("answer", () -> !game.loading);
            if (game.armyScreen.active) {
                press(game.armyScreen.currentItem.kind == 50 ? FIRE : SOFT_RIGHT);
            }
        }
    }

    /** The main menu, logged out, nothing open. */
    static void atMenu() {
        closePanels();
        if (game.inGame) {
            press(SOFT_RIGHT);
            menu(12);
            panel(51);
            press(FIRE);
        }
        waitFor("main menu", () -> game.currentScreen == game.mainMenuScreen && !game.inGame);
        closePanels();
    }

    static String lord;

    /** Logged in with the saved account (registered first if there is none), on the map, nothing open. */
    static void onMap() {
        closePanels();
        if (!game.inGame) {
            atMenu();
            press(UP, UP, UP, UP, UP, FIRE);
            waitFor("account", () -> game.armyScreen.active);
            // Kind 42 is the panel shown when there is no saved account, so a new lord is
            // registered.
            if (game.armyScreen.currentItem.kind == 42) {
                register(newName(), "SECRET", false);
            } else {
                command(20);
            }
            waitFor("map", () -> game.inGame && game.currentScreen == game.gameMap);
        }
        settle();
        closePanels();
        server.lords.get(lord).raidCooldown = Long.MAX_VALUE; // no raider attacks while a test walks
    }

    /** Waits until the packets the server sent so far are handled. */
    static void settle() {
        // The pause lets the server's packets arrive; without it, the queue could be empty only
        // because nothing had come in yet.
        AppUtils.sleep(300);
        waitFor("packets handled", () -> ((Vector<?>) field(game.network, "queue")).isEmpty() && !game.loading);
    }

    /** A new lord: the saved account forgotten, then registered from the main menu. */
    static void freshLord() {
        atMenu();
        try {
            // With no saved account, onMap registers a new lord.
            javax.microedition.rms.RecordStore.deleteRecordStore("account");
        } catch (Exception none) {
            // nothing saved
        }
        onMap();
    }

    private static int names;

    /** LORD and two letters of other keys, each the first of its key: no waiting between taps. */
    static String newName() {
        String letters = "AGJMPTW";
        // The offset j - i runs from 1 to 6, so the two letters always differ and 42 names pass
        // before any repeats. Names 0 and 6 give LORDAG and LORDGJ. Each letter is the first on
        // its key, and no two keys in a row are the same.
        int i = names / 6 % 7, j = (i + 1 + names++ % 6) % 7;
        return "LORD" + letters.charAt(i) + letters.charAt(j);
    }

    /** From the intro panel: the registration form, name and password, the side panel, "Регистрация". */
    static void register(String name, String pass, boolean chaos) {
        command(22);
        panel(40);
        press(42, 42, 42, 42, 42, 42, 42, 42); // '*' clears the name the form shows from the last login
        type(name);
        press(DOWN);
        type(pass);
        press(RIGHT);
        if (chaos) {
            press(RIGHT);
        }
        panel(46);
        command(97);
        command(29);
        lord = name;
    }

    /** The player's cell on the map. */
    static int cell() {
        // Tiles are 32 px on a 16-wide grid; x 64, y 32 is cell 18.
        return GameMap.player.pixelY / 32 * 16 + GameMap.player.pixelX / 32;
    }

    /**
     * Walks the player with the arrow keys along a shortest free path to the cell; a building cell as goal is
     * walked into, which the game answers with the building's panel.
     */
    static void walkTo(int goal) {
        // Breadth-first search: from[] holds each cell's predecessor, -1 marks a cell not reached,
        // and the start points to itself.
        int[] from = new int[256];
        Arrays.fill(from, -1);
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<Integer>();
        from[cell()] = cell();
        queue.add(cell());
        while (!queue.isEmpty() && from[goal] < 0) {
            int c = queue.poll();
            // Left and right are dropped at the row's edges so they do not wrap into the next row;
            // up and down are range-checked below.
            for (int n : new int[] {c % 16 > 0 ? c - 1 : -1, c % 16 < 15 ? c + 1 : -1, c - 16, c + 16}) {
                // The goal is taken even when blocked, so a building can be the target.
                if (n >= 0 && n < 256 && from[n] < 0 && (GameMap.blockedFlags[n] == 0 || n == goal)) {
                    from[n] = c;
                    queue.add(n);
                }
            }
        }
        if (from[goal] < 0) {
            throw new AssertionError("no way to " + goal);
        }
        Vector<Integer> path = new Vector<Integer>();
        for (int c = goal; c != cell(); c = from[c]) {
            path.add(0, c);
        }
        for (int next : path) {
            // A difference of ±1 is a horizontal step, and anything else is ±16, a vertical one.
            step(next - cell() == 1 ? RIGHT : next - cell() == -1 ? LEFT : next > cell() ? DOWN : UP);
            // A blocked goal is never entered; the game shows the building's panel instead, so
            // there is no position to wait for.
            if (next != goal || GameMap.blockedFlags[goal] == 0) {
                waitFor("step to " + next, () -> GameMap.player.pixelX == next % 16 * 32 && GameMap.player.pixelY == next / 16 * 32);
            }
        }
    }

    /** One step: the first press may only turn the lord, a press while he turns is refused. */
    static void step(int key) {
        int x = GameMap.player.pixelX, y = GameMap.player.pixelY;
        // Up to six presses, each watched for 500 ms. It stops at the first move, load or panel.
        for (int i = 0; i < 6; i++) {
            press(key);
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                if (GameMap.player.pixelX != x || GameMap.player.pixelY != y || game.loading || game.armyScreen.active) {
                    return;
                }
                AppUtils.sleep(20);
            }
        }
        throw new AssertionError("cannot step " + key);
    }

    /** Presses and releases each key, waiting for the game loop to take each press. */
    static void press(int... keys) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int k : keys) {
            d.keyPressed(k);
            delivered();
            // A lastKeyCode of 0 shows the game loop has taken the press, so the release is sent
            // only afterwards.
            waitFor("key " + k, () -> game.lastKeyCode == 0);
            d.keyReleased(k);
            delivered();
        }
    }

    /** Waits until the display's event queue has handed every key event to the canvas. */
    private static void delivered() {
        boolean[] done = new boolean[1];
        // callSerially runs only after the events already queued, so the flag shows that every
        // earlier key event has been delivered.
        javax.microedition.lcdui.Display.getDisplay(game.midlet).callSerially(() -> done[0] = true);
        waitFor("key delivery", () -> done[0]);
    }
}
