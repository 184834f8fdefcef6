/*
 * Slide-in popup menu that shows numeric action codes as text rows, moves a wrapping selection
 * with keys, and turns the chosen code into a server packet, a screen change or another menu.
 * showMenu copies the codes and looks up their labels. buildItems then sizes a tiled frame and
 * fills the inherited decoration list, and tick moves the widget each frame until it rests at a
 * bottom corner of the screen. handleKey ignores keys while either slide runs. runAction usually
 * sends the packet it built and starts the slide back out, but some codes open a submenu by
 * calling showMenu through game.popupMenu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;
import ui.widgets.BaseCanvas;
import ui.widgets.LabelItem;
import ui.widgets.ListItem;
import ui.widgets.MultiTapField;
import ui.widgets.ScrollList;
import ui.widgets.Widget;

public final class PopupMenu extends Widget {
    // state
    private boolean animatingIn;
    /**
     * At most one of the two slide flags is set: showMenu and startClose each clear the other one,
     * and each slide method clears its own flag when its edge is reached.
     */
    private boolean animatingOut;
    /**
     * Chooses the resting corner: true means the menu settles at x 0, false at screenWidth minus
     * width; it also picks the frame tiles, the icon side and the accent bar position.
     */
    private boolean fromLeft;
    /**
     * Action codes of the visible rows; codes[i] belongs to decoration item i + 1, because item 0
     * is the empty header.
     */
    private int[] codes;
    /**
     * Per-tick movement: slideIntoView subtracts these and slideOutOfView adds them, so the
     * negative speedX set for left menus moves the menu rightward on entry.
     */
    private int speedX, speedY;
    /**
     * selectedIndex counts from 0 over the rows only, not the header; itemCount is the number of
     * rows built by buildItems.
     */
    private int selectedIndex, itemCount;
    /**
     * Set once by getInstance; runAction reaches every screen, the network and message sending
     * through it.
     */
    private MainCanvas game;
    /**
     * Frame background, rebuilt for each showMenu and drawn at the widget position before the
     * highlight.
     */
    private TiledLayer tileLayer;
    /**
     * Pixel height of one menu row, fixed in the constructor.
     */
    private int rowHeight;

    private static PopupMenu instance;

    /**
     * Creates the shared menu on the first call and attaches MainCanvas.getInstance() to it; later
     * calls return that same object.
     */
    public static PopupMenu getInstance() {
        if (instance == null) {
            instance = new PopupMenu();
            instance.game = MainCanvas.getInstance();
        }
        return instance;
    }

    private PopupMenu() {
        super(0, 0, 0, 0);
        // Rows are at least 16 pixels, the tile size, or one text line plus 2 pixels when that is
        // taller; a line height of 18 gives 20.
        rowHeight = Math.max(16, Resources.lineHeight + 2);
        // The full-screen ScrollList holds the header and the row labels; buildItems clears and
        // refills it for every menu shown.
        decoration = new ScrollList(left, top, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        decoration.setOwner(this);
    }

    /**
     * Opens the menu with given action codes.
     * @param fromLeft true to slide in from the left screen edge, false from the right one
     * @param actions array of menu action codes
     * @param actionCount number of actions to display
     */
    public final void showMenu(boolean fromLeft, int[] actions, int actionCount) {
        // Both arrays get length actionCount, while copying stops at whichever of actionCount and
        // actions.length comes first.
        this.codes = new int[actionCount];
        String[] labels = new String[actionCount];
        int i = 0;
        while (i < actionCount && i < actions.length) {
            this.codes[i] = actions[i];
            labels[i] = labelFor(actions[i]);
            i++;
        }
        // buildItems places the widget off screen where the slide starts, so it runs before the
        // animation flags change.
        buildItems(fromLeft, labels);
        // Clearing animatingOut lets a new menu replace one that is still closing; animatingIn
        // then starts the slide on the next tick.
        active = true;
        animatingOut = false;
        animatingIn = true;
    }

    private void startClose() {
        // hovered is true only while the menu rests in place: slideIntoView sets it at the end of
        // entry, and this clears it as exit begins.
        hovered = false;
        animatingIn = false;
        animatingOut = true;
    }

    public final void paintContent(Graphics g) {
        if (tileLayer != null) {
            // The frame follows left and top, so it moves along with the slide animation.
            tileLayer.setPosition(left, top);
            tileLayer.paint(g);
        }

        // The header tile row takes the first 16 pixels, so row n starts at 16 + rowHeight * n;
        // with rowHeight 20 and selectedIndex 2 the highlight starts 56 pixels below top.
        int maskY = 16 + rowHeight * selectedIndex;
        // The accent bar overlaps the edge of the 16-pixel icon column that faces the text: at
        // width - 16 for left menus, where the icon starts, and at 14 for right ones, where the
        // icon column ends.
        int accentX = fromLeft ? width - 16 : 14;

        // selection highlight
        fillBox(g, 13421772, left, top + maskY, width, rowHeight);
        // The second box is inset by 2 pixels on each side, leaving a border of the first color
        // around the selected row.
        fillBox(g, 6710886, left + 2, top + maskY + 2, width - 4, rowHeight - 4);

        // accent bar
        fillBox(g, 13421772, left + accentX, top + maskY, 2, rowHeight);

        // selection icon
        g.drawImage(Resources.selectionIcon,
                left + (fromLeft ? width - 16 : 0),
                top + maskY + (rowHeight - 16) / 2,
                20);

        // separator under the header row
        if (selectedIndex > 0) {
            // Drawn at y 14, over the last two pixels of the 16-pixel header, and only while a row
            // other than the first is selected.
            fillBox(g, 13421772, left, top + 14, width, 2);
        }
    }

    /**
     * Left empty; the tiled frame drawn in paintContent serves as the background.
     */
    public final void paintBackground(Graphics g) {
    }

    /**
     * Moves one step toward the resting corner and snaps into place once the x target is reached
     * or passed, so speeds cut by integer division still end exactly at the corner. For example, a
     * menu 96 pixels wide on a 240-pixel screen, entering from the right, moves left from 240
     * through 228 and so on to 144 in eight ticks. Only the x test ends the slide; top is then set
     * to screenHeight - height.
     */
    private void slideIntoView() {
        left -= speedX;
        top -= speedY;
        if ((!fromLeft && left <= BaseCanvas.screenWidth - width) || (fromLeft && left >= 0)) {
            animatingIn = false;
            left = fromLeft ? 0 : BaseCanvas.screenWidth - width;
            top = BaseCanvas.screenHeight - height;
            hovered = true;
        }
    }

    /**
     * Mirror of slideIntoView: it steps back past the starting edge, then parks the widget fully
     * off screen and clears active, which showMenu sets again.
     */
    private void slideOutOfView() {
        left += speedX;
        top += speedY;
        if ((!fromLeft && left >= BaseCanvas.screenWidth) || (fromLeft && left <= -width)) {
            animatingOut = false;
            left = fromLeft ? -width : BaseCanvas.screenWidth;
            top = BaseCanvas.screenHeight;
            active = false;
        }
    }

    /**
     * Advances whichever slide is running by one step and returns true for that tick; returns
     * false once the menu is at rest or closed.
     */
    public final boolean tick() {
        if (animatingIn) {
            slideIntoView();
            return true;
        } else if (animatingOut) {
            slideOutOfView();
            return true;
        } else {
            return false;
        }
    }

    public final boolean handleKey(int keyChar, int keyCode) {
        // Keys are ignored during either slide, so the selection and codes cannot change
        // mid-animation.
        if (!animatingIn && !animatingOut) {
            // Key code -7 closes the menu without running any action.
            if (keyCode == -7) {
                startClose();
                return true;
            } else if (keyCode == -1) {
                // Moves up with wrap-around: from row 0 it goes to itemCount - 1.
                selectItem(selectedIndex > 0 ? selectedIndex - 1 : itemCount - 1);
                return true;
            } else if (keyCode == -2) {
                // Moves down with wrap-around: from the last row it goes back to 0.
                selectItem(selectedIndex < itemCount - 1 ? selectedIndex + 1 : 0);
                return true;
            } else if (keyCode == -5 || keyCode == -6) {
                // Either code -5 or -6 runs the selected row's action; runAction then closes the
                // menu or opens another one.
                if (selectedIndex >= 0 && selectedIndex <= codes.length) {
                    runAction(codes[selectedIndex]);
                    return true;
                }
            }
        }
        // Unhandled keys, and all keys during a slide, return false.
        return false;
    }

    /**
     * Dispatches one action code, using the same codes that labelFor names. Most cases build a
     * packet, which is sent after the switch, or call into a screen of game, and then reach
     * startClose. Cases that open another menu return at once, because startClose would clear the
     * animatingIn flag that showMenu just set. Codes without a case, and 50 to 52, only close the
     * menu.
     */
    private void runAction(int action) {
        Packet packet = null;
        // Read for every action, even those that ignore it; cases using its variant, name, count,
        // rank or kind depend on armyScreen having a current item.
        InfoPanel panel = game.armyScreen.currentItem;

        switch (action) {
            case 3:
                // The extended list differs from the base one only by code 90, which opens the
                // moderator submenu.
                if (GameMap.useAltAssets) {
                    game.popupMenu.showMenu(false, extendedMenuCodes, extendedMenuCodes.length);
                    return;
                }
                game.popupMenu.showMenu(false, baseMenuCodes, baseMenuCodes.length);
                return;

            case 4:
                game.popupMenu.showMenu(false, quickMenuCodes, quickMenuCodes.length);
                return;

            case 5:
                packet = Packet.create((short) 87);
                break;

            case 6:
                packet = Packet.create((short) 39);
                break;

            case 7:
                packet = Packet.create((short) 42);
                break;

            case 8:
                game.armyScreen.setLoginItems();
                break;

            case 9:
                packet = Packet.create((short) 40);
                break;

            case 10:
                packet = Packet.create((short) 99);
                packet.addInt(1);
                break;

            case 12:
                game.armyScreen.showDialogType(17);
                break;

            case 13:
                // While requestPending is set, this action sends nothing. The flag is raised
                // together with the packet, so repeated selections send no further requests while
                // it stays set.
                if (GameMap.requestPending) {
                    break;
                }
                packet = Packet.create((short) 21);
                packet.addInt(panel.variant);
                GameMap.requestPending = true;
                break;

            case 14:
            case 40:
                // Codes 14 and 40 open the same compose panel, addressed with the current item's
                // name.
                game.armyScreen.showPanel(InfoPanel.createMailCompose(false, panel.name, panel.name));
                break;

            case 15:
                game.battleScreen.startMove();
                break;

            case 16:
                game.battleScreen.undoPlace();
                break;

            case 17:
                game.battleScreen.submit();
                break;

            case 18:
                game.battleScreen.setVerticalPick(GameMap.superstrikeType);
                break;

            case 19:
                game.battleScreen.setVerticalPick(0);
                break;

            case 20:
                game.sendLogin();
                break;

            case 21:
                game.armyScreen.showDialogType(1);
                break;

            case 22:
                // Resets the chosen side to 0 before listing the registration panel and both
                // faction panels; case 29 refuses to register while it is 0, and case 97 sets it.
                Resources.selectedSide = 0;
                Vector panels = new Vector();
                panels.addElement(InfoPanel.createRegistrationInfo());
                panels.addElement(InfoPanel.createFactionInfo(false));
                panels.addElement(InfoPanel.createFactionInfo(true));
                game.armyScreen.setItems(panels);
                break;

            case 23:
                packet = Packet.create((short) 61);
                packet.addInt(panel.variant);
                break;

            case 24:
                game.armyScreen.showDialogType(2);
                break;

            case 25:
                // If any training is counted, a dialog is shown instead of sending the packet.
                if (GameMap.trainingCount > 0) {
                    game.armyScreen.showDialogType(21);
                    break;
                }

                packet = Packet.create((short) 3);
                packet.addInt(panel.variant);
                break;

            case 26:
            case 31:
                packet = Packet.create((short) 33);
                break;

            case 27:
                packet = Packet.create((short) 32);
                break;

            case 28:
                game.armyScreen.showDialogType(4);
                break;

            case 29:
                // Side 0 means none chosen yet, so a notice is pushed and nothing is sent.
                if (Resources.selectedSide == 0) {
                    game.armyScreen.pushItem(InfoPanel.createNotice("ОШИБКА", "Выбери сторону за которую будет сражаться твой Лорд.", true));
                    break;
                }

                // A missing input field counts as empty text for both login and password.
                Resources.login = Resources.firstField == null ? "" : Resources.firstField.getText();
                Resources.password = Resources.secondField == null ? "" : Resources.secondField.getText();
                String side = Integer.toString(Resources.selectedSide);
                // The side is sent as decimal text; side 2 becomes "2".
                packet = Packet.createLogin((short) 1000, Resources.getCredential(), side);
                break;

            case 30:
                // Settings are saved before the screen change; the notice that follows says they
                // apply on the next start.
                Resources.saveSettings(Resources.settings);
                game.showScreen(2);
                game.armyScreen.pushItem(InfoPanel.createNotice("СООБЩЕНИЕ", "Изменения вступят в силу при следующем запуске игры.", true));
                break;

            case 32:
                // Codes 32 and 33 both use packet 34 and differ by the first int: 1 followed by a
                // trailing 0, or 2 followed by the panel's count.
                packet = Packet.create((short) 34);
                packet.addInt(1);
                packet.addInt(panel.variant);
                packet.addInt(0);
                break;

            case 33:
                packet = Packet.create((short) 34);
                packet.addInt(2);
                packet.addInt(panel.variant);
                packet.addInt(panel.count);
                break;

            case 34:
            case 39:
                game.armyScreen.setSetupItems();
                break;

            case 35:
                int sum = 0;
                for (int i = 0; i < 3; ++i) {
                    // Adds tileLimits over three cells spaced 3 apart, starting at count - 1; with
                    // count 2 these are cells 1, 4 and 7. Cells outside 0 to 8 are skipped, so
                    // count 0 uses only cells 2 and 5.
                    int cell = panel.count + 3 * i - 1;
                    if (cell >= 0 && cell < 9) {
                        sum += GameMap.tileLimits[cell];
                    }
                }

                // Any nonzero limit in those cells shows dialog 6 instead of sending packet 81.
                if (sum > 0) {
                    game.armyScreen.showDialogType(6);
                    break;
                }

                packet = Packet.create((short) 81);
                packet.addInt(panel.variant);
                break;

            case 36:
                game.armyScreen.showDialogType(5);
                break;

            case 37:
                // A dialog is shown when a different, nonzero superstrike type is already set and
                // its count is above 0; otherwise the purchase packet for this variant is sent.
                if (panel.variant != GameMap.superstrikeType && GameMap.superstrikeType != 0 && GameMap.superstrikeCount > 0) {
                    game.armyScreen.showDialogType(16);
                    break;
                }

                packet = Packet.create((short) 83);
                packet.addInt(panel.variant);
                break;

            case 38:
                packet = Packet.create((short) 38);
                break;

            case 41:
                // Codes 41 and 42 send the same request, with the text "0" or "1".
                packet = Packet.createWithString((short) 91, "0");
                break;

            case 42:
                packet = Packet.createWithString((short) 91, "1");
                break;

            case 43:
                game.sendMenuAction(panel.rank);
                break;

            case 44:
                game.armyScreen.showDialogType(3);
                break;

            case 45:
                packet = Packet.create((short) 37);
                packet.addInt(panel.variant);
                break;

            case 46:
                packet = Packet.create((short) 84);
                packet.addInt(panel.rank);
                packet.addInt(panel.count);
                packet.addInt(0);
                break;

            case 47:
                packet = Packet.create((short) 76);
                break;

            case 48:
                packet = Packet.create((short) 77);
                break;

            case 50:
            case 51:
            case 52:
            // Codes 50 to 52 and every code without a case build nothing and only close the menu.
            default:
                break;

            case 53:
                packet = Packet.create((short) 64);
                break;

            case 54:
                packet = Packet.create((short) 65);
                break;

            case 55:
                game.armyScreen.showPanel(InfoPanel.createMailCompose(false, "Захватчикам", "RECIPIENT_ATTACK"));
                break;

            case 56:
                game.armyScreen.showPanel(InfoPanel.createMailCompose(false, "Защитникам", "RECIPIENT_DEFFENCE"));
                break;

            case 57:
                game.armyScreen.showPanel(InfoPanel.createMailCompose(false, "Верховным Лордам", "RECIPIENT_INVASION"));
                break;

            case 60:
                game.armyScreen.showDialogType(8);
                break;

            case 61:
                game.armyScreen.showDialogType(9);
                break;

            case 63:
            case 64:
                packet = Packet.create((short) 73);
                break;

            case 71:
                // Codes 71 to 73 set MultiTapField.mode to 1, 2 or 3; labelFor shows them as ABC,
                // АБВ and 123.
                MultiTapField.mode = 1;
                break;

            case 72:
                MultiTapField.mode = 2;
                break;

            case 73:
                MultiTapField.mode = 3;
                break;

            case 74:
            case 75:
                game.armyScreen.toggleSelected();
                break;

            case 76:
                packet = Packet.create((short) 101);
                // Variant 100 is sent as the text KLAN; any other variant is sent as its decimal
                // digits.
                packet.addString(panel.variant == 100 ? "KLAN" : Integer.toString(panel.variant));
                break;

            case 77:
                game.profileScreen.leaveChat();
                break;

            case 78:
                game.profileScreen.sendText(game.profileScreen.inputBar.getText());
                break;

            case 79:
            case 80:
                game.armyScreen.setCommunityItems();
                break;

            case 82:
                game.armyScreen.showDialogType(19);
                break;

            case 83:
                game.armyScreen.showDialogType(20);
                break;

            case 84:
                packet = Packet.create((short) 100);
                break;

            case 85:
                packet = Packet.create((short) 99);
                break;

            case 86:
                packet = Packet.create((short) 74);
                // Sends the opposite of blinkFlag: 0 when it is set, 1 when it is clear.
                packet.addInt(GameMap.blinkFlag ? 0 : 1);
                break;

            case 87:
                packet = Packet.create((short) 80);
                break;

            case 88:
                packet = Packet.create((short) 43);
                break;

            case 89:
                packet = Packet.create((short) 41);
                break;

            case 90:
                // Returns so the new menu's slide-in is not cancelled by startClose.
                game.popupMenu.showMenu(false, moderatorMenuCodes, moderatorMenuCodes.length);
                return;

            case 91:
                game.armyScreen.showPanel(InfoPanel.createModerationInfo(1));
                break;

            case 92:
                game.armyScreen.showPanel(InfoPanel.createModerationInfo(6));
                break;

            case 93:
                game.armyScreen.showPanel(InfoPanel.createModerationInfo(5));
                break;

            case 94:
                game.armyScreen.showPanel(InfoPanel.createModerationInfo(4));
                break;

            case 95:
                game.sendCredentials(true);
                break;

            case 96:
                // Kinds 23 and 39 open the shared input box, each swapping which send command it
                // carries; every other kind opens the chat box. All three branches switch the
                // display, close the menu and return, so no packet is sent from here.
                switch (panel.kind) {
                    case 23:
                        // The title is a fixed prefix followed by the shared field's text.
                        Resources.inputBox.setTitle("Кому: " + Resources.sharedField.getText());
                        Resources.inputBox.removeCommand(MainCanvas.sendAltCommand);
                        Resources.inputBox.addCommand(MainCanvas.sendCommand);
                        Resources.inputBox.setString(Resources.inputField.getText());
                        Display.getDisplay(game.midlet).setCurrent(Resources.inputBox);
                        startClose();
                        return;

                    case 39:
                        Resources.inputBox.setTitle(panel.name + ": " + Resources.sharedField.getText());
                        Resources.inputBox.removeCommand(MainCanvas.sendCommand);
                        Resources.inputBox.addCommand(MainCanvas.sendAltCommand);
                        Resources.inputBox.setString(Resources.inputField.getText());
                        Display.getDisplay(game.midlet).setCurrent(Resources.inputBox);
                        startClose();
                        return;
                }

                game.profileScreen.chatBox.setString(game.profileScreen.inputBar.getText());
                Display.getDisplay(game.midlet).setCurrent(game.profileScreen.chatBox);
                startClose();
                return;

            case 97:
                // The panel's count becomes the chosen side that case 29 checks.
                Resources.selectedSide = panel.count;
                break;

            case 98:
                packet = Packet.create((short) 44);
                break;

            case 99:
                packet = Packet.create((short) 45);
                break;

            case 100:
            case 109:
                // Eight slots cover the longest list built here, six codes for spareLevel 2; count
                // tracks the filled slots and is passed as actionCount.
                int[] clanCodes = new int[8];
                int count = 0;

                // spareLevel 0 offers creation only above rank 1, plus request and invitations;
                // levels 3 and 2, and any other value, each get their own set.
                if (GameMap.player.spareLevel == 0) {
                    if (GameMap.rank > 1) {
                        clanCodes[count++] = 101;
                    }

                    clanCodes[count++] = 102;
                    clanCodes[count++] = 104;
                } else if (GameMap.player.spareLevel == 3) {
                    clanCodes[count++] = 115;
                    clanCodes[count++] = 107;
                } else if (GameMap.player.spareLevel == 2) {
                    clanCodes[count++] = 108;
                    clanCodes[count++] = 105;
                    clanCodes[count++] = 106;
                    clanCodes[count++] = 107;
                } else {
                    clanCodes[count++] = 105;
                    clanCodes[count++] = 106;
                    clanCodes[count++] = 107;
                }

                // Every variant ends with code 103 and then code 3, which reopens the main menu.
                clanCodes[count++] = 103;
                clanCodes[count++] = 3;
                game.popupMenu.showMenu(false, clanCodes, count);
                return;

            case 101:
                game.armyScreen.showPanel(InfoPanel.createClanCreation());
                break;

            case 102:
                game.armyScreen.showPanel(InfoPanel.createClanRequest(3, panel.name));
                break;

            case 103:
                // Sent here directly, leaving packet null, so the common send after the switch
                // does nothing.
                game.sendMessage(Packet.create((short) 114));
                break;

            case 104:
                packet = Packet.createWithString((short) 116, "0");
                break;

            case 105:
                packet = Packet.create((short) 115);
                break;

            case 106:
                game.armyScreen.showPanel(InfoPanel.createMailCompose(true, "Клану", "RECIPIENT_KLAN"));
                break;

            case 107:
                game.armyScreen.showPanel(InfoPanel.createClanRequest(5, ""));
                break;

            case 108:
                // Six of the eight slots are used; the last code, 109, leads back to the clan menu
                // through the case it shares with 100.
                int[] masterCodes = new int[8];
                masterCodes[0] = 113;
                masterCodes[1] = 110;
                masterCodes[2] = 111;
                masterCodes[3] = 114;
                masterCodes[4] = 112;
                masterCodes[5] = 109;
                game.popupMenu.showMenu(false, masterCodes, 6);
                return;

            case 110:
                game.armyScreen.showPanel(InfoPanel.createClanRequest(2, panel.name));
                break;

            case 111:
                game.armyScreen.showPanel(InfoPanel.createClanRequest(4, panel.name));
                break;

            case 112:
                packet = Packet.create((short) 113);
                break;

            case 113:
                game.armyScreen.showPanel(InfoPanel.createMailCompose(true, "Всем в клане", "RECIPIENT_MASTER"));
                break;

            case 114:
                packet = Packet.createWithString((short) 116, "1");
                break;

            case 115:
                packet = Packet.create((short) 126);
                break;

            case 116:
                packet = Packet.create((short) 112);
                // Three fields are sent in this order; a missing field is sent as an empty string.
                packet.addString(Resources.secondField == null ? "" : Resources.secondField.getText());
                packet.addString(Resources.inputField == null ? "" : Resources.inputField.getText());
                packet.addString(Resources.sharedField == null ? "" : Resources.sharedField.getText());
                break;

            case 117:
                packet = Packet.createWithString((short) 118, panel.name);
                break;

            case 118:
                // Sent at once, and the current item is removed from the list; packet stays null,
                // so no second send follows.
                game.network.send(Packet.createWithString((short) 119, panel.name));
                game.armyScreen.removeItem(panel);
                break;

            case 119:
                packet = Packet.createWithString((short) 121, panel.name);
                break;

            case 120:
                game.network.send(Packet.createWithString((short) 122, panel.name));
                game.armyScreen.removeItem(panel);
                break;

            case 121:
                String text = Resources.inputField == null ? "" : Resources.inputField.getText();
                // Empty text sends nothing but still closes the menu.
                if (text.length() > 0) {
                    packet = Packet.createWithString((short) 113, text);
                }
                break;

            case 122:
                packet = Packet.createWithString((short) 115, panel.name);
                break;
        }

        // Only cases that built a packet send one here.
        if (packet != null)
            game.sendMessage(packet);

        // Every case that reaches this point, including unknown codes, starts the slide out.
        startClose();
    }

    /**
     * Sizes and fills the 16-pixel tile frame, sets the starting position and speeds, and fills
     * decoration with an empty 16-pixel header followed by one row per label. It expects at least
     * one label, because selecting row 0 reads decoration item 1.
     */
    private void buildItems(boolean fromLeft, String[] labels) {
        this.fromLeft = fromLeft;
        // Tile rows cover the text rows plus the header, with one extra when rows are taller than
        // a tile. For example, 6 labels at rowHeight 16 give 7 rows; at rowHeight 20 they give 120
        // / 16 = 7, plus 2, so 9.
        int rows = labels.length * rowHeight / 16 + 1 + (rowHeight > 16 ? 1 : 0);
        // Width is at least 6 tiles, or the width of the text Регистрация plus two tiles,
        // whichever is more.
        int cols = Math.max(6, BaseCanvas.defaultFont.stringWidth("Регистрация") / 16 + 2);
        // TiledLayer tile indices start at 1, and 0 leaves a cell empty, so every cell below gets
        // an index from 1 to 15.
        tileLayer = new TiledLayer(cols, rows, Resources.frameTiles, 16, 16);

        // build the tile grid with corners, edges, and fill
        for (int row = 0; row < rows; row++) {
            // Each row uses corner tiles at its two ends and a middle tile between them; left and
            // right menus use different sets, sharing only the top fill 3 and tile 13.
            for (int col = 0; col < cols; col++) {
                boolean leftEdge = (col == 0);
                boolean rightEdge = (col == cols - 1);
                int tileId;
                if (row == 0) {
                    tileId = fromLeft
                            ? (leftEdge ? 4 : (rightEdge ? 5 : 3))
                            : (leftEdge ? 1 : (rightEdge ? 2 : 3));
                } else if (row == rows - 1) {
                    tileId = fromLeft
                            ? (leftEdge ? 11 : (rightEdge ? 13 : 12))
                            : (leftEdge ? 13 : (rightEdge ? 15 : 14));
                } else {
                    tileId = fromLeft
                            ? (leftEdge ? 6 : (rightEdge ? 8 : 7))
                            : (leftEdge ? 8 : (rightEdge ? 10 : 9));
                }
                tileLayer.setCell(col, row, tileId);
            }
        }

        width = cols * 16;
        // Height follows the content, the 16-pixel header plus one rowHeight per label, so it can
        // be shorter than rows * 16 of the tile layer.
        height = labels.length * rowHeight + 16;
        // Both slides start fully off screen, below the bottom edge and beyond the chosen side
        // edge.
        left = fromLeft ? -width : BaseCanvas.screenWidth;
        top = BaseCanvas.screenHeight;
        // Left menus move a quarter of their size per tick and settle in four ticks; right menus
        // move an eighth and take eight. speedX is negative for left menus because slideIntoView
        // subtracts it.
        if (fromLeft) {
            speedY = height / 4;
            speedX = -width / 4;
        } else {
            speedY = height / 8;
            speedX = width / 8;
        }

        // The header at item 0 shifts every row by one, which selectItem and paintContent both
        // account for.
        decoration.clear();
        itemCount = labels.length;
        LabelItem header = new LabelItem("");
        header.centerVertically(16);
        decoration.addItem(header);

        for (int i = 0; i < itemCount; i++) {
            ListItem item = new LabelItem(labels[i]);
            // The second margin depends on the side: 4 for left menus and 20 for right ones, whose
            // selection icon is drawn at the left edge.
            item.setHorizontalMargins(width - 18, fromLeft ? 4 : 20);
            item.centerVertically(rowHeight);
            decoration.addItem(item);
            // Every row starts with text color 0; selectItem later raises only the selected row.
            item.backColor = -1;
            item.textColor = 0;
        }

        // Set to 0 before the call so that selectItem first clears row 0, which exists whenever a
        // label was given, and then marks it.
        selectedIndex = 0;
        selectItem(selectedIndex);
    }

    /**
     * Restores the previous row's text color before storing the new index and coloring that row
     * 0xFFFFFF; both lookups add 1 to skip the header. index must lie between 0 and itemCount - 1.
     */
    private void selectItem(int index) {
        ListItem item = (ListItem) decoration.items.elementAt(selectedIndex + 1);
        item.textColor = 0;
        selectedIndex = index;
        item = (ListItem) decoration.items.elementAt(selectedIndex + 1);
        item.textColor = 0xFFFFFF;
    }

    /**
     * Main menu, where 4 opens the quick list and 100 the clan list; case 3 shows this list or the
     * extended one.
     */
    public static final int[] baseMenuCodes = new int[]{4, 100, 8, 80, 7, 12};
    public static final int[] extendedMenuCodes = new int[]{4, 100, 8, 80, 7, 90, 12};
    /**
     * Moderator submenu; its last code, 3, returns to the main menu.
     */
    public static final int[] moderatorMenuCodes = new int[]{93, 91, 92, 94, 3};
    /**
     * Quick submenu, opened by code 4; it also ends with 3 to return.
     */
    public static final int[] quickMenuCodes = new int[]{6, 26, 10, 5, 9, 3};

    /**
     * Maps an action code to the Russian text shown on its row. Several codes share one text, and
     * code 2 or any code without a case gives an empty label.
     */
    private static String labelFor(int button) {
        switch (button) {
            case 2:
            default:
                return "";

            case 3:
            case 34:
                return "Назад";

            case 4:
                return "Лорд...";

            case 5:
            case 39:
                return "Технологии";

            case 6:
                return "Мой Лорд";

            case 7:
                return "Рейтинг";

            case 8:
                return "Общение";

            case 9:
                return "Хроники";

            case 10:
                return "Мои задания";

            case 12:
            case 77:
                return "Выход";

            case 13:
                return "Атаковать";

            case 14:
            case 78:
                return "Сказать";

            case 15:
                return "В атаку";

            case 16:
                return "В защиту";

            case 17:
                return "В бой!";

            case 18:
                return "Суперудар";

            case 19:
                return "Убрать СУ";

            case 20:
            case 76:
                return "Войти";

            case 21:
                return "Удалить";

            case 22:
                return "Регистрация";

            case 23:
                return "Тренировать";

            case 24:
                return "Выгнать";

            case 25:
                return "Перелететь";

            case 26:
                return "Моя армия";

            case 27:
                return "Бараки";

            case 28:
                return "Сбежать";

            case 29:
                return "Регистрация";

            case 30:
                return "Сохранить";

            case 96:
                return "T9";

            case 97:
                return "Выбрать";

            case 95:
                return "Отправить";

            case 98:
                return "Лучшие";

            case 99:
                return "Кланы";

            case 100:
                return "Кланы...";

            case 101:
            case 116:
                return "Создать";

            case 102:
                return "Заявка";

            case 103:
                return "Список";

            case 104:
                return "Приглашения";

            case 105:
                return "Мой клан";

            case 106:
                return "Сказать";

            case 107:
                return "Покинуть";

            case 108:
                return "Мастер...";

            case 109:
                return "Назад";

            case 110:
                return "Пригласить";

            case 111:
                return "Исключить";

            case 112:
                return "Девиз";

            case 113:
                return "Сообщение";

            case 114:
                return "Заявки";

            case 115:
                return "Активация";

            case 117:
            case 119:
                return "Принять";

            case 118:
            case 120:
                return "Отказать";

            case 121:
                return "Сохранить";

            case 122:
                return "Подробно";

            case 31:
                return "Обновить";

            case 32:
            case 33:
                return "Выбрать";

            case 35:
            case 60:
            case 37:
                return "Купить";

            case 36:
                return "Продать";

            case 38:
                return "Суперудары";

            case 40:
                return "Ответить";

            case 41:
            case 42:
                return "Получить";

            case 43:
                return "Отправить";

            case 45:
                return "Развитие";

            case 46:
                return "Развить";

            case 47:
            case 87:
            case 63:
                return "Захватить";

            case 48:
            case 54:
            case 44:
                return "Остановить";

            case 50:
            case 51:
            case 52:
                return "Отмена";

            case 55:
                return "Захватчикам";

            case 56:
                return "Защитникам";

            case 57:
                return "Верховным";

            case 53:
                return "Раскопки";

            case 61:
                return "Купить ЭЕ";

            case 64:
                return "Охранять";

            case 79:
                return "Комната";

            case 80:
                return "Чат";

            case 75:
                return "Отключить";

            case 74:
                return "Включить";

            case 82:
                return "Вступить";

            case 83:
                return "Покинуть";

            case 84:
                return "Гильдии";

            case 85:
                return "Командование";

            case 86:
                return "Телепортация";

            case 88:
                return "Гильдии";

            case 89:
                return "Лорды";

            case 90:
                return "Модератор...";

            case 94:
                return "Кикнуть";

            case 92:
                return "Разбанить";

            case 93:
                return "Предупредить";

            case 91:
                return "Забанить";

            case 73:
                return "123";

            case 72:
                return "АБВ";

            case 71:
                return "ABC";
        }
    }
}
