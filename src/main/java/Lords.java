/*
 * Runs the app's lifecycle: the first start measures the real screen size with a temporary
 * full-screen canvas, initializes Connection, and then shows and starts MainCanvas. Later starts
 * only clear the pause flags that pauseApp sets. Any startup failure is shown in an error alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import ui.widgets.BaseCanvas;

public final class Lords extends MIDlet {
  public static String serverUrl = "http://games.example";
  public static String updateMessage = "Обновление доступно по адресу http://games.example";
  public boolean paused;

  protected final void startApp() throws MIDletStateChangeException {
    // paused is only true after pauseApp, so a resume skips the one-time setup.
    if (paused) {
      MainCanvas.paused = false;
      paused = false;
    } else {
      try {
        // A full-screen canvas is shown first so the real screen size can be read
        GameCanvas canvas = BaseCanvas.getInstance();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        // The short wait lets the device apply full-screen mode before the width and height are
        // read.
        AppUtils.sleep(150L);
        BaseCanvas.screenWidth = canvas.getWidth();
        BaseCanvas.screenHeight = canvas.getHeight();
        BaseCanvas.needsRepaint = canvas.isDoubleBuffered();
        Connection.init(this);
        MainCanvas mainCanvas = MainCanvas.getInstance();
        mainCanvas.midlet = this;
        Display.getDisplay(this).setCurrent(mainCanvas);
        MainCanvas.start();
        MainCanvas.getInstance().setFullScreenMode(true);
      } catch (Throwable e) {
        Alert alert = new Alert("Ошибка приложения.\n", e.getMessage(), null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the error stays until the user dismisses it.
        alert.setTimeout(-2);
        Display.getDisplay(this).setCurrent(alert);
      }

    }
  }

  public final void destroyApp(boolean unconditional) {
    this.notifyDestroyed();
  }

  public final void pauseApp() {
    // Both flags are set together; startApp reads the instance flag to tell a resume from a first
    // start.
    MainCanvas.paused = true;
    this.paused = true;
  }
}
