/*
 * Runs the whole client from one singleton canvas. A background thread loops about every 35 ms: it
 * takes at most one decoded server packet per pass, sends key input to whichever widget has focus,
 * advances animations and repaints only when something changed. dispatchMessage switches incoming
 * packets on their numeric type, updating static state in GameMap and Resources and filling
 * ArmyScreen with InfoPanel lists. screenMask chooses which layers paintFrame draws, and
 * showScreen sets it together with currentScreen. getInstance must run before start, because start
 * launches the loop with the stored instance and then runs init on the caller's thread.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;

import ui.widgets.BaseCanvas;
import ui.widgets.MultiTapField;
import ui.widgets.Widget;

/**
 * One canvas serves as the drawing surface, as the loop's Runnable and as the command listener of
 * the shared text box. The private constructor together with getInstance keeps a single instance.
 */
public final class MainCanvas extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Cancel command on the shared input box; commandAction copies the text back and returns to
     * the canvas for it, but sends nothing.
     */
    public static Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
    /**
     * commandAction compares commands by reference, and this one leads to sendCredentials(false),
     * which sends packet 90 directly.
     */
    public static Command sendCommand = new Command("Отправить", Command.OK, 1);
    /**
     * Has the same label and type as sendCommand but is a separate object, so the reference check
     * in commandAction can send it down the sendCredentials(true) path.
     */
    public static Command sendAltCommand = new Command("Отправить", Command.OK, 1);
    /**
     * Created lazily by getInstance; shutdown leaves it set.
     */
    private static MainCanvas instance;
    /**
     * Bit set read by paintFrame: 1 load screen, 2 main menu, 4 game map, 8 battle, 16 profile.
     * Whenever showScreen changes it, it stores exactly one bit.
     */
    public int screenMask;
    /**
     * Incremented once per loop pass and never reset here; run refreshes the countdown on every
     * tenth value.
     */
    public static int frameCounter = 0;
    private Graphics graphics;
    /**
     * Loop condition of run; start sets it before the thread starts and shutdown clears it.
     */
    private boolean running;
    /**
     * While set, run skips key handling and painting, but packets, timers and animations still
     * advance.
     */
    public static boolean paused;
    /** Set by PollingConnection while connect() runs. */
    public static boolean connecting;
    /**
     * While true, run skips processIncoming, so no packet is taken from the connection.
     */
    public boolean networkPaused;
    /**
     * When not in game, decides whether run updates the main menu (true) or the load screen
     * (false).
     */
    public boolean menuReady;
    /**
     * Body of the error notice that run shows once both menuReady and pendingError are set.
     */
    public String errorText;
    /**
     * Cleared at the start of init's main branch and set at its end, even when a resource load
     * failed.
     */
    public boolean initialized;
    public boolean inGame;
    public boolean inBattle;
    /**
     * Recomputed every pass from armyScreen.active. paintFrame then draws the army overlay in
     * place of the main menu, and drawPanel picks the overlay's panel content over
     * currentScreen's.
     */
    public boolean overlayOpen;
    public boolean inProfile;
    /**
     * Deferred error flag; run consumes it only once menuReady is true, showing errorText as a
     * notice.
     */
    public boolean pendingError;
    /**
     * While the connection is active and ready, run calls sendLogin, which clears this flag first.
     */
    public boolean pendingLogin;
    public MIDlet midlet;
    public PollingConnection network;
    public Widget currentScreen;
    public LoadScreen loadScreen;
    public MainMenuScreen mainMenuScreen;
    public PopupMenu popupMenu;
    public GameMap gameMap;
    public ArmyScreen armyScreen;
    public BattleScreen battleScreen;
    public ProfileScreen profileScreen;
    /**
     * True between startLoading and stopLoading. Meanwhile keys other than code -7 are ignored,
     * and drawPanel shows the loading text and progress animation.
     */
    public boolean loading;
    /**
     * Absolute time in ms after which run treats the load as timed out; 0 means no deadline.
     */
    private long loadingDeadline;
    /**
     * Two-phase animation: loadAnimX climbs by 2 up to 50, then loadAnimY climbs by 2 up to
     * screenWidth - 16, and then both restart at 0.
     */
    public int loadAnimX;
    public int loadAnimY;
    /**
     * Bits of hints already shown; showHint ORs in each hint value the first time it is used.
     */
    private int hintMask;
    /**
     * Whether the previous pass animated; run paints when either this pass or the previous one
     * animated, so one extra frame follows the end of an animation.
     */
    private boolean wasRepainted;
    /**
     * Tiled fill painted behind the army overlay, or over everything while loading.
     */
    private TiledLayer background;
    /**
     * Holds the y of the bottom panel's top edge. With screenHeight 320 and lineHeight 14 it is
     * 320 - 16 - 2 = 302, so the panel band spans rows 302 to 319.
     */
    public static int panelHeight;
    /**
     * Alternative top edge for a taller band. For the same 320 screen and lineHeight 14 it is 320
     * - max(36, 38) = 282, a 38-pixel band.
     */
    public static int compactPanelHeight;
    /**
     * Absolute end of the server countdown in ms; 0 means no countdown. Set by packets 23, 50, 64
     * and 76.
     */
    public long timerDeadline;
    /**
     * Milliseconds left, recomputed by run every tenth pass; it can end at a value of 0 or below
     * when the deadline passes.
     */
    public int timerRemaining;
    /**
     * Full length used as the maximum of the countdown bar in drawPanel.
     */
    public int timerDuration;

    private MainCanvas() {
        this.screenMask = 0;
        this.running = false;
        this.networkPaused = false;
        this.menuReady = false;
        this.errorText = "";
        this.initialized = false;
        this.inGame = false;
        this.inBattle = false;
        this.overlayOpen = false;
        this.inProfile = false;
        this.pendingError = false;
        this.pendingLogin = false;
        this.loading = false;
        this.loadingDeadline = 0L;
        this.loadAnimX = 0;
        this.loadAnimY = 0;
        this.hintMask = 0;
        this.wasRepainted = false;
        this.timerDeadline = 0L;
        this.timerRemaining = 0;
        this.timerDuration = 0;
        // Full-screen mode is set first, and the Graphics returned by getGraphics is kept for the
        // whole run. paintFrame draws through it from the loop thread.
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        new Random(System.currentTimeMillis());
    }

    /**
     * Sets running before the thread starts, so the loop does not exit on its first check. init
     * then runs on the calling thread while the loop already spins, which is why run and
     * paintFrame null-check most screens.
     */
    public static void start() {
        Thread thread = new Thread(MainCanvas.instance);
        MainCanvas.instance.running = true;
        thread.start();
        MainCanvas.instance.init();
    }

    /**
     * Disconnects, clears running, then sleeps 200 ms, several times the loop's 35 ms pacing,
     * before dropping the map and telling the MIDlet it is destroyed. Nothing happens if no
     * instance was created.
     */
    public static void shutdown() {
        if (MainCanvas.instance != null) {
            if (MainCanvas.instance.network != null) {
                MainCanvas.instance.network.disconnect();
            }
            MainCanvas.instance.running = false;
            AppUtils.sleep(200L);
            MainCanvas.instance.gameMap = null;
            GameMap.clearInstance();
            if (MainCanvas.instance.midlet != null) {
                MainCanvas.instance.midlet.notifyDestroyed();
            }
        }
    }

    /**
     * Lazily creates the singleton without synchronization, so the first call has to come before
     * start.
     */
    public static MainCanvas getInstance() {
        if (MainCanvas.instance == null) {
            MainCanvas.instance = new MainCanvas();
        }
        return MainCanvas.instance;
    }

    /**
     * Loads startup resources, shows the load screen, builds the tiled background, then loads game
     * resources, creates the remaining screens and connects. If either resource load fails, the
     * later steps are skipped, but initialized and the shared input box are still set up.
     */
    private void init() {
        if (Resources.loadStartupResources()) {
            // Panel needs at least 16 px plus 2 px of border even with small fonts; see the worked
            // value on the field.
            MainCanvas.panelHeight = BaseCanvas.screenHeight - Math.max(Resources.lineHeight, 16) - 2;
            // The compact band is at least 36 px, or lineHeight + 24 when that is larger.
            MainCanvas.compactPanelHeight = BaseCanvas.screenHeight - Math.max(36, 24 + Resources.lineHeight);
            this.network = PollingConnection.getInstance();
            this.initialized = false;
            (this.loadScreen = LoadScreen.getInstance()).setStage(1);
            this.showScreen(1);
            this.mainMenuScreen = MainMenuScreen.getInstance();
            // The extra row and column cover the remainder when the screen is not a multiple of
            // 32. For example, 240x320 gives 8 columns and 11 rows.
            final int rows = BaseCanvas.screenHeight / 32 + 1;
            final int cols = BaseCanvas.screenWidth / 32 + 1;
            this.background = new TiledLayer(cols, rows, Resources.backgroundTile, 32, 32);
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    // TiledLayer numbers tiles from 1 and treats 0 as empty, so every cell gets
                    // the first tile of backgroundTile.
                    this.background.setCell(col, row, 1);
                }
            }
            if (Resources.loadGameResources()) {
                this.gameMap = GameMap.getInstance();
                this.popupMenu = PopupMenu.getInstance();
                this.armyScreen = ArmyScreen.getInstance();
                this.battleScreen = BattleScreen.getInstance();
                this.profileScreen = ProfileScreen.getInstance();
                // Connection failures are reported and swallowed so init still reaches the end;
                // run reacts later through the connection's state.
                try {
                    this.network.connect();
                } catch (Throwable t) {
                    AppUtils.reportError(t);
                }
            }
        }
        // Reached whether or not the resources loaded, so the input box below always exists once
        // init returns.
        this.initialized = true;
        Resources.inputBox = new TextBox("", "", 512, 2097152);
        Resources.inputBox.addCommand(MainCanvas.sendCommand);
        Resources.inputBox.addCommand(MainCanvas.cancelCommand);
        // The canvas itself handles the box's commands in commandAction.
        Resources.inputBox.setCommandListener(this);
    }

    /**
     * Switches the active screen by action code; each call first cancels any loading state through
     * stopLoading. Action 0 picks the target from the flags: in battle 4, in profile 5, otherwise
     * in game 3, and not in game 2.
     */
    public final void showScreen(final int action) {
        this.stopLoading();
        switch (action) {
            case 0: {
                this.showScreen(this.inGame ? (this.inBattle ? 4 : (this.inProfile ? 5 : 3)) : 2);
                break;
            }
            case 1: {
                // Only the load screen layer. currentScreen keeps its old value, so keys still go
                // to the previous screen.
                this.screenMask = 1;
                break;
            }
            case 2: {
                // Leaves the profile chat before the menu takes over; inProfile itself is not
                // cleared here.
                if (this.inProfile) {
                    this.profileScreen.leaveChat();
                }
                this.mainMenuScreen.initMenu();
                this.currentScreen = this.mainMenuScreen;
                this.screenMask = 2;
                break;
            }
            case 3: {
                this.currentScreen = this.gameMap;
                this.screenMask = 4;
                // The first time the map is shown with showSprites off, this turns sprites on and
                // sends packet 54. Later calls send nothing while the flag stays set.
                if (!GameMap.showSprites) {
                    GameMap.showSprites = true;
                    this.network.send(Packet.create((short)54));
                }
                break;
            }
            case 4: {
                // A locked-out battle screen is not shown. exitBattle runs instead, and screenMask
                // and currentScreen stay unchanged.
                if (this.battleScreen.lockedOut) {
                    this.battleScreen.exitBattle();
                } else {
                    if (this.inProfile) {
                        this.profileScreen.leaveChat();
                    }
                    this.currentScreen = this.battleScreen;
                    this.screenMask = 8;
                }
                break;
            }
            case 5: {
                // Turns on multi-tap text entry before the profile screen takes focus; nothing in
                // this class turns it off again.
                MultiTapField.enabled = true;
                this.currentScreen = this.profileScreen;
                this.screenMask = 16;
                break;
            }
        }
    }

    /**
     * Each pass takes one packet, refreshes the countdown, checks the load timeout, routes one key
     * and advances the active screen. It then runs the loading animation, watches the connection,
     * paints if needed and sleeps so a pass lasts about 35 ms. Any Throwable is reported and the
     * pending key dropped, so the loop keeps running.
     */
    @Override
    public final void run() {
        while (this.running) {
            try {
                boolean repaint = false;
                final long startMs = System.currentTimeMillis();
                boolean anim = false;
                if (!this.networkPaused) {
                    // processIncoming reports true only for a handled packet while in game, so
                    // packets outside the game never request a repaint here.
                    repaint |= this.processIncoming();
                }
                // The countdown is refreshed only every tenth pass, about every 350 ms at full
                // speed. When timerRemaining reaches 0 or below, the deadline is cleared, and
                // timerRemaining keeps that last value.
                if (this.timerDeadline > 0L && MainCanvas.frameCounter % 10 == 0) {
                    repaint = true;
                    this.timerRemaining = (int)(this.timerDeadline - startMs);
                    if (this.timerRemaining <= 0) {
                        this.timerDeadline = 0L;
                    }
                }
                // Deadline from startLoading has passed: onLoadTimeout stops loading and opens
                // dialog 15.
                if (this.loadingDeadline > 0L && startMs > this.loadingDeadline) {
                    this.onLoadTimeout();
                    repaint = true;
                }
                // A key goes to the first match. While loading, only code -7 acts, and only once
                // armyScreen exists, by forcing the timeout. Otherwise it goes to a hovered popup
                // menu, then a hovered army screen, then currentScreen.
                if (!MainCanvas.paused && (this.lastKeyCode != 0 || this.keyState != 0)) {
                    if (this.loading) {
                        if (this.lastKeyCode == -7 && this.armyScreen != null) {
                            this.onLoadTimeout();
                            repaint = true;
                        }
                    } else if (this.popupMenu != null && this.popupMenu.hovered) {
                        repaint = this.popupMenu.handleKey(this.keyState, this.lastKeyCode);
                    } else if (this.armyScreen != null && this.armyScreen.hovered) {
                        repaint = this.armyScreen.handleKey(this.keyState, this.lastKeyCode);
                    } else if (this.currentScreen != null) {
                        repaint = this.currentScreen.handleKey(this.keyState, this.lastKeyCode);
                    }
                    // lastKeyCode is cleared after routing so one press is handled once. keyState
                    // is not cleared here, so held keys reach the handlers again on later passes.
                    this.lastKeyCode = 0;
                }
                // Only one of battle, map, main menu or load screen is advanced per pass, chosen
                // by inGame, inBattle and menuReady.
                if (this.inGame) {
                    if (this.inBattle) {
                        anim |= (this.battleScreen != null && this.battleScreen.update());
                    } else {
                        // Map animation does not count while the profile screen is current, so map
                        // movement alone does not repaint over it.
                        anim |= (this.gameMap != null && this.gameMap.update() && this.currentScreen != this.profileScreen);
                    }
                    anim |= repaint;
                } else if (this.menuReady) {
                    // The deferred error is shown as a notice once and the flag cleared; this path
                    // needs armyScreen to exist.
                    if (this.pendingError) {
                        this.pendingError = false;
                        this.armyScreen.showPanel(InfoPanel.createNotice("ОШИБКА", this.errorText, true));
                        anim = true;
                    }
                    anim |= (this.mainMenuScreen != null && this.mainMenuScreen.update());
                    anim |= repaint;
                } else {
                    anim |= (this.loadScreen != null && this.loadScreen.advance());
                    anim |= repaint;
                }
                // The operands short-circuit: once popupMenu.tick returns true, consumeTimeout and
                // takeRefreshFlag are not called in this pass.
                anim = ((this.popupMenu != null && this.popupMenu.tick()) || (this.armyScreen != null && ArmyScreen.consumeTimeout()) || (this.profileScreen != null && ProfileScreen.takeRefreshFlag()) || anim);
                if (this.loading) {
                    anim = true;
                    // Starting from 0, loadAnimX reaches 50 after 25 passes. loadAnimY then takes
                    // 112 passes to reach 224 on a 240-wide screen, and then both reset.
                    if (this.loadAnimX < 50) {
                        this.loadAnimX += 2;
                    } else if (this.loadAnimY < BaseCanvas.screenWidth - 16) {
                        this.loadAnimY += 2;
                    } else {
                        this.loadAnimY = 0;
                        this.loadAnimX = 0;
                    }
                }
                // Runs only while the connection is running and not idle. A ready connection sends
                // a pending login. A connection that is not ready while in game drops back to the
                // main menu, copies the player name into Resources.login and opens dialog 7.
                if (this.network != null && !PollingConnection.idle && PollingConnection.running) {
                    if (this.network.isReady()) {
                        if (this.pendingLogin) {
                            this.sendLogin();
                        }
                    } else if (this.inGame) {
                        this.stopLoading();
                        this.inGame = false;
                        this.mainMenuScreen.initMenu();
                        this.showScreen(2);
                        if (this.armyScreen != null) {
                            Resources.login = Resources.getPlayerName();
                            this.armyScreen.showDialogType(7);
                        }
                    }
                }
                // Follows armyScreen.active each pass, so paintFrame and drawPanel see the overlay
                // state of this pass.
                this.overlayOpen = (this.armyScreen != null && this.armyScreen.active);
                // Paints when this pass or the previous one animated; paused suppresses painting
                // entirely.
                if (!MainCanvas.paused && (anim || this.wasRepainted)) {
                    this.paintFrame(this.graphics);
                }
                this.wasRepainted = anim;
                ++MainCanvas.frameCounter;
                // Frame pacing: a pass that took 10 ms sleeps 25 ms, and a pass longer than 35 ms
                // does not sleep at all.
                final long elapsed = System.currentTimeMillis() - startMs;
                if (elapsed <= 35L) {
                    AppUtils.sleep(35L - elapsed);
                }
            } catch (Throwable t) {
                AppUtils.reportError(t);
                this.lastKeyCode = 0;
            }
        }
    }

    /**
     * Clears to a fixed colour, then draws layers in order so later ones cover earlier ones:
     * battle, map, main menu (skipped under the overlay), load screen, profile. Then come the
     * overlay with its tiled background, the loading background, the bottom panel and the popup,
     * and finally the buffer is flushed.
     */
    public final void paintFrame(final Graphics g) {
        g.setColor(5003099);
        // drawPanel narrows the clip every frame and the Graphics object is reused, so the
        // full-screen clip is restored first.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if ((this.screenMask & 0x8) != 0x0 && this.battleScreen != null) {
            this.battleScreen.render(g);
        }
        if ((this.screenMask & 0x4) != 0x0 && this.gameMap != null) {
            this.gameMap.render(g);
        }
        if ((this.screenMask & 0x2) != 0x0 && this.mainMenuScreen != null && !this.overlayOpen) {
            this.mainMenuScreen.render(g);
        }
        if ((this.screenMask & 0x1) != 0x0 && this.loadScreen != null) {
            this.loadScreen.render(g);
        }
        if ((this.screenMask & 0x10) != 0x0 && this.profileScreen != null) {
            this.profileScreen.render(g);
        }
        // The tiled background goes under the overlay only when not loading; while loading it is
        // painted after the overlay and covers it.
        if (this.background != null && this.overlayOpen && !this.loading) {
            this.background.paint(g);
        }
        if (this.overlayOpen) {
            this.armyScreen.render(g);
        }
        if (this.background != null && this.loading) {
            // Resets the clip after the overlay render so the loading background is not limited to
            // whatever clip that render left.
            if (this.overlayOpen) {
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            this.background.paint(g);
        }
        // The panel is drawn after all screen layers so it stays on top of them; only the popup
        // menu follows.
        this.drawPanel(g);
        if (this.popupMenu != null && this.popupMenu.active) {
            this.popupMenu.render(g);
        }
        // Copies the off-screen buffer to the display; nothing drawn above is visible before this.
        this.flushGraphics();
    }

    /**
     * Draws the bottom panel inside a clip limited to it. The regular band is used except while
     * loading, or in battle without the overlay, when the taller compact band is used.
     */
    private void drawPanel(final Graphics g) {
        final int panelHeight = (!this.loading && (!this.inBattle || this.overlayOpen)) ? MainCanvas.panelHeight : MainCanvas.compactPanelHeight;
        // The clip runs from screenHeight - panelHeight down to the bottom. With panelHeight 302
        // on a 320 screen that is rows 18 to 319, which also takes in the countdown bar drawn just
        // above the band.
        g.setClip(0, BaseCanvas.screenHeight - panelHeight, BaseCanvas.screenWidth, panelHeight);
        // Returns early when no screen is current or it is not focusable; the narrowed clip is
        // left in place for the popup drawn next.
        if (this.currentScreen == null || !this.currentScreen.isFocusable()) {
            return;
        }
        if (this.timerDeadline > 0L) {
            // Countdown bar 4 px tall directly above the band, filled from timerRemaining against
            // timerDuration.
            Widget.drawProgressBar(g, 0, panelHeight - 4, BaseCanvas.screenWidth - 1, 4, 0, this.timerDuration, this.timerRemaining);
        }
        // Panel body from the top edge to the screen bottom, then three one-pixel lines along its
        // top edge.
        Widget.fillBox(g, 10066329, 0, panelHeight, BaseCanvas.screenWidth, BaseCanvas.screenHeight - panelHeight);
        Widget.fillBox(g, 11974326, 0, panelHeight, BaseCanvas.screenWidth, 1);
        Widget.fillBox(g, 15000804, 0, panelHeight + 1, BaseCanvas.screenWidth, 1);
        Widget.fillBox(g, 6052956, 0, panelHeight + 2, BaseCanvas.screenWidth, 1);
        if (this.loading) {
            g.setColor(16777215);
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text ends 14 px above the
            // screen bottom. The x value centres it using the width measured with defaultFont.
            g.drawString("ЗАГРУЗКА ДАННЫХ...",
                    (BaseCanvas.screenWidth - BaseCanvas.defaultFont.stringWidth("ЗАГРУЗКА ДАННЫХ...")) / 2,
                    BaseCanvas.screenHeight - 14, 36);
            // loadAnimY takes the argument slot the countdown bar fills with 0, and loadAnimX the
            // current-value slot, against a maximum of 100.
            Widget.drawProgressBar(g, 24, BaseCanvas.screenHeight - 12, BaseCanvas.screenWidth - 48, 8, this.loadAnimY, 100, this.loadAnimX);
            // Key image anchored to the bottom-right corner of the screen.
            g.drawImage(Resources.loadingKeyImage, BaseCanvas.screenWidth, BaseCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            (this.overlayOpen ? this.armyScreen : this.currentScreen).paintBackground(g);
        }
    }

    /**
     * Shows each hint at most once unless force is set. The hint's bit is recorded in hintMask
     * and, for a known value, a notice is queued on armyScreen with pushItem. Without force, hints
     * are also suppressed while Resources.hintsEnabled is off. Values are single bits, so asking
     * for 64 a second time finds bit 64 set and does nothing.
     */
    public final void showHint(final int hintValue, final boolean force) {
        if (force || (Resources.hintsEnabled && (this.hintMask & hintValue) == 0x0)) {
            this.hintMask |= hintValue;
            String body = null;
            String title = null;
            switch (hintValue) {
                case 1: {
                    title = "БАРАКИ";
                    body = "В бараках ты тренируешь свою армию.\nТы не можешь тренировать больше двух бойцов одного типа. Тебе доступно два типа тренировки: обычная и ускоренная.";
                    break;
                }
                case 2: {
                    title = "МОЯ АРМИЯ";
                    body = "Каждый боец твоей армии имеет три боевых параметра: Оружие, Защита, Жизнь.";
                    break;
                }
                case 4: {
                    title = "СООБЩЕНИЕ";
                    // &1 becomes the player's name, so GameMap.player must already exist, as
                    // packet 6 creates it.
                    body = AppUtils.format("Лорд &1, это твой дом.\nНа этой планете ты строишь армию, совершенствуешь технологии и получаешь задания.\nТебя ждут в командном центре, но прежде ты должен пополнить свою армию в бараках.", GameMap.player.name);
                    break;
                }
                case 8: {
                    title = "СООБЩЕНИЕ";
                    body = "Если в твое поле видения попадает Лорд, в левом нижнем углу появляется иконка \"действие\".\nПри нажатии левой софт клавиши, ты увидишь список Лордов, на которых ты можешь напасть или написать сообщение.";
                    break;
                }
                case 16: {
                    title = "ЧЕЛНОК";
                    body = "Перемещайся между планетами используя Челнок.\nТы не можешь перемещаться без армии. Тренируй армию в бараках.";
                    break;
                }
                case 32: {
                    title = "КОМАНДНЫЙ ЦЕНТР";
                    // Three placeholders filled in order; altSpriteFlag swaps the two faction
                    // names between &2 and &3.
                    body = AppUtils.fillPlaceholders("Лорд &1 мы приветствуем тебя.\nВсе Лорды &2 должны объединиться, чтобы вместе сразиться с &3.\nУлучшай технологии в Лаборатории, совершенствуй свои навыки в Командном центре, тренируй армию в Бараках, чтобы принять участие в решающей битве и захвате вражеских порталов.\nВ Командном центре ты будешь получать информацию о доступных миссиях.\nВыбери задание и лети в назначенный пункт на челноке\n\n", GameMap.player.name, GameMap.altSpriteFlag ? "Тар" : "Итания", GameMap.altSpriteFlag ? "Итания" : "Тар");
                    break;
                }
                case 64: {
                    title = "ПОРТАЛ";
                    body = "Портал является воротами для захватчиков твоей планеты.\nНабирай опыт в сражениях и тебе станут доступны миссии по охране своих порталов и захвату чужих.";
                    break;
                }
                case 128: {
                    title = "ШАХТА";
                    body = "Шахта является способом получения энергии.\nТы можешь добывать энергоединицы для своих нужд по одному разу в сутки в каждой из шахт.\nРазработка шахты в течение 10 минут принесет тебе 5 ЭЕ. Победа в бою при разработках увеличит эту сумму.";
                    break;
                }
                case 256: {
                    title = "ЛАБОРАТОРИИ";
                    body = "В Лаборатории ты совершенствуешь свои навыки, приобретая Технологии.\nТехнологии повышают основные характеристики твоей армии (атака, защита, жизнь), а также дают дополнительные возможности.";
                    break;
                }
                case 512: {
                    title = "СУПЕРУДАРЫ";
                    body = "Суперудары дают тебе дополнительные возможности в бою.\nПрименяя суперудары ты сможешь защитить или вылечить своего бойца и нанести больший урон армии противника.";
                    break;
                }
                case 1024: {
                    title = "РАЗВИТИЕ";
                    body = "Ты можешь дополнительно развить характеристики твоей армии используя слоты.\nЗа каждый новый уровень тебе дается 3 слота. Каждый из них увеличивает один из параметров твоих бойцов.";
                    break;
                }
            }
            // Values with no case leave both strings null and add no notice, though their bit is
            // still recorded.
            if (body != null && title != null) {
                this.armyScreen.pushItem(InfoPanel.createNotice(title, body, false));
            }
        }
    }

    /**
     * Starts loading with a 200-second timeout for packet type 24 and 35 seconds otherwise, then
     * sends. When the connection is not streaming, it waits 300 ms and parses the reply on the
     * calling thread right away.
     */
    public final void sendMessage(final Packet packet) {
        this.startLoading((packet.type == 24) ? 200 : 35);
        this.network.send(packet);
        if (!this.network.useStream) {
            AppUtils.sleep(300L);
            this.network.parseIncoming();
        }
    }

    public final void sendLogin() {
        // Cleared first so run does not start a second login while this one is pending.
        this.pendingLogin = false;
        // Resets the battle screen's committed and dirty flags before the new login.
        if (this.battleScreen != null) {
            this.battleScreen.committed = false;
            this.battleScreen.dirty = false;
        }
        // Goes through sendMessage, so the login also starts the 35-second loading timeout.
        this.sendMessage(Packet.createLogin((short)1, Resources.getCredential(), ""));
    }

    /**
     * Always leaves battle. Only when in game does it tell the server with packet 19, and only if
     * the connection is ready. It then clears the outgoing queue, returns to the main menu unless
     * already there, and stops the countdown.
     */
    public final void leaveGame() {
        this.inBattle = false;
        if (this.inGame) {
            if (this.network.isReady()) {
                this.network.send(Packet.create((short)19));
            }
            this.inGame = false;
        }
        // Runs even when not in game, so packets still waiting in the connection's queue are
        // dropped on every leave.
        this.network.clearQueue();
        if (this.currentScreen != this.mainMenuScreen) {
            this.mainMenuScreen.initMenu();
            this.showScreen(2);
        }
        this.timerDeadline = 0L;
    }

    /**
     * Takes one queued packet, dispatches it, then removes it from the queue whether or not its
     * type was handled. The result is true only for a handled packet while in game, and run uses
     * it as a repaint request.
     */
    private boolean processIncoming() {
        boolean handled = false;
        Packet msg;
        if (this.network != null && (msg = this.network.pollEntry()) != null) {
            handled = this.dispatchMessage(msg);
            this.network.removeEntry(msg);
        }
        return this.inGame && handled;
    }

    /**
     * Central switch on packet type. Fields are read by part index starting at 1, and most list
     * cases put a count at part 1 followed by fixed-width records. Returns false only for unknown
     * types; every listed type, including the no-op 29, returns true.
     */
    private boolean dispatchMessage(final Packet packet) {
        switch (packet.type) {
            case -2: {
                // Same path as packet 89 with a level below 100: free memory, clear the map, load
                // a battle map, unlock input and show the battle screen.
                AppUtils.gcAndSleep(300L);
                this.gameMap.clearAll();
                BattleScreen.loadMap(packet.getExtra());
                this.battleScreen.unlockInput();
                this.showScreen(4);
                break;
            }
            case -1: {
                this.gameMap.clearAll();
                // While in battle, the map bytes are only stored in GameMap.mapData, after
                // clearAll has already run.
                if (this.inBattle) {
                    GameMap.mapData = packet.getExtra();
                    break;
                }
                this.gameMap.loadMap(packet.getExtra());
                break;
            }
            case 1: {
                // Flag 0 marks entering the game and resets trainingCount; a non-empty message at
                // part 2 is shown either way.
                final int flag = packet.getIntPart(1);
                if (flag == 0) {
                    this.inGame = true;
                    GameMap.trainingCount = 0;
                }
                final String msg = packet.getPart(2);
                if (msg.length() > 0) {
                    this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", msg, true));
                    break;
                }
                break;
            }
            case 2:
            case 54: {
                // Types 2 and 54 share a layout: a unit key string at part 1 and an int at part 2.
                this.gameMap.queueUnitMove(packet.getPart(1), packet.getIntPart(2));
                break;
            }
            case 4: {
                this.gameMap.removeUnit(packet.getPart(1));
                break;
            }
            case 5: {
                final int paramIndex = 2;
                // Count at part 1, then one 17-part readUnit record per unit; unit i starts at
                // part 2 + 17 * i, so the third unit starts at 36.
                for (int total = packet.getIntPart(1), i = 0; i < total; ++i) {
                    final Walker walker = readUnit(packet, paramIndex + i * 17);
                    this.gameMap.addUnit(walker);
                }
                break;
            }
            case 6: {
                final int paramIndex = 1;
                final int unitId = packet.getIntPart(paramIndex);
                final int tierRaw = packet.getIntPart(paramIndex + 1);
                final String name = packet.getPart(paramIndex + 2);
                final int tile = packet.getIntPart(paramIndex + 3);
                final int score = packet.getIntPart(paramIndex + 4);
                final int vit = packet.getIntPart(paramIndex + 5);
                final int art = packet.getIntPart(paramIndex + 6);
                final int def = packet.getIntPart(paramIndex + 7);
                // The sign of the tier carries the flag: -3 sets altSpriteFlag and gives tier 3.
                GameMap.altSpriteFlag = (tierRaw < 0);
                final int tier = Math.abs(tierRaw);
                GameMap.player = new Walker(unitId, name, GameMap.altSpriteFlag, true);
                GameMap.player.reserveLevel = packet.getIntPart(paramIndex + 8);
                GameMap.player.badgeType = packet.getIntPart(paramIndex + 9);
                GameMap.player.flashStage = packet.getIntPart(paramIndex + 10);
                GameMap.maxRank = packet.getIntPart(paramIndex + 11);
                GameMap.player.spareLevel = packet.getIntPart(paramIndex + 12);
                GameMap.player.parentName = packet.getPart(paramIndex + 13);
                GameMap.player.updateFullName();
                GameMap.player.setTile(tile);
                GameMap.setProgress(tier, vit, art, def);
                GameMap.setScoreText(score);
                // Saves name, tier and flag together with the password already held in Resources.
                Resources.saveAccount(name, Resources.password, tier, GameMap.altSpriteFlag);
                break;
            }
            case 7: {
                // Resets the overlay and item list, moves the player when part 1 is not negative,
                // and returns to the screen that showScreen(0) picks.
                this.armyScreen.overridePanel = null;
                this.armyScreen.clearItems();
                if (packet.getIntPart(1) >= 0) {
                    GameMap.player.setTile(packet.getIntPart(1));
                }
                this.mainMenuScreen.exitScreen();
                this.showScreen(0);
                // Hint 4 when effectFlag is set, otherwise hint 8; each appears at most once
                // unless forced elsewhere.
                this.showHint(GameMap.effectFlag ? 4 : 8, false);
                this.timerDuration = 0;
                this.timerDeadline = 0L;
                // Message panels held back during battle, which the 55/90/110 case appends to
                // extraItems, are shown now.
                if (this.armyScreen.extraItems.size() > 0) {
                    this.armyScreen.setItems(this.armyScreen.extraItems);
                    break;
                }
                break;
            }
            case 9: {
                final int paramIndex = 1;
                // The flags below are true only for the exact value 1; excavation is reset on
                // every planet update.
                GameMap.currentPlanet = packet.getIntPart(paramIndex);
                GameMap.effectFlag = (packet.getIntPart(paramIndex + 1) == 1);
                GameMap.portalBadge = packet.getIntPart(paramIndex + 2);
                GameMap.mineBadge = packet.getIntPart(paramIndex + 3);
                GameMap.cursorTile = packet.getIntPart(paramIndex + 4);
                GameMap.excavating = false;
                GameMap.showPortalSprite = (packet.getIntPart(paramIndex + 5) == 1);
                GameMap.blinkFlag = (packet.getIntPart(paramIndex + 6) == 1);
                GameMap.effectTimer = packet.getIntPart(paramIndex + 7);
                break;
            }
            case 11: {
                this.inGame = false;
                // inGame is cleared first, so leaveGame skips sending packet 19.
                this.leaveGame();
                this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", "Требуется авторизация", true));
                break;
            }
            case 15: {
                Resources.setPlayerName(packet.getPart(1));
                GameMap.useAltAssets = (packet.getIntPart(2) == 1);
                break;
            }
            case 16: {
                this.stopLoading();
                this.armyScreen.clearItems();
                break;
            }
            case 17: {
                final String url = packet.getPart(1);
                final String message = packet.getPart(2);
                // An empty part leaves the stored URL or message unchanged; dialog 14 opens in any
                // case.
                if (url.length() > 0) {
                    Lords.serverUrl = url;
                }
                if (message.length() > 0) {
                    Lords.updateMessage = message;
                }
                this.armyScreen.showDialogType(14);
                break;
            }
            case 18: {
                this.stopLoading();
                this.armyScreen.showPanel(InfoPanel.createNotice("ОШИБКА", packet.getPart(1), false));
                break;
            }
            case 21: {
                final int flag = packet.getIntPart(1);
                // The first request while none is pending is answered with 29 and marks one
                // pending. Any further request gets 28 until an incoming packet 28 clears
                // requestPending.
                if (!GameMap.requestPending) {
                    final Packet reply = Packet.create((short)29);
                    reply.addInt(flag);
                    this.network.send(reply);
                    GameMap.requestPending = true;
                    break;
                }
                final Packet reply = Packet.create((short)28);
                reply.addInt(flag);
                this.network.send(reply);
                break;
            }
            case 22: {
                final int paramIndex = 1;
                this.battleScreen.hidden = true;
                // Six slots of five parts each. Armor below 3 maps to group 0, 3 to 4 to group 1,
                // and 5 or more to group 2. Slots 3 to 5, and any slot whose group has
                // tileLimits[group * 3] of 0 or less, get status 1; others get 2. For example,
                // armor 4 in slot 0 checks tileLimits[3].
                for (int i = 0; i < 6; ++i) {
                    final int armor = packet.getIntPart(paramIndex + i * 5);
                    final int level = packet.getIntPart(paramIndex + i * 5 + 1);
                    final int vit2 = packet.getIntPart(paramIndex + i * 5 + 2);
                    final int art = packet.getIntPart(paramIndex + i * 5 + 3);
                    final int available = packet.getIntPart(paramIndex + i * 5 + 4);
                    int n;
                    if (armor < 3) {
                        n = 0;
                    } else if (armor < 5) {
                        n = 1;
                    } else {
                        n = 2;
                    }
                    final int status = (GameMap.tileLimits[n * 3] <= 0 || i >= 3) ? 1 : 2;
                    this.battleScreen.setSlotData(i, armor, level, vit2, art, available, status);
                }
                break;
            }
            case 23: {
                final int paramIndex = 1;
                this.timerDuration = packet.getIntPart(paramIndex);
                // Part 2 is added to the current time in ms to get the deadline.
                this.timerDeadline = System.currentTimeMillis() + packet.getIntPart(paramIndex + 1);
                GameMap.setSuperstrike(packet.getIntPart(paramIndex + 2), packet.getIntPart(paramIndex + 3));
                // Only a packet 23 arriving while the battle screen is hidden switches screens and
                // may show hint 2048; hidden is cleared right after.
                if (this.battleScreen.hidden) {
                    this.armyScreen.clearItems();
                    this.showScreen(4);
                    if (!this.battleScreen.dirty) {
                        this.showHint(2048, false);
                    }
                }
                this.battleScreen.hidden = false;
                this.battleScreen.reset();
                break;
            }
            case 24: {
                // Five roll values taken from parts 1 to 5.
                final int cubeCount = 5;
                final int[] rolls = new int[cubeCount];
                final int paramIndex = 1;
                for (int i = 0; i < cubeCount; ++i) {
                    rolls[i] = packet.getIntPart(paramIndex + i);
                }
                this.battleScreen.setRolls(rolls);
                break;
            }
            case 25: {
                final int paramIndex = 1;
                final int[] results = new int[6];
                for (int i = 0; i < 6; ++i) {
                    results[i] = packet.getIntPart(paramIndex + i);
                }
                this.battleScreen.onRollResult(results);
                break;
            }
            case 26: {
                this.timerDeadline = 0L;
                this.timerDuration = 0;
                this.armyScreen.clearItems();
                // Part 3 (a string) comes first, then the ints at parts 1 and 2.
                this.armyScreen.confirmRestore(packet.getPart(3), packet.getIntPart(1), packet.getIntPart(2));
                this.battleScreen.lockedOut = true;
                break;
            }
            case 27: {
                // Part 1 equal to 1 marks defending; a 17-part unit record follows at part 2.
                final boolean defending = packet.getIntPart(1) == 1;
                final Walker enemy = readUnit(packet, 2);
                this.armyScreen.showOverride(InfoPanel.createAttackReport(enemy, defending));
                this.battleScreen.dirty = defending;
                this.battleScreen.setupVersus(enemy, defending);
                Resources.notifyUser(9);
                MultiTapField.timedOut = true;
                // Marks multi-tap input as timed out and brings this canvas back to the front,
                // even if the text box was showing.
                Display.getDisplay(this.midlet).setCurrent(this);
                break;
            }
            case 28: {
                this.battleScreen.lockedOut = true;
                this.battleScreen.dirty = false;
                GameMap.requestPending = false;
                this.armyScreen.clearItems();
                this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", packet.getPart(2), true));
                break;
            }
            case 29: {
                // Does nothing, but still counts as handled so processIncoming reports it.
                break;
            }
            case 31: {
                final Vector items = new Vector();
                final int paramIndex = 1;
                // Six-part records after the count; the fourth record part is passed third, ahead
                // of toEnd.
                for (int total = packet.getIntPart(paramIndex), i = 0; i < total; ++i) {
                    final int band = packet.getIntPart(paramIndex + 1 + i * 6);
                    final int chain = packet.getIntPart(paramIndex + 2 + i * 6);
                    final int toEnd = packet.getIntPart(paramIndex + 3 + i * 6);
                    items.addElement(InfoPanel.createPlanetInfo(band, chain, packet.getIntPart(paramIndex + 4 + i * 6), toEnd, packet.getPart(paramIndex + 5 + i * 6), packet.getPart(paramIndex + 6 + i * 6)));
                }
                this.armyScreen.setItems(items);
                if (GameMap.effectFlag) {
                    // Forced when reserveLevel is 0, so the shuttle hint comes back for a player
                    // without reserve even after it was seen.
                    this.showHint(16, GameMap.player.reserveLevel == 0);
                    break;
                }
                break;
            }
            case 32: {
                final Vector slots = new Vector();
                final int paramIndex = 1;
                for (int total = packet.getIntPart(paramIndex), i = 0; i < total; ++i) {
                    // Eight-part records; the sixth and seventh parts become booleans only when
                    // equal to 1.
                    slots.addElement(InfoPanel.createBarracksInfo(packet.getIntPart(paramIndex + 1 + i * 8), packet.getIntPart(paramIndex + 2 + i * 8), packet.getIntPart(paramIndex + 3 + i * 8), packet.getIntPart(paramIndex + 4 + i * 8), packet.getIntPart(paramIndex + 5 + i * 8), packet.getIntPart(paramIndex + 6 + i * 8) == 1, packet.getIntPart(paramIndex + 7 + i * 8) == 1, packet.getPart(paramIndex + 8 + i * 8)));
                }
                this.armyScreen.setItems(slots);
                this.showHint(1, false);
                break;
            }
            case 33: {
                final Vector units = new Vector();
                final int paramIndex = 1;
                final int total = packet.getIntPart(paramIndex);
                // reserveLevel is recounted from scratch as the number of records whose sixth part
                // is exactly 100; records with 100, 40 and 100 give 2.
                GameMap.player.reserveLevel = 0;
                for (int i = 0; i < total; ++i) {
                    final int band = packet.getIntPart(paramIndex + 1 + i * 7);
                    final int chain = packet.getIntPart(paramIndex + 2 + i * 7);
                    final int toEnd = packet.getIntPart(paramIndex + 3 + i * 7);
                    final int artillery = packet.getIntPart(paramIndex + 4 + i * 7);
                    final int index2 = packet.getIntPart(paramIndex + 5 + i * 7);
                    final int spare2 = packet.getIntPart(paramIndex + 6 + i * 7);
                    if (spare2 == 100) {
                        ++GameMap.player.reserveLevel;
                    }
                    units.addElement(InfoPanel.createArmyInfo(band, chain, toEnd, artillery, index2, spare2, packet.getPart(paramIndex + 7 + i * 7)));
                }
                this.armyScreen.setItems(units);
                this.showHint(2, false);
                break;
            }
            case 35: {
                final Vector research = new Vector();
                final int paramIndex = 1;
                for (int total = packet.getIntPart(paramIndex), i = 0; i < total; ++i) {
                    final int band = packet.getIntPart(paramIndex + 1 + i * 7);
                    final int chain = packet.getIntPart(paramIndex + 2 + i * 7);
                    final int toEnd = packet.getIntPart(paramIndex + 3 + i * 7);
                    final int artillery = packet.getIntPart(paramIndex + 4 + i * 7);
                    final int hp = packet.getIntPart(paramIndex + 5 + i * 7);
                    final int spare2 = packet.getIntPart(paramIndex + 6 + i * 7);
                    final int count = packet.getIntPart(paramIndex + 7 + i * 7);
                    // Seven-part records; a last part of 0 becomes a true flag for the panel.
                    research.addElement(InfoPanel.createResearchInfo(true, band, count == 0, chain, toEnd, artillery, hp, spare2));
                }
                this.armyScreen.setItems(research);
                break;
            }
            case 36: {
                final Vector slots = new Vector();
                final int paramIndex = 1;
                final int level = packet.getIntPart(paramIndex);
                // Four flags at parts 2 to 5; only flags equal to 1 create a panel, which carries
                // its index 0 to 3.
                for (int i = 0; i < 4; ++i) {
                    if (packet.getIntPart(paramIndex + i + 1) == 1) {
                        slots.addElement(InfoPanel.createLaboratoryInfo(level, i));
                    }
                }
                this.armyScreen.setItems(slots);
                break;
            }
            case 37: {
                final Vector development = new Vector();
                final int paramIndex = 1;
                // Part 1 is stored in pendingTile; the three development entries use kinds 1, 2
                // and 3 with flags from parts 3 to 5.
                GameMap.pendingTile = packet.getIntPart(paramIndex + 0);
                final int target = packet.getIntPart(paramIndex + 1);
                development.addElement(InfoPanel.createDevelopmentInfo(target, 1, packet.getIntPart(paramIndex + 2) == 1));
                development.addElement(InfoPanel.createDevelopmentInfo(target, 2, packet.getIntPart(paramIndex + 3) == 1));
                development.addElement(InfoPanel.createDevelopmentInfo(target, 3, packet.getIntPart(paramIndex + 4) == 1));
                this.armyScreen.setItems(development);
                this.showHint(1024, false);
                break;
            }
            case 38: {
                final Vector bonusList = new Vector();
                final int paramIndex = 1;
                for (int total = packet.getIntPart(paramIndex), i = 0; i < total; ++i) {
                    final int band = packet.getIntPart(paramIndex + 1 + i * 7);
                    final int inside = packet.getIntPart(paramIndex + 2 + i * 7);
                    final boolean count2 = inside == 1;
                    final int chain = packet.getIntPart(paramIndex + 3 + i * 7);
                    final int toEnd = packet.getIntPart(paramIndex + 4 + i * 7);
                    final int artillery = packet.getIntPart(paramIndex + 5 + i * 7);
                    final String s1 = packet.getPart(paramIndex + 6 + i * 7);
                    final String s = packet.getPart(paramIndex + 7 + i * 7);
                    bonusList.addElement(InfoPanel.createSuperBonusInfo(true, band, chain, toEnd, artillery, count2, s1, s));
                }
                this.armyScreen.setItems(bonusList);
                this.showHint(512, false);
                break;
            }
            case 39: {
                final Vector profile = new Vector();
                final int paramIndex = 1;
                final Walker player = GameMap.player;
                // Updates the existing player object in place, so GameMap.player must exist; parts
                // 17 to 19 are read and discarded.
                player.tileIndex = packet.getIntPart(paramIndex + 0);
                player.name = packet.getPart(paramIndex + 1);
                final int tierRaw = packet.getIntPart(paramIndex + 2);
                final int profileValue = packet.getIntPart(paramIndex + 3);
                final int vit = packet.getIntPart(paramIndex + 4);
                final int art = packet.getIntPart(paramIndex + 5);
                final int def = packet.getIntPart(paramIndex + 6);
                final int score = packet.getIntPart(paramIndex + 7);
                final int target2 = packet.getIntPart(paramIndex + 8);
                player.spareCount = packet.getIntPart(paramIndex + 9);
                player.pathLength = packet.getIntPart(paramIndex + 10);
                player.spareValue = packet.getIntPart(paramIndex + 11);
                player.reserveCount = packet.getIntPart(paramIndex + 12);
                player.reserveValue = packet.getIntPart(paramIndex + 13);
                player.badgeType = packet.getIntPart(paramIndex + 14);
                player.flashStage = packet.getIntPart(paramIndex + 15);
                packet.getPart(paramIndex + 16);
                packet.getPart(paramIndex + 17);
                packet.getPart(paramIndex + 18);
                // The negative tier sets both the player's flipped state and the global
                // altSpriteFlag.
                player.flipped = GameMap.altSpriteFlag = (tierRaw < 0);
                final int tier = Math.abs(tierRaw);
                GameMap.pendingTile = target2;
                GameMap.setScoreText(score);
                GameMap.setProgress(tier, vit, art, def);
                profile.addElement(InfoPanel.createLordProfile(player, profileValue));
                // Location built from parts 20 to 24 with an empty last string.
                profile.addElement(InfoPanel.createLocation(packet.getIntPart(paramIndex + 19), packet.getIntPart(paramIndex + 20), packet.getIntPart(paramIndex + 21), packet.getIntPart(paramIndex + 22), packet.getPart(paramIndex + 23), ""));
                final int spare3i = packet.getIntPart(paramIndex + 24);
                final int index4 = packet.getIntPart(paramIndex + 25);
                final String s3 = packet.getPart(paramIndex + 26);
                final String s4 = packet.getPart(paramIndex + 27);
                // The super bonus panel is added only when part 25 is positive.
                if (spare3i > 0) {
                    profile.addElement(InfoPanel.createSuperBonusInfo(false, spare3i, 0, 0, index4, true, s3, s4));
                }
                this.armyScreen.setItems(profile);
                break;
            }
            case 40: {
                final Vector logs = new Vector();
                final int paramIndex = 1;
                for (int total = packet.getIntPart(paramIndex), i = 0; i < total; ++i) {
                    // Eight-part log records; an outcome of 1 is passed as true.
                    final String target3 = packet.getPart(paramIndex + 1 + i * 8);
                    final int band = packet.getIntPart(paramIndex + 2 + i * 8);
                    final int chain = packet.getIntPart(paramIndex + 3 + i * 8);
                    final int toEnd = packet.getIntPart(paramIndex + 4 + i * 8);
                    final String artillery2 = packet.getPart(paramIndex + 5 + i * 8);
                    final int index2 = packet.getIntPart(paramIndex + 6 + i * 8);
                    final int spare2 = packet.getIntPart(paramIndex + 7 + i * 8);
                    final int outcome = packet.getIntPart(paramIndex + 8 + i * 8);
                    logs.addElement(InfoPanel.createBattleLog(outcome == 1, target3, band, chain, toEnd, artillery2, index2, spare2));
                }
                this.armyScreen.setItems(logs);
                break;
            }
            case 41: {
                final Vector targets = new Vector();
                final int paramIndex = 1;
                for (int total = packet.getIntPart(paramIndex), i = 0; i < total; ++i) {
                    // Fifteen-part records; parts 3 and 14 of each are not read. A negative
                    // prefixIndex flips the lord, and its absolute value becomes effectStage.
                    final int target4 = packet.getIntPart(paramIndex + 1 + i * 15);
                    final String prefix = packet.getPart(paramIndex + 2 + i * 15);
                    final int prefixIndex = packet.getIntPart(paramIndex + 4 + i * 15);
                    final int pathLength = packet.getIntPart(paramIndex + 5 + i * 15);
                    final int spareValue = packet.getIntPart(paramIndex + 6 + i * 15);
                    final int reserveCount = packet.getIntPart(paramIndex + 7 + i * 15);
                    final int holdCount = packet.getIntPart(paramIndex + 8 + i * 15);
                    final int spareCount = packet.getIntPart(paramIndex + 9 + i * 15);
                    final int badgeType = packet.getIntPart(paramIndex + 10 + i * 15);
                    final int flashStage = packet.getIntPart(paramIndex + 11 + i * 15);
                    final int spareLevel = packet.getIntPart(paramIndex + 12 + i * 15);
                    final String spare3 = packet.getPart(paramIndex + 13 + i * 15);
                    final boolean armor = packet.getIntPart(paramIndex + 15 + i * 15) == 1;
                    final Walker lord = new Walker(target4, prefix, prefixIndex < 0, false);
                    lord.targetTile = 0;
                    lord.effectStage = Math.abs(prefixIndex);
                    lord.reserveLevel = 0;
                    lord.badgeType = badgeType;
                    lord.flashStage = flashStage;
                    lord.spareCount = spareCount;
                    lord.pathLength = pathLength;
                    lord.spareValue = spareValue;
                    lord.reserveCount = reserveCount;
                    lord.reserveValue = holdCount;
                    lord.spareLevel = spareLevel;
                    lord.parentName = spare3;
                    lord.updateFullName();
                    targets.addElement(InfoPanel.createLordInfo(lord, "ЛОРД", true, armor));
                }
                this.armyScreen.setItems(targets);
                break;
            }
            case 42: {
                final Vector slots = new Vector();
                int paramIndex = 1;
                final String name2 = packet.getPart(paramIndex);
                ++paramIndex;
                final int origin = packet.getIntPart(paramIndex);
                ++paramIndex;
                final int intact = packet.getIntPart(paramIndex);
                ++paramIndex;
                // Two unit groups are read one after the other; readUnits returns the index just
                // past each group, so the next one starts there.
                for (int i = 0; i < 2; ++i) {
                    paramIndex = readUnits(packet, slots, paramIndex, 1);
                }
                slots.addElement(InfoPanel.createBalanceReport(name2, origin, intact));
                this.armyScreen.setItems(slots);
                break;
            }
            case 43:
            case 44:
            case 45: {
                final Vector slots = new Vector();
                int paramIndex = 1;
                // Type 43 reads five groups and 44 and 45 read three, all with highlight type 2,
                // where 42 uses 1.
                final int count3 = (packet.type == 43) ? 5 : 3;
                for (int i = 0; i < count3; ++i) {
                    paramIndex = readUnits(packet, slots, paramIndex, 2);
                }
                this.armyScreen.setItems(slots);
                break;
            }
            case 50:
            case 76: {
                final int paramIndex = 1;
                this.timerDuration = packet.getIntPart(paramIndex);
                // Same countdown layout as 23 and 64, with no other effect.
                this.timerDeadline = System.currentTimeMillis() + packet.getIntPart(paramIndex + 1);
                break;
            }
            case 53: {
                this.gameMap.releaseUnit(packet.getPart(1));
                break;
            }
            case 55:
            case 90:
            case 110: {
                // Panel type is 21 for packet 90, 33 for 55 and 56 for 110.
                int type = 21;
                boolean show = true;
                final int paramIndex = 1;
                final int total3 = packet.getIntPart(paramIndex);
                if (packet.type == 55) {
                    type = 33;
                    // For 55, a non-zero count shows the part 5 text as a notice instead of a
                    // message panel; items are cleared first only when the count is positive.
                    if (total3 != 0) {
                        if (total3 > 0) {
                            this.armyScreen.clearItems();
                        }
                        this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", packet.getPart(paramIndex + 4), false));
                        show = false;
                    }
                }
                if (packet.type == 110) {
                    type = 56;
                }
                if (show) {
                    final InfoPanel msgPanel = InfoPanel.createMessage(type, total3, packet.getPart(paramIndex + 1), packet.getIntPart(paramIndex + 2), packet.getPart(paramIndex + 3), packet.getPart(paramIndex + 4));
                    // Outside battle the panel is added as pending with a user notification. In
                    // battle it waits in extraItems until packet 7 shows them.
                    if (!this.inBattle) {
                        this.armyScreen.addPending(msgPanel, !this.inBattle);
                        Resources.notifyUser(10);
                        break;
                    }
                    this.armyScreen.extraItems.addElement(msgPanel);
                    break;
                }
                break;
            }
            case 56: {
                this.armyScreen.showDialog(22, packet.getPart(1), packet.getPart(2), packet.getPart(3), packet.getPart(4));
                break;
            }
            case 57: {
                final int paramIndex = 2;
                for (int total4 = packet.getIntPart(1), i = 0; i < total4; ++i) {
                    // Seventeen-part building records; only record offsets 0, 1, 2, 4, 5, 11 and
                    // 12 are kept, and the rest are read and dropped.
                    final int oid = packet.getIntPart(paramIndex + i * 17);
                    final int locType = packet.getIntPart(paramIndex + 1 + i * 17);
                    final Marker obj = new Marker(oid, locType);
                    obj.label = packet.getPart(paramIndex + 2 + i * 17);
                    packet.getIntPart(paramIndex + 3 + i * 17);
                    obj.layer = packet.getIntPart(paramIndex + 4 + i * 17);
                    obj.hint = packet.getPart(paramIndex + 5 + i * 17);
                    packet.getPart(paramIndex + 6 + i * 17);
                    packet.getPart(paramIndex + 7 + i * 17);
                    packet.getPart(paramIndex + 8 + i * 17);
                    packet.getPart(paramIndex + 9 + i * 17);
                    packet.getIntPart(paramIndex + 10 + i * 17);
                    obj.rank = packet.getIntPart(paramIndex + 11 + i * 17);
                    obj.caption = packet.getPart(paramIndex + 12 + i * 17);
                    packet.getPart(paramIndex + 13 + i * 17);
                    packet.getPart(paramIndex + 14 + i * 17);
                    packet.getPart(paramIndex + 15 + i * 17);
                    packet.getPart(paramIndex + 16 + i * 17);
                    this.gameMap.addBuilding(obj);
                }
                break;
            }
            case 58: {
                this.gameMap.removeBuilding(packet.getPart(1));
                break;
            }
            case 61:
            case 63: {
                this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", packet.getPart(2), true));
                // Only 61 with part 1 equal to 0 counts a training; packet 62 later moves one from
                // trainingCount to reserveLevel.
                if (packet.type == 61 && packet.getIntPart(1) == 0) {
                    ++GameMap.trainingCount;
                    break;
                }
                break;
            }
            case 62: {
                ++GameMap.player.reserveLevel;
                --GameMap.trainingCount;
                break;
            }
            case 64: {
                final int paramIndex = 1;
                this.timerDuration = packet.getIntPart(paramIndex);
                this.timerDeadline = System.currentTimeMillis() + packet.getIntPart(paramIndex + 1);
                this.armyScreen.clearItems();
                // A positive duration marks excavation as running, and 0 or less clears it.
                GameMap.excavating = (this.timerDuration > 0);
                break;
            }
            case 65: {
                this.armyScreen.showPanel(InfoPanel.createExcavationInfo(false, true, packet.getPart(1)));
                GameMap.excavating = false;
                break;
            }
            case 71: {
                final Vector portalList = new Vector();
                final int paramIndex = 1;
                final int pid = packet.getIntPart(paramIndex);
                // Part 2 equal to 1 sets flag3 and equal to 2 adds the capture entry, so only one
                // of them can hold.
                final boolean flag3 = packet.getIntPart(paramIndex + 1) == 1;
                final boolean specialFlag = packet.getIntPart(paramIndex + 1) == 2;
                final String info2 = packet.getPart(paramIndex + 2);
                final boolean isSpecial = packet.getIntPart(paramIndex + 3) == 1;
                portalList.addElement(InfoPanel.createPortalInfo(pid, 0, flag3, info2));
                if (specialFlag) {
                    portalList.addElement(InfoPanel.createPortalInfo(pid, 2, false, "Телепортируйся на вражескую планету и захвати Командный Центр врага!"));
                }
                if (isSpecial) {
                    // The unit record starts at part 5, right after the four header parts.
                    portalList.addElement(InfoPanel.createLordInfo(readUnit(packet, paramIndex + 4), "ПОРТАЛ", false, true));
                }
                this.armyScreen.setItems(portalList);
                this.showHint(64, false);
                break;
            }
            case 72: {
                final Vector list = new Vector();
                list.addElement(InfoPanel.createPortalInfo(1, 1, false, packet.getPart(1)));
                list.addElement(InfoPanel.createPortalInfo(1, 0, false, packet.getPart(2)));
                list.addElement(InfoPanel.createPortalInfo(1, 0, true, packet.getPart(3)));
                this.armyScreen.setItems(list);
                this.showHint(64, false);
                break;
            }
            case 75: {
                final Vector mineList = new Vector();
                final int paramIndex = 1;
                final String info3 = packet.getPart(paramIndex);
                final int subType = packet.getIntPart(paramIndex + 1);
                mineList.addElement(InfoPanel.createMineInfo(subType, info3));
                // Sub types 3 and 4 carry a unit record at part 5; parts 3 and 4 are not read.
                if (subType == 3 || subType == 4) {
                    mineList.addElement(InfoPanel.createLordInfo(readUnit(packet, paramIndex + 4), "ШАХТА", false, true));
                }
                this.armyScreen.setItems(mineList);
                this.showHint(128, false);
                break;
            }
            case 78: {
                if (!this.inBattle) {
                    this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", new StringBuffer().append("Разработка шахты завершена.\nПолучено ").append(packet.getIntPart(1)).append(" ЭЕ.\n").toString(), false));
                }
                GameMap.setScoreText(packet.getIntPart(2));
                break;
            }
            case 81:
            case 82:
            case 84: {
                final int paramIndex = 1;
                final int length = packet.getIntPart(paramIndex);
                GameMap.setScoreText(packet.getIntPart(paramIndex + 1));
                // A notice appears only when part 1 exceeds 1, and it reads its text from part 4.
                if (length > 1) {
                    this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", packet.getPart(paramIndex + 3), false));
                    break;
                }
                break;
            }
            case 85: {
                final int paramIndex = 1;
                // Nine values from parts 1 to 9; tileCounts must hold at least nine entries.
                for (int i = 0; i < 9; ++i) {
                    GameMap.tileCounts[i] = packet.getIntPart(paramIndex + i);
                }
                break;
            }
            case 86: {
                final int paramIndex = 1;
                for (int i = 0; i < 9; ++i) {
                    // Nine limits and then the superstrike pair at parts 10 and 11.
                    GameMap.tileLimits[i] = packet.getIntPart(paramIndex + i);
                }
                GameMap.setSuperstrike(packet.getIntPart(paramIndex + 9), packet.getIntPart(paramIndex + 10));
                break;
            }
            case 87: {
                final Vector items = new Vector();
                final int paramIndex = 1;
                for (int total = packet.getIntPart(paramIndex), i = 0; i < total; ++i) {
                    // Five-part records passed as research panels with hp 0 and a true flag.
                    final int band = packet.getIntPart(paramIndex + 1 + i * 5);
                    final int chain = packet.getIntPart(paramIndex + 2 + i * 5);
                    final int toEnd = packet.getIntPart(paramIndex + 3 + i * 5);
                    final int artillery = packet.getIntPart(paramIndex + 4 + i * 5);
                    items.addElement(InfoPanel.createResearchInfo(false, band, true, chain, toEnd, artillery, 0, packet.getIntPart(paramIndex + 5 + i * 5)));
                }
                this.armyScreen.setItems(items);
                break;
            }
            case 89: {
                // Only when not streaming, the map is fetched with a separate "?map=<level>"
                // request, and a null result becomes a 256-byte array. Levels below 100 are loaded
                // as battle maps like -2, and others like -1.
                if (!this.network.useStream) {
                    final int level = packet.getIntPart(1);
                    byte[] map = Connection.request(new StringBuffer().append("?map=").append(level).toString());
                    if (map == null) {
                        map = new byte[256];
                    }
                    if (level < 100) {
                        AppUtils.gcAndSleep(300L);
                        this.gameMap.clearAll();
                        BattleScreen.loadMap(map);
                        this.battleScreen.unlockInput();
                        this.showScreen(4);
                        break;
                    }
                    this.gameMap.clearAll();
                    if (this.inBattle) {
                        GameMap.mapData = map;
                        break;
                    }
                    this.gameMap.loadMap(map);
                }
                break;
            }
            case 91: {
                final Vector items = new Vector();
                final int paramIndex = 1;
                // Panel type is 21 when part 1 is 0, else 22. Records are five parts wide from
                // part 3, and an empty list clears the items instead of setting an empty vector.
                final int type2 = (packet.getIntPart(paramIndex + 0) == 0) ? 21 : 22;
                final int total = packet.getIntPart(paramIndex + 1);
                for (int i = 0; i < total; ++i) {
                    items.addElement(InfoPanel.createMessage(type2, packet.getIntPart(paramIndex + 2 + i * 5), packet.getPart(paramIndex + 3 + i * 5), packet.getIntPart(paramIndex + 4 + i * 5), packet.getPart(paramIndex + 5 + i * 5), packet.getPart(paramIndex + 6 + i * 5)));
                }
                if (total == 0) {
                    this.armyScreen.clearItems();
                } else {
                    this.armyScreen.setItems(items);
                }
                break;
            }
            case 99: {
                final Vector selections = new Vector();
                // Variable-length records read with a running index: six fixed parts, then that
                // many (name, type, value) triples. A record with a count of 2 uses 6 + 6 = 12
                // parts.
                int paramIndex = 3;
                final boolean isCommand = packet.getIntPart(1) == 0;
                for (int selTotal = packet.getIntPart(2), s = 0; s < selTotal; ++s) {
                    final int subType = packet.getIntPart(paramIndex++);
                    final int level = packet.getIntPart(paramIndex++);
                    final String text = packet.getPart(paramIndex++);
                    final int cost = packet.getIntPart(paramIndex++);
                    final String description = packet.getPart(paramIndex++);
                    final int selectionCount = packet.getIntPart(paramIndex++);
                    final String[] names = new String[selectionCount];
                    final String[] types = new String[selectionCount];
                    final int[] values = new int[selectionCount];
                    for (int j = 0; j < selectionCount; ++j) {
                        names[j] = packet.getPart(paramIndex++);
                        types[j] = packet.getPart(paramIndex++);
                        values[j] = packet.getIntPart(paramIndex++);
                    }
                    selections.addElement(InfoPanel.createUnitSelection(isCommand, subType, level, cost, text, description, names, types, values));
                }
                this.armyScreen.setItems(selections);
                // Hint 32 only for the variant with part 1 equal to 0.
                if (isCommand) {
                    this.showHint(32, false);
                    break;
                }
                break;
            }
            case 100: {
                final Vector panels = new Vector();
                int paramIndex = 2;
                // Six-part records; the third and sixth parts are read and discarded.
                for (int count = packet.getIntPart(1), i = 0; i < count; ++i) {
                    final int guildType = packet.getIntPart(paramIndex++);
                    final int level = packet.getIntPart(paramIndex++);
                    packet.getPart(paramIndex++);
                    final int cost = packet.getIntPart(paramIndex++);
                    final String desc = packet.getPart(paramIndex++);
                    packet.getIntPart(paramIndex++);
                    panels.addElement(InfoPanel.createGuildInfo(guildType, level, cost, desc));
                }
                this.armyScreen.setItems(panels);
                break;
            }
            case 101: {
                this.armyScreen.clearItems();
                // Part 1 is read and ignored; the room name is at part 2.
                packet.getIntPart(1);
                this.profileScreen.enterRoom(packet.getPart(2));
                break;
            }
            case 103: {
                // Chat lines arriving outside the profile screen are dropped.
                if (this.inProfile) {
                    this.profileScreen.addMessage(packet.getIntPart(1), packet.getPart(2), packet.getPart(3));
                    break;
                }
                break;
            }
            case 111: {
                this.stopLoading();
                this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", packet.getPart(1), false));
                break;
            }
            case 113: {
                this.armyScreen.showPanel(InfoPanel.createClanMotto(packet.getPart(1)));
                break;
            }
            case 114: {
                final Vector panels = new Vector();
                int paramIndex = 2;
                // Eight-part records read with a running index; the clan panels carry zero
                // donation and empty status strings.
                for (int count = packet.getIntPart(1), i = 0; i < count; ++i) {
                    final int id = packet.getIntPart(paramIndex++);
                    final String description = packet.getPart(paramIndex++);
                    final String tag = packet.getPart(paramIndex++);
                    final int faction = packet.getIntPart(paramIndex++);
                    final int score = packet.getIntPart(paramIndex++);
                    panels.addElement(InfoPanel.createClanInfo(false, id, 0, "", tag, description, faction, packet.getIntPart(paramIndex++), score, 0, packet.getIntPart(paramIndex++), packet.getPart(paramIndex++), ""));
                }
                this.armyScreen.setItems(panels);
                break;
            }
            case 115: {
                final Vector panels = new Vector();
                final int paramIndex = 1;
                final int id = packet.getIntPart(paramIndex + 0);
                final String status = packet.getPart(paramIndex + 1);
                final int donation = packet.getIntPart(paramIndex + 2);
                final String description = packet.getPart(paramIndex + 3);
                final String tag = packet.getPart(paramIndex + 4);
                final int faction = packet.getIntPart(paramIndex + 5);
                final int score = packet.getIntPart(paramIndex + 6);
                final int cash = packet.getIntPart(paramIndex + 7);
                panels.addElement(InfoPanel.createClanInfo(true, id, donation, status, tag, description, faction, packet.getIntPart(paramIndex + 8), score, cash, packet.getIntPart(paramIndex + 9), packet.getPart(paramIndex + 10), packet.getPart(paramIndex + 11)));
                // Records whether the shown clan is the player's own by comparing its tag with the
                // player's parentName.
                ArmyScreen.ownClanShown = tag.equals(GameMap.player.parentName);
                // Three unit groups start at part 13, and the clan master's 17-part unit record
                // follows directly after them.
                final int nextParam = readUnits(packet, panels, paramIndex + 12, 3);
                panels.addElement(InfoPanel.createLordInfo(readUnit(packet, nextParam), "МАСТЕР КЛАНА", false, false));
                this.armyScreen.setItems(panels);
                break;
            }
            case 116: {
                final Vector list = new Vector();
                final int paramIndex = 1;
                // Count at part 2; part 1 only picks which empty-list text is shown when the count
                // is 0.
                final int count = packet.getIntPart(paramIndex + 1);
                for (int i = 0; i < count; ++i) {
                    list.addElement(InfoPanel.createMessage(56, packet.getIntPart(paramIndex + 2 + i * 5), packet.getPart(paramIndex + 3 + i * 5), packet.getIntPart(paramIndex + 4 + i * 5), packet.getPart(paramIndex + 5 + i * 5), packet.getPart(paramIndex + 6 + i * 5)));
                }
                if (count == 0) {
                    this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", new StringBuffer().append("Нет ").append((packet.getIntPart(paramIndex) == 0) ? "приглашений в кланы" : "заявок на вступление в клан").toString(), false));
                    break;
                }
                this.armyScreen.setItems(list);
                break;
            }
            case 1000: {
                this.armyScreen.showPanel(InfoPanel.createNotice("СООБЩЕНИЕ", packet.getPart(2), true));
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores an absolute deadline; run fires onLoadTimeout once the current time passes it.
     */
    public final void startLoading(final int seconds) {
        this.loading = true;
        // int arithmetic: 200 seconds gives 200000 ms, and values up to about 2147483 seconds fit
        // before overflow.
        this.loadingDeadline = System.currentTimeMillis() + seconds * 1000;
    }

    /**
     * Called at the start of every showScreen, so any screen change also cancels the load timeout.
     */
    public final void stopLoading() {
        this.loading = false;
        this.loadingDeadline = 0L;
    }

    /**
     * Ends loading and opens dialog 15 on armyScreen; run calls it on the deadline and on key -7
     * while loading.
     */
    private void onLoadTimeout() {
        this.stopLoading();
        this.armyScreen.showDialogType(15);
    }

    /**
     * Reads the two shared fields and does nothing if either is missing or empty. false sends
     * packet 90 directly without loading state. true sends packet 111 with GameMap.idleTicks first
     * through sendMessage, which starts loading. Items are cleared after either send.
     */
    public final void sendCredentials(final boolean flag) {
        final String loginText = (Resources.sharedField == null) ? "" : Resources.sharedField.getText();
        final String passwordText = (Resources.inputField == null) ? "" : Resources.inputField.getText();
        if (loginText.length() <= 0 || passwordText.length() <= 0) {
            return;
        }
        if (!flag) {
            final Packet packet = Packet.create((short)90);
            packet.addString(loginText);
            packet.addString(passwordText);
            this.network.send(packet);
        } else {
            final Packet packet = Packet.create((short)111);
            packet.addInt(GameMap.idleTicks);
            packet.addString(loginText);
            packet.addString(passwordText);
            this.sendMessage(packet);
        }
        this.armyScreen.clearItems();
    }

    /**
     * Maps menu actions 2 to 5 to commands 117, 120, 125 and 123, and any other action sends
     * credentials instead. Command 123 is sent even with empty text; the others need a non-empty
     * shared field.
     */
    public final void sendMenuAction(final int action) {
        int cmd = 0;
        switch (action) {
            case 2: {
                cmd = 117;
                break;
            }
            case 3: {
                cmd = 120;
                break;
            }
            case 4: {
                cmd = 125;
                break;
            }
            case 5: {
                cmd = 123;
                break;
            }
            default: {
                this.sendCredentials(false);
                return;
            }
        }
        final String value = (Resources.sharedField == null) ? "" : Resources.sharedField.getText();
        if ((value.length() <= 0 || cmd <= 0) && cmd != 123) {
            return;
        }
        final Packet packet = Packet.create((short)cmd);
        packet.addString(value);
        this.sendMessage(packet);
    }

    /**
     * Copies the text box contents into inputField first so sendCredentials reads the edited
     * value. Each send command triggers its credential path, and every command, Cancel included,
     * returns the display to this canvas.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (Resources.inputField != null) Resources.inputField.setText(Resources.inputBox.getString());
        if (command == MainCanvas.sendCommand && Resources.inputField != null) {
            this.sendCredentials(false);
        }
        if (command == MainCanvas.sendAltCommand && Resources.inputField != null) {
            this.sendCredentials(true);
        }
        MultiTapField.timedOut = true;
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Reads one unit record of 17 parts starting at offset; the offset is not returned, so callers
     * add 17 themselves. A negative tier flips the walker and its absolute value becomes
     * effectStage. The parts at offsets 14 and 16 are read and discarded.
     */
    private static Walker readUnit(final Packet packet, int offset) {
        final int unitId = packet.getIntPart(offset++);
        final int tierRaw = packet.getIntPart(offset++);
        final String name = packet.getPart(offset++);
        final int spawnTile = packet.getIntPart(offset++);
        final int spareArmor = packet.getIntPart(offset++);
        final int spareVit = packet.getIntPart(offset++);
        final int spareArt = packet.getIntPart(offset++);
        final int spareAvan = packet.getIntPart(offset++);
        final int spareOff = packet.getIntPart(offset++);
        final int spareDef = packet.getIntPart(offset++);
        final int badgeType = packet.getIntPart(offset++);
        final int flashStage = packet.getIntPart(offset++);
        final int spareLevel = packet.getIntPart(offset++);
        final String parentName = packet.getPart(offset++);
        packet.getPart(offset++);
        final int hasTarget = packet.getIntPart(offset++);
        packet.getIntPart(offset);
        final boolean flipped = tierRaw < 0;
        final Walker walker = new Walker(unitId, name, flipped, false);
        walker.targetTile = spawnTile;
        walker.effectStage = Math.abs(tierRaw);
        walker.reserveLevel = spareArmor;
        walker.badgeType = badgeType;
        walker.spareCount = spareVit;
        walker.pathLength = spareArt;
        walker.spareValue = spareAvan;
        walker.reserveCount = spareOff;
        walker.reserveValue = spareDef;
        // Any non-zero value counts as having a target.
        walker.hasTarget = (hasTarget != 0);
        walker.flashStage = flashStage;
        walker.parentName = parentName;
        walker.updateFullName();
        walker.spareLevel = spareLevel;
        // Places the walker on its spawn tile after targetTile is set to the same value.
        walker.setTile(spawnTile);
        return walker;
    }

    /**
     * Reads one group: three labels, a center index, a count, then count records of four parts
     * (name, type, two tiers). It appends one battle-units panel and returns the index just past
     * the group. Starting at 4 with a count of 2, the header uses parts 4 to 8, the records 9 to
     * 16, and it returns 17.
     */
    private static int readUnits(final Packet packet, final Vector vector, int offset, final int highlightType) {
        final String label = packet.getPart(offset++);
        final String leftLabel = packet.getPart(offset++);
        final String rightLabel = packet.getPart(offset++);
        final int centerIndex = packet.getIntPart(offset++);
        final int totalUnits = packet.getIntPart(offset++);
        final String[] names = new String[totalUnits];
        final String[] leftTypes = new String[totalUnits];
        final int[] leftTiers = new int[totalUnits];
        final int[] rightTiers = new int[totalUnits];
        for (int i = 0; i < totalUnits; ++i) {
            names[i] = packet.getPart(offset + i * 4);
            leftTypes[i] = packet.getPart(offset + 1 + i * 4);
            leftTiers[i] = packet.getIntPart(offset + 2 + i * 4);
            rightTiers[i] = packet.getIntPart(offset + 3 + i * 4);
        }
        vector.addElement(InfoPanel.createBattleUnits(centerIndex, highlightType, label, leftLabel, rightLabel, names, leftTypes, leftTiers, rightTiers));
        return offset + totalUnits * 4;
    }
}
