import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import ui.widgets.BaseCanvas;
import ui.widgets.InputField;
import ui.widgets.TextField;

/**
 * Global holder of the game's images, sprites, tile layers and animation tables, the shared form
 * fields, the settings and the saved account (both kept in record stores), and the sound helpers.
 * loadStartupResources loads what the loading and menu screens need; loadGameResources loads the rest.
 */
public final class Resources {
    /** Height of one text line: soft-key bar, VS banner, popup row and title marker. */
    public static int lineHeight = BaseCanvas.defaultFont.getLineHeight();

    /** Settings read once at start-up: [0] animation, [1] hints, [2] sound; 1 means on. */
    public static boolean animationsEnabled, hintsEnabled, soundEnabled;
    /** Filled by the settings form and saved by its "Save" entry; index 3 is always 0. */
    public static byte[] settings = new byte[4];

    /** Login and password of the current account; getCredential joins them into the credential. */
    public static String login = "", password = "";
    /** Lord name confirmed by the server (packet 15). */
    private static String playerName = "";
    /** Side picked on registration: 0 none, -1 chaos, 1 order. */
    public static int selectedSide;

    /** Fields of the form on screen (null until a form builds them) and the system text box. */
    public static TextField firstField, secondField, sharedField;
    public static InputField inputField;
    public static TextBox inputBox;

    /** Splash of the load screen, released once start-up ends. */
    public static Image loadingImage;
    /** 30x32 background tile of the menu and the panels; 32x32 opaque tile behind panels and the wait. */
    public static Image tileImage, backgroundTile;
    public static Image menuLogo;
    public static Sprite leftFlash, rightFlash, centerFlash;

    /** Soft-key corner images; loadingKeyImage sits in the corner while waiting for the server. */
    public static Image loadingKeyImage, actionKeyImage, menuKeyImage, menuHint, selectHint,
            dialogBackground, defaultBackground, secondaryBackground, selectionIcon,
            modeImageOne, modeImageTwo, modeImageThree, modeBase, scoreIcon;

    /** Panel icons and strips. */
    public static Image unitSheet, badgeDigits, levelSheet, statusIcon, badgeImage, tileSheet,
            cellSheet, selectionSheet, flagSheet, backdropSheet, overlaySheet, frameSheetA,
            frameSheetB, pipSheet, tagImage, digitSheet, rankFrames, panelImage, inactiveOverlay,
            activeBadge, emblemSheet, sideSheet, neutralSheet, factionSheet, markSheet,
            buildingSheet, goldBadge, silverBadge, selectedFrame, normalFrame, borderTileset,
            arrowImage, frameTiles;

    /** World map: tile sets (shared by the battle map), buildings, lords and markers. */
    public static Image groundTiles, objectTiles, upperTiles, portalFrames, shuttleFrames,
            shuttleAltFrames, labFrames, labAltFrames, barracksFrames, mineFrames, barracksImage,
            commandCenterImage, commandCenterTopImage, mineImage, portalImage, labImage,
            shuttleImage, cursorImage, trailFrames, trailAltFrames, bodyImage, bodyImageAlt,
            shadowImage, overlayImage, overlayImageAlt, markerImage;
    public static TiledLayer groundLayer, objectLayer, upperLayer, baseLayer, middleLayer, topLayer;

    /** Battle: icons, weapons and unit sheets (unitImage front row, raisedUnitImage back row). */
    public static Image smallIcons, indicatorImage, slotIcons, statIcons, weaponImage1,
            weaponImage2, weaponImage3, weaponImage4, unitImage1, unitImage2, unitImage3,
            unitImage4, unitImage5, raisedUnitImage1, raisedUnitImage2, raisedUnitImage3,
            raisedUnitImage4, raisedUnitImage5;
    public static Sprite effectSpriteA, effectSpriteB, effectSpriteC, impactSprite;

    /** Attack frame tables of unit types 1..4; every value is below the 20 frames of a unit sheet. */
    public static int[] sequenceA = {1, 2, 3, 4, 5, 6, 7, 9, 8, 0};
    public static int[] sequenceB = {1, 2, 3, 7, 8, 9, 0};
    public static int[] sequenceC = {1, 2, 6, 6, 0};
    public static int[] sequenceD = {1, 2, 3, 4, 5, 6, 7, 8, 7, 8, 7, 8, 7, 8, 0};
    /** Robot (type 5) leap: {base, attack, alt} for lane distances 1..5. */
    public static int[] tileFrames = {7, 10, 1, 7, 12, 2, 10, 15, 3, 12, 18, 4, 15, 18, 5};

    /**
     * Names come without slash or extension: "blank_16x16" loads /blank_16x16.png.
     */
    private static Image load(String name) throws IOException {
        return Image.createImage("/" + name + ".png");
    }

    /** Phase 1: settings and what the load screen and the main menu draw. */
    public static boolean loadStartupResources() {
        try {
            // Settings are read before any image, so the three flags are set even when an image
            // load fails.
            byte[] s = readSettings();
            animationsEnabled = s[0] == 1;
            hintsEnabled = s[1] == 1;
            soundEnabled = s[2] == 1;
            // The splash and the menu logo are one Image object.
            loadingImage = menuLogo = load("blank_120x40");
            tileImage = load("blank_30x32");
            backgroundTile = load("background_32x32");
            // The three flash sprites share one sheet but each keeps its own frame and position.
            Image flash = load("blank_128x32");
            leftFlash = new Sprite(flash, 32, 32);
            rightFlash = new Sprite(flash, 32, 32);
            centerFlash = new Sprite(flash, 32, 32);
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions from createImage reach the caller.
            return false;
        }
    }

    /** Phase 2: everything else. Returns true once the game's resources are loaded. */
    public static boolean loadGameResources() {
        try {
            // Chained assignment makes every field here refer to the same Image object.
            loadingKeyImage = actionKeyImage = menuKeyImage = menuHint = selectHint = dialogBackground
                    = defaultBackground = secondaryBackground = selectionIcon = modeImageOne
                    = modeImageTwo = modeImageThree = modeBase = scoreIcon = load("blank_16x16");
            tagImage = load("blank_8x10");
            arrowImage = load("blank_10x7");
            statusIcon = badgeImage = load("blank_11x11");
            goldBadge = silverBadge = load("blank_13x13");
            cursorImage = markerImage = selectionSheet = panelImage = inactiveOverlay = activeBadge
                    = emblemSheet = sideSheet = neutralSheet = factionSheet = weaponImage1
                    = load("blank_32x32");
            shadowImage = load("blank_32x34");
            selectedFrame = normalFrame = load("blank_38x38");
            smallIcons = pipSheet = markSheet = load("blank_44x11");
            flagSheet = indicatorImage = load("blank_64x16");
            unitSheet = cellSheet = load("blank_64x32");
            frameTiles = weaponImage2 = weaponImage3 = weaponImage4 = portalFrames = shuttleFrames
                    = shuttleAltFrames = labFrames = labAltFrames = barracksFrames = mineFrames
                    = barracksImage = commandCenterImage = commandCenterTopImage = mineImage
                    = portalImage = labImage = shuttleImage = load("blank_64x64");
            digitSheet = statIcons = load("blank_80x12");
            overlaySheet = frameSheetA = frameSheetB = rankFrames = buildingSheet
                    = load("blank_128x32");
            // Four sprites on one 128x32 sheet: 128 / 32 gives 4 frames each, and each sprite
            // keeps its own frame and position.
            effectSpriteA = new Sprite(overlaySheet, 32, 32);
            effectSpriteB = new Sprite(overlaySheet, 32, 32);
            effectSpriteC = new Sprite(overlaySheet, 32, 32);
            impactSprite = new Sprite(overlaySheet, 32, 32);
            badgeDigits = load("blank_130x13");
            levelSheet = load("blank_208x15");
            tileSheet = backdropSheet = slotIcons = bodyImage = bodyImageAlt = trailFrames
                    = trailAltFrames = load("blank_256x32");
            groundTiles = objectTiles = upperTiles = load("blank_320x160");
            borderTileset = load("blank_352x10");
            overlayImage = overlayImageAlt = load("blank_416x32");
            // 640 px wide gives 640 / 32 = 20 frames, the bound the attack frame tables keep to.
            unitImage1 = unitImage2 = unitImage3 = unitImage5 = raisedUnitImage1 = raisedUnitImage2
                    = raisedUnitImage3 = raisedUnitImage4 = load("blank_640x32");
            // Sprite(image, 32, 32) throws unless width and height are multiples of 32, so these
            // two files must keep to that.
            unitImage4 = load("unit_front_gunnerman");
            raisedUnitImage5 = load("unit_back_robot");
            return true;
        } catch (Throwable t) {
            // Throwable also covers OutOfMemoryError during loading; it is reported and false is
            // returned.
            AppUtils.reportError(t);
            return false;
        }
    }

    /** Stored settings, or all on when none were saved yet. */
    public static byte[] readSettings() {
        byte[] s = read("settings");
        // Default {1, 1, 1, 0}: animation, hints and sound on.
        return (s != null) ? s : new byte[] {1, 1, 1, 0};
    }

    public static void saveSettings(byte[] data) {
        write("settings", data);
    }

    /** Replaces the saved account with the one the server just confirmed. */
    public static void saveAccount(String name, String pass, int level, boolean chaos) {
        // The field order must match the reads in createNewGame: name, password, level, chaos
        // flag.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name);
            out.writeUTF(pass);
            out.writeInt(level);
            out.writeBoolean(chaos);
            write("account", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Deletes the saved account; name and password stay as the login form's prefill. */
    public static void forgetAccount(String name, String pass) {
        login = name;
        password = pass;
        try {
            // Deleting a store that does not exist throws; that is ignored, so forgetting twice
            // does no harm.
            RecordStore.deleteRecordStore("account");
        } catch (Exception e) {
        }
    }

    /** The saved account's panel, or the intro that leads to registration. */
    public static InfoPanel createNewGame() {
        byte[] data = read("account");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // A truncated record throws EOFException, an IOException, and falls through to the
                // login form.
                return InfoPanel.createAuthInfo(in.readUTF(), in.readUTF(), in.readInt(), in.readBoolean());
            } catch (IOException e) {
            }
        }
        return InfoPanel.createLoginForm(true);
    }

    public static InfoPanel loginPanel() {
        return InfoPanel.createLoginForm(false);
    }

    private static byte[] read(String store) {
        try {
            // false: a missing store throws and yields null instead of being created. Only record
            // 1 is read.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps one record per store: the first write adds it, later ones overwrite it. */
    private static void write(String store, byte[] data) {
        try {
            // Only this method adds records, and the first id in a new store is 1, so setRecord(1)
            // overwrites the record addRecord made.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The login credential. */
    public static String getCredential() {
        // Example: login "user" and password "pw" give "user:pw".
        return login + ":" + password;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static void setPlayerName(String name) {
        playerName = name;
    }

    /** Text colour of a side: order cyan, chaos orange, none white. */
    public static int colorOf(int side) {
        // Only the sign matters: any positive side is order, any negative side chaos.
        return (side > 0) ? 0x00FFFF : (side < 0) ? 0xFF8000 : 0xFFFFFF;
    }

    /** x of superstrike type 1..4 in smallIcons (11 px) or rankFrames (32 px). */
    public static int getFrameIndex(int type, boolean big) {
        // Clamped to types 1..4, so type 0 gives x 0 and type 9 gives the type-4 frame. Example:
        // type 3 small gives 2 * 11 = 22.
        return Math.max(0, Math.min(type - 1, 3)) * (big ? 32 : 11);
    }

    /** x of a unit type 1..6 in slotIcons. */
    public static int getStatFrame(int type) {
        // Example: type 4 gives 3 * 32 = 96. Types below 1 or above 6 are clamped to them.
        return Math.max(0, Math.min(type - 1, 5)) * 32;
    }

    /** x of a planet or location type in tileSheet. */
    public static int frameOffset(int variant) {
        // Variants above 7 draw frame 7, at x 224; negatives draw frame 0.
        return Math.max(0, Math.min(variant, 7)) * 32;
    }

    /** x of an army or barracks level 0..6 in backdropSheet. */
    public static int flagFrame(int level) {
        // Levels above 6 reuse the last frame, at x 192.
        return Math.max(0, Math.min(level, 6)) * 32;
    }

    /** Condition line of a lord profile; the texts are not known, so it stays empty. */
    public static String conditionText(int badgeType) {
        return "";
    }

    /** Sound id 1..10 as a short tone; silent while sound is off. */
    public static void playSound(int id) {
        // Reads soundEnabled, which is separate from the settings array the form edits.
        if (!soundEnabled)
            return;
        // Note 60 + 2 * id, so id 1 plays note 62 and id 10 plays note 80, for 80 ms at volume 60.
        // Any failure to play is ignored.
        try {
            Manager.playTone(60 + 2 * id, 80, 60);
        } catch (Throwable t) {
        }
    }

    /** Notification (9 attacked, 10 message received): a tone and a short vibration. */
    public static void notifyUser(int id) {
        playSound(id);
        // Vibrates for 300 ms even while sound is off; only the tone follows soundEnabled.
        Display.getDisplay(MainCanvas.getInstance().midlet).vibrate(300);
    }
}
