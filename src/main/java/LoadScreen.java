/*
 * Shows a full-screen loading splash with a progress bar that fills in steps and loops until the
 * main controller reports it is initialized, then hands over to the main menu. A single lazily
 * created instance is tied to MainCanvas. setStage(1) must be called before advance does anything,
 * and advance is meant to be called repeatedly: each call moves the bar and, once the bar is full,
 * checks readiness.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.widgets.BaseCanvas;
import ui.widgets.Widget;

public final class LoadScreen extends Widget {
    /**
     * Creates the single instance and wires it to the MainCanvas instance on the first call only.
     */
    public static LoadScreen getInstance() {
        if (instance == null) {
            instance = new LoadScreen();
            instance.controller = MainCanvas.getInstance();
        }
        return instance;
    }
    private static LoadScreen instance;
    private LoadScreen() {
        super(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        backgroundColor = 0xFFFFFF;
    }

    /**
     * Left empty; the white backgroundColor set in the constructor is painted by the base class's
     * paintBase instead.
     */
    public final void paintBackground(Graphics g) {
    }

    public final void paintContent(Graphics g) {
        if (image != null) {
            g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        fillBox(g, 0xEE1F26, barX, height - 20, barWidth, barHeight);
        // The fill is proportional to progress, but at least 2 pixels once progress is nonzero;
        // with barWidth 118 and progress 50 the fill is 59 pixels, and with progress 1 it would be
        // 2.
        int fill = progress == 0 ? 0 : Math.max(2, progress * barWidth / 100);
        fillBox(g, 0x6593AD, barX, height - 20, fill, barHeight);
        drawFrame(g, 0x5C5C5C, barX, height - 20, barWidth, barHeight);
    }

    public final void setStage(int stage) {
        this.state = stage;
        progress = 0;
        switch (stage) {
            // Stage 0 only resets progress and returns, leaving the bar geometry, the image and
            // the active flag as they were.
            case 0: return;
            case 1:
                image = Resources.loadingImage;
                break;
            default:
                break;
        }
        // The bar is as wide as half the screen or the image, whichever is larger, less 2 pixels,
        // and is centered horizontally.
        barWidth = Math.max(width / 2, image.getWidth()) - 2;
        barHeight = 6;
        barX = (width - barWidth) / 2;
        active = true;
    }
    public final boolean advance() {
        // Returns false only while idle in stage 0; every other call reports that the screen
        // changed.
        if (state == 0) return false;
        if (progress < 100) {
            // Each call adds 2, so 50 calls fill the bar from 0 to 100.
            progress += 2;
        } else {
            if (controller.initialized) {
                active = false;
                controller.mainMenuScreen.initMenu();
                controller.showScreen(2);
                // The splash is released; the corner image drawn while waiting for the server is
                // Resources.loadingKeyImage.
                Resources.loadingImage = null;
                image = null;
                // Back in stage 0, later advance calls return false.
                setStage(0);
                controller.menuReady = true;
            } else {
                // Not ready yet, so the bar restarts and keeps cycling until initialization
                // completes.
                progress = 0;
            }
        }
        return true;
    }
    private MainCanvas controller;
    private int barWidth, barHeight, barX;
    private int state = 0;
    private Image image;
    private int progress;
}
