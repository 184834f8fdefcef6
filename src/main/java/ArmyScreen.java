import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import ui.widgets.BaseCanvas;
import ui.widgets.CheckBox;
import ui.widgets.FormItem;
import ui.widgets.LabelItem;
import ui.widgets.MultiTapField;
import ui.widgets.Widget;

/**
 * Framed panel screen that shows a horizontal list of InfoPanel items.
 *
 * Besides the normal list view the screen handles several modes that
 * replace it:
 *   - A dialog for confirmations and notifications.
 *   - An item stack for drilling into sub-panels.
 *   - A pending-items list shown once the current list is empty.
 *   - An override panel that takes over the whole screen.
 *
 * All state is tracked via the `state` field which uses the constants
 * STATE_CLOSED, STATE_PENDING, STATE_LIST, STATE_ITEM, STATE_DIALOG,
 * and STATE_OVERRIDE.
 */
public final class ArmyScreen extends Widget
{
  // -----------------------------------------------------------------------
  //  States
  // -----------------------------------------------------------------------

  private static final int STATE_CLOSED   = 0;
  private static final int STATE_PENDING  = 1;
  private static final int STATE_LIST     = 2;
  private static final int STATE_ITEM     = 3;
  private static final int STATE_DIALOG   = 4;
  private static final int STATE_OVERRIDE = 6;

  // -----------------------------------------------------------------------
  //  Layout values shared with the item panels
  // -----------------------------------------------------------------------

  // Text left margin inside the panel.
  public static int textLeft;
  // Y position of the text area inside the panel.
  public static int textTop;
  // Width available for text inside the panel.
  public static int textWidth;
  // Height of the text area inside the panel.
  public static int textHeight;
  // Height of the slot list strip between the title and the text area (pixels).
  public static int slotListHeight;

  // -----------------------------------------------------------------------
  //  Singleton
  // -----------------------------------------------------------------------

  private static ArmyScreen instance;

  // -----------------------------------------------------------------------
  //  Instance fields
  // -----------------------------------------------------------------------

  // Reference back to the main canvas for sending messages and switching screens.
  private MainCanvas canvas;
  // The item that is currently displayed.
  public InfoPanel currentItem;

  // Tiled background layer.
  private TiledLayer tileBackground;
  // Border tiles framing the whole panel.
  private TiledLayer frameLayer;
  // Plain tiles covering the list rows, drawn when the current item is an overlay.
  private TiledLayer listLayer;
  // InfoPanel items shown in the list view.
  private Vector items;
  // Title label drawn at the top of the panel.
  private LabelItem titleLabel;
  // The currently active dialog panel (replaces list view when non-null).
  public InfoPanel dialogItem;
  // A panel that overrides the entire screen.
  InfoPanel overridePanel;
  // The panel a dialog refers to; read when the dialog is confirmed.
  private InfoPanel pendingItem;

  // Stack of sub-item panels for drill-down views.
  private Stack itemStack;
  // Panels queued to be shown once the current list is empty.
  private Vector pendingItems;

  // Additional item list exposed to other classes.
  public Vector extraItems;

  // Current screen state (one of the STATE_* constants).
  private int state;

  public static boolean ownClanShown = false;

  // Number of slot tiles visible at once in the scrollable list.
  private int visibleSlots;
  // Vertical offset of the slot tiles inside the panel.
  private int startY;
  // Horizontal pixel spacing between consecutive slot tiles.
  private int spacing;
  // Offset of the scroll arrows inside the gap between two tiles.
  private int iconOffset;
  // Vertical offset of the marker bar beside the title.
  private int markerTop;

  // Index of the currently selected tile (relative to scrollOffset).
  private int selectedIndex = 0;
  // Index of the first visible tile.
  private int scrollOffset = 0;

  // -----------------------------------------------------------------------
  //  Constructor
  // -----------------------------------------------------------------------

  /**
   * Private constructor – use getInstance() to obtain the singleton.
   * Builds all tiled layers and the title label.
   */
  private ArmyScreen()
  {
    // The real bounds are set further down, once the tile counts are known; zero is only a
    // placeholder for the superclass.
    super(0, 0, 0, 0);
    items        = new Vector();
    titleLabel   = new LabelItem("");
    itemStack    = new Stack();
    pendingItems = new Vector();
    extraItems   = new Vector();
    state        = STATE_CLOSED;

    // Each count covers the screen plus one spare tile, so a partial tile at the edge is still
    // filled.
    int bgRows = (BaseCanvas.screenHeight / 32) + 1;
    int bgCols = (BaseCanvas.screenWidth  / 30) + 1;
    tileBackground = new TiledLayer(bgCols, bgRows, Resources.tileImage, 30, 32);
    for (int c = 0; c < bgCols; c++)
    {
      for (int r = 0; r < bgRows; r++)
      {
        // setCell takes (column, row), which matches the constructor order used above.
        tileBackground.setCell(c, r, 1);
      }
    }

    tileBackground.setPosition(0, 0);

    // Panel dimensions in 32x10 border tiles.
    int labelRows  = (BaseCanvas.defaultFont.getLineHeight() + 6) / 10 + 1;
    // The usable height is clamped to 140..240 pixels. Example: a 320 pixel screen gives min(288,
    // 240) = 240, and with labelRows 3 that is 24 - 3 - 4 = 17 body rows.
    int bodyRows   = Math.max(140, Math.min(BaseCanvas.screenHeight - 32, 240)) / 10 - labelRows - 4;
    // The width is clamped to 128..200 pixels, so descCols is always 4, 5 or 6.
    int descCols   = Math.max(128, Math.min(BaseCanvas.screenWidth, 200)) / 32;
    // Rows are the title rows, then the four slot-list rows plus one separator row, then the body.
    int descRows   = labelRows + 4 + bodyRows;

    // Vertical padding that centres the marker bar in the title rows.
    markerTop = (labelRows * 10 - Resources.lineHeight) / 2;

    // Centre the panel on-screen above the soft-key bar.
    width  = descCols * 32;
    // Example: descCols 6 and descRows 24 give a 192 x 240 panel.
    height = descRows * 10;
    left   = (BaseCanvas.screenWidth           - width)  / 2;
    // The 16 pixels left out of the height are the soft-key bar; the panel is centred in the space
    // above it.
    top    = (BaseCanvas.screenHeight - 16     - height) / 2;

    // Determine the number of visible slots and horizontal spacing.
    visibleSlots = descCols == 6 ? 4 : 3;
    // Each slot tile is 38 pixels wide, and the leftover width is shared between the gaps.
    // Example: width 192 with 4 slots gives (192 - 152) / 3 = 13; width 160 with 3 slots gives
    // (160 - 114) / 2 = 23. visibleSlots is never below 3, so there is never a division by zero.
    spacing  = (width - 38 * visibleSlots) / (visibleSlots - 1);
    // Vertical offset of the slot tile row.
    startY = labelRows * 10 + 1;
    // Centres the scroll arrows in the gap between two tiles.
    iconOffset = (spacing - 5) / 2;
    // These layout statics are shared with InfoPanel, so they hold the values of the single
    // instance built here.
    backgroundColor = -1;
    focusColor      = 0xffffff;
    textLeft = 5;
    textWidth  = width - 10;
    textTop = 10 * labelRows + 6;
    textHeight = height - textTop - 10;
    slotListHeight = 40;

    // -- Build the border tile layers --
    frameLayer = new TiledLayer(descCols, descRows, Resources.borderTileset, 32, 10);
    frameLayer.setPosition(left, top);
    // This layer is six rows high, covering the title separator row through the closing row of the
    // slot list (labelRows - 1 .. labelRows + 4).
    listLayer = new TiledLayer(descCols, 6, Resources.borderTileset, 32, 10);
    listLayer.setPosition(left, top + 10 * (labelRows - 1));
    titleLabel = new LabelItem("");
    titleLabel.alignment = 14;
    titleLabel.setWidth(labelRows * 10);
    titleLabel.setTheme(this);

    // The frame is laid out row by row: the top border, the title separator at labelRows - 1, the
    // slot rows left empty, the closing row at labelRows + 4, the body sides, and the bottom
    // border.
    for (int r = 0; r < descRows; r++)
    {
      for (int c = 0; c < descCols; c++)
      {
        boolean isLeft  = (c == 0);
        boolean isRight = (c == descCols - 1);

        int tile;
        if (r == 0)
        {
          // Top border row.
          if (isLeft)
            tile = 1;
          else if (isRight)
            tile = 10;
          else
            tile = 2;
        }
        else if (r == labelRows + 4)
        {
          tile = isLeft ? 1 : (isRight ? 3 : 2);
        }
        else if (r == labelRows - 1)
        {
          tile = isLeft ? 7 : (isRight ? 9 : 8);
        }
        else if (r == descRows - 1)
        {
          tile = isLeft ? 7 : (isRight ? 11 : 8);
        }
        else if (r >= labelRows && r < labelRows + 4)
        {
          // Rows of the slot list stay empty.
          tile = 0;
        }
        else
        {
          tile = isLeft ? 4 : (isRight ? 6 : 5);
        }

        frameLayer.setCell(c, r, tile);
        // The same six rows are copied into listLayer as plain side tiles, shifted so that row
        // labelRows - 1 becomes row 0. This lets an overlay item paint over the empty slot rows.
        if (r >= labelRows - 1 && r <= labelRows + 4)
        {
          tile = isLeft ? 4 : (isRight ? 6 : 5);
          listLayer.setCell(c, r - labelRows + 1, tile);
        }
      }
    }
  }

  /**
   * Returns the singleton ArmyScreen instance, creating it on first call
   * and linking it to the main canvas.
   */
  public static ArmyScreen getInstance()
  {
    // canvas is set after construction, so the constructor must not touch canvas.
    if (instance == null)
    {
      instance = new ArmyScreen();
      instance.canvas = MainCanvas.getInstance();
    }
    return instance;
  }

  // -----------------------------------------------------------------------
  //  State setters
  // -----------------------------------------------------------------------

  /**
   * Replaces all items in the list view, resets scroll and selection
   * to the top, and transitions to STATE_LIST.
   *
   * @param items  The vector of InfoPanel items to display.
   */
  public final void setItems(Vector items)
  {
    // The vector is stored as given rather than copied, so later changes to it by the caller show
    // up here.
    this.items = items;
    scrollOffset  = 0;
    selectedIndex = 0;
    state = STATE_LIST;
    // If the vector is empty, refresh falls through to the pending list, or closes the screen.
    refresh();
  }

  /**
   * Convenience method that wraps a single InfoPanel into a one-item
   * list and activates it.
   *
   * @param panel  The InfoPanel to display.
   */
  public final void showPanel(InfoPanel panel)
  {
    Vector v = new Vector();
    v.addElement(panel);
    setItems(v);
  }

  /**
   * Removes a specific item from the current list and refreshes.
   *
   * @param item  The InfoPanel to remove.
   */
  public final void removeItem(InfoPanel item)
  {
    // When the list is the pending vector, this also removes the item from pendingItems, because
    // both fields point at the same vector.
    items.removeElement(item);
    // With the last item gone, the cursor steps back onto the new last one, as the left key
    // moves it; moveSelection refreshes.
    if (selectedIndex > 0 && selectedIndex + scrollOffset >= items.size())
    {
      moveSelection(-1);
      return;
    }
    refresh();
  }

  /**
   * Clears all items from the list and transitions to STATE_OVERRIDE.
   */
  public final void clearItems()
  {
    // With no override panel set, refresh finds the list empty and falls back to the pending list,
    // or closes the screen if the pending list was already showing.
    items.removeAllElements();
    state = STATE_OVERRIDE;
    refresh();
    // The flag is reset only after refresh, so refresh still sees its old value.
    ownClanShown = false;
  }

  /**
   * Pushes an item onto the drill-down stack (STATE_ITEM).
   *
   * @param item  The InfoPanel to display in the item overlay.
   */
  public final void pushItem(InfoPanel item)
  {
    itemStack.push(item);
    state = STATE_ITEM;
    refresh();
  }

  /**
   * Adds a panel to the pending items list. If immediate is true,
   * the screen switches to STATE_PENDING right away.
   *
   * @param item       The InfoPanel to queue.
   * @param immediate  Whether to show the pending list right away.
   */
  public final void addPending(InfoPanel item, boolean immediate)
  {
    // If immediate is false, the item waits until the current list becomes empty and refresh
    // switches to the pending list.
    pendingItems.addElement(item);
    if (immediate)
    {
      state = STATE_PENDING;
      refresh();
    }
  }

  /**
   * Shows a notice dialog of kind 18. For each of the three low bits
   * that is set in enabledFlags but not in matchFlags a counter is
   * incremented; if it is non-zero, an offer to restore the army at
   * once is appended to the message.
   *
   * @param message       The base dialog message text.
   * @param enabledFlags  First bitmask.
   * @param matchFlags    Second bitmask.
   */
  public final void confirmRestore(String message, int enabledFlags, int matchFlags)
  {
    // Counts the low three bits that are set in enabledFlags but clear in matchFlags. Example:
    // enabled 0b111 and match 0b010 give 2.
    int cleared = 0;
    for (int i = 0; i < 3; i++)
    {
      int mask = 1 << i;
      if ((enabledFlags & mask) != 0 && (matchFlags & mask) == 0)
        cleared++;
    }
    if (cleared > 0)
      message = message
              + "\n\n\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0430\u0440\u043c\u0438\u044e \u0441\u0440\u0430\u0437\u0443?\n"
              + Connection.getPriceText("$99");
    dialogItem = InfoPanel.createBattleUnitsNotice(18, "\u0421\u041e\u041e\u0411\u0429\u0415\u041d\u0418\u0415", message);
    // The count is carried on the dialog; when confirmed, kind 18 sends it as the army option.
    dialogItem.count = cleared;
    // The dialog is its own target here, so confirming it reads its own count.
    pendingItem = dialogItem;
    state = STATE_DIALOG;
    refresh();
  }

  // -----------------------------------------------------------------------
  //  Dialog management
  // -----------------------------------------------------------------------

  /**
   * Sets an override panel that temporarily takes over the entire
   * screen.
   *
   * @param panel  The InfoPanel to use as the override.
   */
  public final void showOverride(InfoPanel panel)
  {
    overridePanel = panel;
    state = STATE_OVERRIDE;
    refresh();
  }

  /**
   * Shows a dialog of the given kind with the specified title and
   * message. The current item is remembered as the dialog's target.
   *
   * @param kind   The dialog kind constant.
   * @param title  The dialog title.
   * @param message The dialog message text.
   * @param phone  Stored as the dialog's name; for kind 22 its price text is appended.
   * @param tag    Stored as the dialog's tag.
   */
  public final void showDialog(int kind, String title, String message, String phone, String tag)
  {
    // The price text is appended only for kind 22, and only when a phone value is given.
    if (kind == 22 && phone != null)
      message = message + "\n" + Connection.getPriceText(phone);
    // The target is captured before the dialog replaces currentItem. Confirming the dialog reads
    // pendingItem, and for kind 22 the phone and text stored on the dialog itself.
    pendingItem = currentItem;
    dialogItem  = InfoPanel.createBattleUnitsNotice(kind, title, message);
    dialogItem.name = phone;
    dialogItem.tag  = tag;
    state       = STATE_DIALOG;
    refresh();
  }

  // -----------------------------------------------------------------------
  //  Dialog construction
  // -----------------------------------------------------------------------

  /**
   * Builds the title and text for a dialog kind and shows it.
   *
   * @param kind  The dialog kind constant.
   */
  public final void showDialogType(int kind)
  {
    String title   = "";
    String message = "";
    switch (kind)
    {
      // Kind 0 shows nothing.
      case 0:
        return;

      case 1:
        title   = "\u0423\u0414\u0410\u041b\u0418\u0422\u042c";
        message = "\u0411\u0443\u0434\u0435\u0442 \u0443\u0434\u0430\u043b\u0435\u043d \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043d\u044b\u0439 \u0432 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043b\u043e\u0433\u0438\u043d \u0438 \u043f\u0430\u0440\u043e\u043b\u044c. \u0423\u0447\u0435\u0442\u043d\u0430\u044f \u0437\u0430\u043f\u0438\u0441\u044c \u0431\u0443\u0434\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435.\n\u0423\u0434\u0430\u043b\u0438\u0442\u044c?";
        break;

      case 2:
        title   = "\u0412\u042b\u0413\u041d\u0410\u0422\u042c";
        message = "\u0418\u0441\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u044e\u043d\u0438\u0442\u0430 \u0438\u0437 \u0430\u0440\u043c\u0438\u0438?\n\u0422\u044b \u0441\u043c\u043e\u0436\u0435\u0448\u044c \u0442\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0432 \u0431\u0430\u0440\u0430\u043a\u0430\u0445.";
        break;

      case 3:
        title   = "\u041e\u0421\u0422\u0410\u041d\u041e\u0412\u0418\u0422\u042c";
        message = "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0442\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0443 \u044e\u043d\u0438\u0442\u0430?";
        break;

      case 4:
        title   = "\u0421\u0411\u0415\u0416\u0410\u0422\u042c";
        message = "\u041e\u0441\u0442\u0430\u0432\u0448\u0430\u044f\u0441\u044f \u0431\u0435\u0437 \u043a\u043e\u043c\u0430\u043d\u0434\u043e\u0432\u0430\u043d\u0438\u044f \u041b\u043e\u0440\u0434\u0430 \u0430\u0440\u043c\u0438\u044f \u043f\u043e\u0442\u0435\u0440\u043f\u0438\u0442 \u043f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u0435.\n\u0421\u0431\u0435\u0436\u0430\u0442\u044c?";
        break;

      case 5:
        title   = "\u041f\u0420\u041e\u0414\u0410\u0422\u042c";
        message = "\u0422\u0435\u0445\u043d\u043e\u043b\u043e\u0433\u0438\u044f \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u043e\u0434\u0430\u043d\u0430 \u0437\u0430 80% \u043f\u0435\u0440\u0432\u043e\u043d\u0430\u0447\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438.\n\u041f\u0440\u043e\u0434\u0430\u0442\u044c?";
        break;

      case 6:
        title   = "\u041a\u0423\u041f\u0418\u0422\u042c";
        message = "\u0418\u043c\u0435\u044e\u0449\u0430\u044f\u0441\u044f \u0442\u0435\u0445\u043d\u043e\u043b\u043e\u0433\u0438\u044f \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u043e\u0434\u0430\u043d\u0430 \u0437\u0430 80% \u043f\u0435\u0440\u0432\u043e\u043d\u0430\u0447\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438.\n\u041a\u0443\u043f\u0438\u0442\u044c?";
        break;

      case 7:
        title   = "\u041e\u0428\u0418\u0411\u041a\u0410";
        message = "\u041f\u043e\u0442\u0435\u0440\u044f\u043d\u043e \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c.\n\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435?";
        break;

      case 8:
        // Kinds 8 and 19 need a current item and show no dialog without one.
        if (currentItem == null)
          return;
        title   = "\u041a\u0423\u041f\u0418\u0422\u042c";
        message = "\u041a\u0443\u043f\u0438\u0442\u044c \u044e\u043d\u0438\u0442\u0430?\n"
                + Connection.getPriceText("$99");
        break;

      case 9:
        title   = "\u041a\u0423\u041f\u0418\u0422\u042c";
        message = "\u041a\u0443\u043f\u0438\u0442\u044c " + GameMap.maxRank
                + " \u042d\u0415?\n" + Connection.getPriceText("$99");
        break;

      case 14:
        title   = "\u0421\u041e\u041e\u0411\u0429\u0415\u041d\u0418\u0415";
        message = Lords.updateMessage;
        break;

      case 15:
        title   = "\u041e\u0428\u0418\u0411\u041a\u0410";
        message = "\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430.\n\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441 \u0435\u0449\u0435 \u0440\u0430\u0437?";
        break;

      case 16:
        title   = "\u041a\u0423\u041f\u0418\u0422\u042c";
        message = "\u041a\u0443\u043f\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0421\u0443\u043f\u0435\u0440\u0443\u0434\u0430\u0440?\n\u0418\u043c\u0435\u044e\u0449\u0438\u0439\u0441\u044f \u0421\u0443\u043f\u0435\u0440\u0443\u0434\u0430\u0440 \u0431\u0443\u0434\u0435\u0442 \u0443\u0442\u0435\u0440\u044f\u043d.";
        break;

      case 17:
        title   = "\u0412\u042b\u0425\u041e\u0414";
        message = "\u0412\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u0438\u0433\u0440\u0443?";
        break;

      case 19:
        if (currentItem == null)
          return;
        title   = "\u0412\u0421\u0422\u0423\u041f\u0418\u0422\u042c";
        message = AppUtils.format("\u0411\u0443\u0434\u0435\u0442 \u0443\u043f\u043b\u0430\u0447\u0435\u043d \u0432\u0441\u0442\u0443\u043f\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0439 \u0432\u0437\u043d\u043e\u0441 \u0432 \u0440\u0430\u0437\u043c\u0435\u0440\u0435 &1 \u042d\u0415.\n\u0412\u0441\u0442\u0443\u043f\u0438\u0442\u044c \u0432 \u0433\u0438\u043b\u044c\u0434\u0438\u044e?",
                Integer.toString(currentItem.rank));
        break;

      case 20:
        title   = "\u041f\u041e\u041a\u0418\u041d\u0423\u0422\u042c";
        message = "\u041f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u0433\u0438\u043b\u044c\u0434\u0438\u044e?";
        break;

      case 21:
        title   = "\u041e\u0421\u0422\u0410\u041d\u041e\u0412\u0418\u0422\u042c";
        message = "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430 \u044e\u043d\u0438\u0442\u043e\u0432 \u0432 \u0431\u0430\u0440\u0430\u043a\u0430\u0445 \u0431\u0443\u0434\u0435\u0442 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430.\n\u041f\u0435\u0440\u0435\u043b\u0435\u0442\u0435\u0442\u044c?";
        break;

      // An unlisted kind still opens a dialog, but with an empty title and an empty message.
      default:
        break;
    }

    showDialog(kind, title, message, null, null);
  }

  // -----------------------------------------------------------------------
  //  Action dispatch
  // -----------------------------------------------------------------------

  /**
   * Translates the fire key into a list of command codes based on the
   * kind of the current InfoPanel and shows them via popupMenu.
   * Most lists end with code 50. Confirmed dialogs (kind 51) perform
   * their action directly.
   */
  private void runAction()
  {
    // This holds at most seven codes. No list built below is longer than five, but extending a
    // list past seven would overflow the array.
    int[] bytecodes = new int[7];
    // With nothing selected, the fire key does nothing.
    if (currentItem == null)
      return;
    int bytecodeCount = 0;
    switch (currentItem.kind)
    {
      case 1:
      case 10:
        if (currentItem.variant != 0)
        {
          bytecodes[bytecodeCount++] = 14;
          if (GameMap.player.spareLevel == 2 && currentItem.kind == 1)
          {
            if (currentItem.tag.equals(GameMap.player.parentName))
              bytecodes[bytecodeCount++] = 111;
            else
              bytecodes[bytecodeCount++] = 110;
          }
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 2:
        bytecodes[bytecodeCount++] = 13;
        bytecodes[bytecodeCount++] = 14;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 3:
        if (currentItem.active)
        {
          bytecodes[bytecodeCount++] = 25;
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 4:
        if (currentItem.variant == 1)
        {
          bytecodes[bytecodeCount++] = 47;
          bytecodes[bytecodeCount++] = 50;
        }
        if (currentItem.variant == 2)
        {
          bytecodes[bytecodeCount++] = 48;
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 5:
        if (currentItem.count == 2)
        {
          bytecodes[bytecodeCount++] = 86;
          bytecodes[bytecodeCount++] = 50;
        }
        else
        {
          if (currentItem.variant == 3)
          {
            bytecodes[bytecodeCount++] = 64;
            bytecodes[bytecodeCount++] = 50;
          }
          if (currentItem.variant == 4)
          {
            bytecodes[bytecodeCount++] = 63;
            bytecodes[bytecodeCount++] = 50;
          }
        }
        break;

      case 6:
      {
        if (!GameMap.requestPending)
        {
          bytecodes[bytecodeCount++] = 27;
          if (currentItem.active)
          {
            bytecodes[bytecodeCount++] = 24;
          }
          else if (currentItem.count > 0)
          {
            bytecodes[bytecodeCount++] = 44;
            bytecodes[bytecodeCount++] = 31;
          }
          bytecodes[bytecodeCount++] = 50;
        }
        break;
      }

      case 7:
        if (currentItem.active)
        {
          bytecodes[bytecodeCount++] = 23;
          bytecodes[bytecodeCount++] = 60;
        }
        if (currentItem.selected)
        {
          bytecodes[bytecodeCount++] = 45;
        }

        bytecodes[bytecodeCount++] = 26;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 15:
      {
        bytecodes[bytecodeCount++] = 32;
        bytecodes[bytecodeCount++] = 38;
        bytecodes[bytecodeCount++] = 61;
        bytecodes[bytecodeCount++] = 50;
        break;
      }

      case 16:
        bytecodes[bytecodeCount++] = 33;
        bytecodes[bytecodeCount++] = 38;
        bytecodes[bytecodeCount++] = 61;
        bytecodes[bytecodeCount++] = 34;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 17:
        if (currentItem.active)
          bytecodes[bytecodeCount++] = 35;
        else
          bytecodes[bytecodeCount++] = 36;
        bytecodes[bytecodeCount++] = 38;
        bytecodes[bytecodeCount++] = 61;
        bytecodes[bytecodeCount++] = 34;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 18:
        if (currentItem.active)
        {
          bytecodes[bytecodeCount++] = 37;
        }
        bytecodes[bytecodeCount++] = 39;
        bytecodes[bytecodeCount++] = 61;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 21:
        if (currentItem.variant > 0)
        {
          bytecodes[bytecodeCount++] = 40;
          bytecodes[bytecodeCount++] = 50;
          break;
        }
        // falls through

      case 56:
        switch (currentItem.variant)
        {
          case 1:
            bytecodes[bytecodeCount++] = 117;
            bytecodes[bytecodeCount++] = 118;
            bytecodes[bytecodeCount++] = 50;
            break;

          case 2:
            bytecodes[bytecodeCount++] = 119;
            bytecodes[bytecodeCount++] = 120;
            bytecodes[bytecodeCount++] = 50;
            break;
        }
        break;

      case 23:
        bytecodes[bytecodeCount++] = 43;
        if (currentItem.rank < 2)
        {
          // The count continues from the value writeCodes returns, not from the count before the
          // call.
          bytecodeCount = AppUtils.writeCodes(bytecodes, 1);
          bytecodes[bytecodeCount++] = 96;
        }
        bytecodes[bytecodeCount++] = 50;
        break;

      case 24:
        bytecodes[bytecodeCount++] = 41;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 25:
        bytecodes[bytecodeCount++] = 42;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 28:
        if (currentItem.active)
        {
          bytecodes[bytecodeCount++] = 46;
        }
        bytecodes[bytecodeCount++] = 27;
        bytecodes[bytecodeCount++] = 50;
        break;

      // Kind 29 acts as a back key instead of opening a menu.
      case 29:
        exitScreen();
        return;

      case 30:
        if (currentItem.finished)
        {
          bytecodes[bytecodeCount++] = 55;
          bytecodes[bytecodeCount++] = 56;
          bytecodes[bytecodeCount++] = 57;
        }
        if (GameMap.rank > 1)
        {
          if (currentItem.selected)
          {
            bytecodes[bytecodeCount++] = 84;
          }
        }

        // The closing code 50 is added only when at least one command was added, so an empty list
        // stays empty and no menu opens.
        if (bytecodeCount > 0)
        {
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 31:
      case 38:
        // Kind 38 always behaves like variant 1.
        switch (currentItem.kind == 38 ? 1 : currentItem.count)
        {
          case 1:
            bytecodes[bytecodeCount++] = 89;
            bytecodes[bytecodeCount++] = 98;
            bytecodes[bytecodeCount++] = 88;
            bytecodes[bytecodeCount++] = 99;
            bytecodes[bytecodeCount++] = 50;
            break;

          case 2:
          {
            bytecodes[bytecodeCount++] = 7;
            bytecodes[bytecodeCount++] = 50;
            break;
          }

          case 3:
            if (ownClanShown)
            {
              if (GameMap.player.spareLevel == 2)
              {
                bytecodes[bytecodeCount++] = 110;
                bytecodes[bytecodeCount++] = 111;
                bytecodes[bytecodeCount++] = 114;
                bytecodes[bytecodeCount++] = 50;
              }
            }
            else if (GameMap.player.spareLevel == 0)
            {
              bytecodes[bytecodeCount++] = 104;
              bytecodes[bytecodeCount++] = 50;
            }
            break;
        }
        break;

      case 32:
        if (currentItem.finished)
        {
          if (currentItem.selected)
            bytecodes[bytecodeCount++] = 54;
          else
            bytecodes[bytecodeCount++] = 53;
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 34:
        bytecodes[bytecodeCount++] = 76;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 35:
        bytecodes[bytecodeCount++] = 85;
        switch (currentItem.count)
        {
          case 1:
            bytecodes[bytecodeCount++] = 83;
            break;

          case 2:
            bytecodes[bytecodeCount++] = 82;
            break;
        }
        bytecodes[bytecodeCount++] = 50;
        break;

      case 36:
        if (currentItem.selected)
        {
          bytecodes[bytecodeCount++] = 87;
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 37:
        if (currentItem.variant != 0)
        {
          bytecodes[bytecodeCount++] = 14;
          bytecodes[bytecodeCount++] = 7;
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 39:
        bytecodes[bytecodeCount++] = 95;
        bytecodeCount = AppUtils.writeCodes(bytecodes, 1);
        bytecodes[bytecodeCount++] = 96;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 40:
        bytecodes[bytecodeCount++] = 29;
        bytecodeCount = AppUtils.writeCodes(bytecodes, 1);
        bytecodes[bytecodeCount++] = 52;
        break;

      case 41:
        Resources.login = (Resources.firstField == null) ? "" : Resources.firstField.getText();
        Resources.password = (Resources.secondField == null) ? "" : Resources.secondField.getText();
        bytecodes[bytecodeCount++] = 20;
        bytecodeCount = AppUtils.writeCodes(bytecodes, 1);
        bytecodes[bytecodeCount++] = 52;
        break;

      case 42:
        bytecodes[bytecodeCount++] = 22;
        bytecodes[bytecodeCount++] = 52;
        break;

      case 43:
      case 44:
        Resources.login = currentItem.name;
        Resources.password = currentItem.tag;
        bytecodes[bytecodeCount++] = 20;
        bytecodes[bytecodeCount++] = 21;
        bytecodes[bytecodeCount++] = 52;
        break;

      // Index 3 is always stored as 0. The focused checkbox (0..2) picks code 74 or 75 from its
      // stored state.
      case 45:
        // Store the three checkbox states of the form.
        Resources.settings[0] = ((CheckBox)decoration.items.elementAt(0)).checked ? (byte)1 : (byte)0;
        Resources.settings[1] = ((CheckBox)decoration.items.elementAt(1)).checked ? (byte)1 : (byte)0;
        Resources.settings[2] = ((CheckBox)decoration.items.elementAt(2)).checked ? (byte)1 : (byte)0;
        Resources.settings[3] = 0;
        if (decoration.focusIndex >= 0 && decoration.focusIndex <= 2)
        {
          bytecodes[bytecodeCount++] = (Resources.settings[decoration.focusIndex] == 0) ? 74 : 75;
        }
        bytecodes[bytecodeCount++] = 30;
        bytecodes[bytecodeCount++] = 52;
        break;

      case 46:
        if (currentItem.count == Resources.selectedSide)
        {
          bytecodes[bytecodeCount++] = 29;
        }
        else
        {
          bytecodes[bytecodeCount++] = 97;
        }
        bytecodes[bytecodeCount++] = 52;
        break;

      case 50:
        // Leaves one drill-down level before exitScreen runs on the state that is left.
        if (!itemStack.isEmpty())
          itemStack.pop();
        exitScreen();
        return;

      case 51:
      {
        // Confirmed dialog: perform the action for the dialog kind.
        int action = currentItem.variant;
        InfoPanel dialog = currentItem;
        // The dialog is dropped and refresh runs before the action, so the screen already shows
        // the underlying item when the action sends a message or opens another panel. Actions that
        // need the dialog's own fields (kind 22) read them from dialog, saved before it is cleared.
        dialogItem = null;
        refresh();
        switch (action)
        {
          case 1:
          {
            if (pendingItem != null)
            {
              Resources.forgetAccount(pendingItem.name, pendingItem.tag);
              showPanel(Resources.loginPanel());
              return;
            }
            break;
          }

          case 2:
          case 3:
          {
            if (pendingItem != null)
            {
              Packet send = Packet.create((short)63);
              send.addInt(pendingItem.variant);
              canvas.sendMessage(send);
              return;
            }
            break;
          }

          case 4:
          {
            // After this message the battle screen is moved to phase 6, which exitScreen checks to
            // start loading.
            canvas.sendMessage(Packet.create((short)30));
            canvas.battleScreen.setPhase(6);
            return;
          }

          case 5:
          {
            if (pendingItem != null)
            {
              Packet send = Packet.create((short)82);
              send.addInt(pendingItem.count);
              canvas.sendMessage(send);
              return;
            }
            break;
          }

          case 6:
          {
            if (pendingItem != null)
            {
              Packet send = Packet.create((short)81);
              send.addInt(pendingItem.variant);
              canvas.sendMessage(send);
              return;
            }
            break;
          }

          case 7:
          case 15:
          {
            // This sets a flag on the canvas to log in again once the reconnect completes.
            canvas.network.reconnect();
            canvas.pendingLogin = true;
            return;
          }

          case 8:
          {
            if (pendingItem == null)
              break;
            String unitName = null;
            switch (pendingItem.variant)
            {
              case 1:
                unitName = "UNIT1";
                break;
              case 2:
                unitName = "UNIT2";
                break;
              case 3:
                unitName = "UNIT3";
                break;
            }
            // Only variants 1..3 map to a unit; any other variant sends nothing.
            if (unitName != null)
            {
              String smsBody = "LORDY " + unitName + " " + GameMap.player.tileIndex;
              AppUtils.sendSms("$99", smsBody);
            }
            return;
          }

          case 9:
          {
            String smsBody = "LORDY MONEY " + GameMap.player.tileIndex;
            AppUtils.sendSms("$99", smsBody);
            return;
          }

          case 14:
            try
            {
              // The app exits only when the platform reports that it must close before handling
              // the request. A missing handler is ignored and the screen stays open.
              if (canvas.midlet.platformRequest(Lords.serverUrl))
                MainCanvas.shutdown();
            }
            catch (ConnectionNotFoundException e) { }
            return;

          case 16:
          {
            if (pendingItem != null)
            {
              Packet send = Packet.create((short)83);
              send.addInt(pendingItem.variant);
              canvas.sendMessage(send);
              return;
            }
            break;
          }

          case 17:
          {
            canvas.leaveGame();
            return;
          }

          case 18:
          {
            // Default to option 0 when pendingItem is null.
            int armyOption = (pendingItem == null) ? 0 : pendingItem.count;
            sendArmyChoice(armyOption);
            return;
          }

          case 19:
            if (pendingItem != null)
            {
              Packet send = Packet.create((short)97);
              send.addInt(pendingItem.variant);
              canvas.sendMessage(send);
              return;
            }
            break;

          case 20:
            if (pendingItem != null)
            {
              Packet send = Packet.create((short)98);
              canvas.sendMessage(send);
              return;
            }
            break;

          case 21:
          {
            if (pendingItem != null)
            {
              Packet send = Packet.create((short)3);
              send.addInt(pendingItem.variant);
              canvas.sendMessage(send);
              return;
            }
            break;
          }

          case 22:
            if (dialog.name != null && dialog.tag != null)
            {
              AppUtils.sendSms(dialog.name, dialog.tag);
            }
            break;
        }
        // Every dialog action ends here, so no command menu is shown for a confirmed dialog.
        return;
      }

      case 53:
        if (currentItem.selected)
        {
          if (ownClanShown)
          {
            if (GameMap.player.spareLevel == 2)
            {
              bytecodes[bytecodeCount++] = 106;
              bytecodes[bytecodeCount++] = 113;
              bytecodes[bytecodeCount++] = 112;
              bytecodes[bytecodeCount++] = 50;
            }
            else
            {
              bytecodes[bytecodeCount++] = 106;
              bytecodes[bytecodeCount++] = 50;
            }
          }
          else if (GameMap.player.spareLevel == 0)
          {
            bytecodes[bytecodeCount++] = 102;
            bytecodes[bytecodeCount++] = 50;
          }
        }
        else
        {
          bytecodes[bytecodeCount++] = 122;
          bytecodes[bytecodeCount++] = 50;
        }
        break;

      case 57:
        bytecodes[bytecodeCount++] = 116;
        bytecodes[bytecodeCount++] = 50;
        break;

      case 58:
        bytecodes[bytecodeCount++] = 121;
        bytecodes[bytecodeCount++] = 50;
        break;
    }
    // Lists are shown only when non-empty; kinds and branches that add no codes do nothing on the
    // fire key.
    if (bytecodeCount > 0)
    {
      canvas.popupMenu.showMenu(true, bytecodes, bytecodeCount);
    }
  }

  // -----------------------------------------------------------------------
  //  Form items
  // -----------------------------------------------------------------------

  /**
   * Toggles the currently focused item of the form if it is a CheckBox.
   */
  public final void toggleSelected()
  {
    // A negative focusIndex means no form item has focus.
    if (decoration.focusIndex < 0)
      return;
    FormItem item = (FormItem)decoration.items.elementAt(decoration.focusIndex);
    if (item == null)
      return;
    if (item instanceof CheckBox)
      ((CheckBox)item).toggle();
  }

  // -----------------------------------------------------------------------
  //  Closing
  // -----------------------------------------------------------------------

  /**
   * Handles the back key: depending on the current state, clears
   * items, dismisses a dialog, or closes the override panel.
   */
  public final void exitScreen()
  {
    switch (state)
    {
      // Back from the list clears it, which moves on to the pending list or closes the screen
      // through refresh.
      case STATE_PENDING:
      case STATE_LIST:
        clearItems();
        return;

      case STATE_DIALOG:
        // Back on the army dialog still answers the server, with option 0. sendArmyChoice clears
        // the dialog itself, so refresh is skipped.
        if (dialogItem != null && dialogItem.variant == 18)
        {
          sendArmyChoice(0);
          return;
        }
        dialogItem = null;
        break;

      case STATE_OVERRIDE:
        overridePanel = null;
        hovered = false;
        active = false;
        // The override path returns without refresh; it deactivates the widget directly and hands
        // control back to the canvas.
        if (canvas.inBattle)
          canvas.showScreen(0);
        // Phase 6 is set when leaving a battle (dialog action 4), so loading starts instead of
        // stopping.
        if (canvas.battleScreen.phase == 6)
        {
          canvas.startLoading(30);
          return;
        }
        canvas.stopLoading();
        return;
    }
    refresh();
  }

  // -----------------------------------------------------------------------
  //  Painting
  // -----------------------------------------------------------------------

  /**
   * Paints the soft-key strip; delegates to paintOverlay.
   *
   * @param g  The Graphics context.
   */
  public final void paintBackground(Graphics g)
  {
    paintOverlay(g);
  }

  /**
   * Paints the panel: border tiles, marker bar, title label, and either
   * the override panel, the current item, or the visible list tiles
   * with their scroll arrows.
   *
   * @param g  The Graphics context.
   */
  public final void paintContent(Graphics g)
  {
    frameLayer.paint(g);
    if (currentItem != null)
    {
      // An overlay item covers the empty slot rows with plain tiles, and nothing after the title
      // is drawn.
      if (currentItem.overlay)
      {
        listLayer.paint(g);
      }
    }

    // Marker bar beside the title, drawn as three nested boxes.
    Widget.fillBox(g, 0x5c5c5c, left + 6, top + markerTop, 5, Resources.lineHeight);
    // Each box is one pixel inside the last on every side, so markerSize must be at least 5 for
    // the inner bar to have height.
    Widget.fillBox(g, 0xe4e4e4, left + 7, top + markerTop + 1, 3, Resources.lineHeight - 2);
    Widget.fillBox(g, 0xff8000, left + 8, top + markerTop + 2, 1, Resources.lineHeight - 4);
    titleLabel.paint(g);
    if (currentItem != null && currentItem.overlay)
      return;
    if (overridePanel != null)
    {
      overridePanel.draw(g, left, top + startY, true);
      return;
    }
    int maxItems = items.size();
    int xPos = left;
    // Kinds 50 and 51 draw as a single full panel instead of the slot list.
    if (currentItem.kind == 50 || currentItem.kind == 51)
    {
      currentItem.draw(g, xPos, top + startY, true);
    }
    else
    {
      // Draws at most visibleSlots items, starting at scrollOffset; each slot is 38 pixels plus
      // spacing.
      for (int i = scrollOffset; i < maxItems && i - scrollOffset < visibleSlots; i++)
      {
        InfoPanel item = (InfoPanel)items.elementAt(i);
        boolean selected = (i == selectedIndex + scrollOffset);
        item.draw(g, xPos, top + startY, selected);
        xPos += 38;
        // The left arrow sits in the first gap and shows only when the cursor is past the first
        // slot.
        if (i == scrollOffset && selectedIndex > 0)
        {
          // Left scroll arrow.
          g.drawRegion(Resources.arrowImage, 0, 0, 5, 7, 0, xPos + iconOffset, top + startY + 15, Graphics.TOP | Graphics.LEFT);
        }
        // The right arrow sits in the gap after the slot visibleSlots - 2, when the cursor can
        // still move right.
        if (i - scrollOffset == visibleSlots - 2 && selectedIndex < visibleSlots - 1
            && selectedIndex < maxItems - 1 && maxItems > 1)
        {
          // Right scroll arrow.
          g.drawRegion(Resources.arrowImage, 5, 0, 5, 7, 0, xPos + iconOffset, top + startY + 15, Graphics.TOP | Graphics.LEFT);
        }
        xPos += spacing;
      }
    }
  }

  /**
   * Paints the battle HUD when in battle and not in setup, the form,
   * and the soft-key images in the bottom corners.
   *
   * @param g  The Graphics context.
   */
  public final void paintOverlay(Graphics g)
  {
    if (canvas.inGame)
    {
      if (!canvas.inBattle)
      {
        canvas.gameMap.paintHud(g);
      }
    }

    paintDecoration(g);
    if (currentItem == null)
      return;
    Image sideImage = null;
    Image buttonIcon = null;
    // While a text field is being edited, the left corner shows the input mode and the right
    // corner shows the mode base image.
    if (MultiTapField.editing)
    {
      // Text input mode indicator.
      switch (MultiTapField.mode)
      {
        case 1: sideImage = Resources.modeImageOne; break;
        case 2: sideImage = Resources.modeImageTwo; break;
        case 3: sideImage = Resources.modeImageThree; break;
      }
      buttonIcon = Resources.modeBase;
    }
    else
    {
      switch (currentItem.kind)
      {
        case 29:
        case 50:
        case 51:
          sideImage = Resources.dialogBackground;
          break;
        default:
          sideImage = Resources.defaultBackground;
          break;
      }
      // Kind 50 has no right soft-key image.
      if (currentItem.kind != 50)
        buttonIcon = Resources.secondaryBackground;
    }

    if (sideImage != null)
    {
      g.drawImage(sideImage, 0, BaseCanvas.screenHeight,
                      Graphics.BOTTOM | Graphics.LEFT);
    }

    if (buttonIcon != null)
    {
      g.drawImage(buttonIcon, BaseCanvas.screenWidth, BaseCanvas.screenHeight,
                      Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  // -----------------------------------------------------------------------
  //  Key handling
  // -----------------------------------------------------------------------

  /**
   * Key event dispatcher: delegates to the form first, then maps
   * right soft key -> exit, left soft key / fire -> run action, and
   * left/right -> cursor move.
   *
   * @param keyCode      The key code.
   * @param keyAction    The key code used for dispatching.
   * @return  True if the event was consumed.
   */
  public final boolean handleKey(int keyCode, int keyAction)
  {
    // The form gets the key first, so keys it consumes never reach the screen.
    if (decoration != null && decoration.handleKey(keyCode, keyAction))
      return true;
    switch (keyAction)
    {
      // These are the platform key codes this screen dispatches on: -7 right soft key, -6 left
      // soft key, -5 fire, -4 right, -3 left.
      case -7:
        exitScreen();
        return true;

      case -6:
      case -5:
        runAction();
        return true;

      case -4:
        moveSelection(1);
        return true;

      case -3:
        moveSelection(-1);
        return true;

      default:
        return false;
    }
  }

  /**
   * Moves the selection cursor and scroll offset. Near the edge of the
   * visible window the window scrolls instead of the cursor moving.
   * Calls refresh() after any change.
   *
   * @param direction  1 moves right, -1 moves left.
   */
  private void moveSelection(int direction)
  {
    int size = items.size();
    switch (direction)
    {
      case -1:
        if (selectedIndex > 0)
        {
          // Moving left from slot 1 scrolls the window while earlier items are hidden, so the
          // cursor does not reach slot 0 until scrollOffset is 0.
          if (selectedIndex == 1 && scrollOffset > 0)
          {
            scrollOffset--;
          }
          else
          {
            selectedIndex--;
          }
          break;
        }
        return;

      case 1:
        // Nothing happens at the last item, and refresh is skipped.
        if (selectedIndex + scrollOffset < size - 1)
        {
          // A cursor on the last slot is first pulled back one slot while the window scrolls.
          if (selectedIndex == visibleSlots - 1
                  && size > visibleSlots + scrollOffset)
          {
            scrollOffset++;
            selectedIndex--;
          }
          // While items remain past the window, a cursor on slot visibleSlots - 2 stays there and
          // the window scrolls. Example: 3 slots, 5 items, cursor on slot 1: right moves
          // scrollOffset 0 -> 1 -> 2, and the cursor then steps to slot 2.
          if (selectedIndex == visibleSlots - 2
                  && size > visibleSlots + scrollOffset)
          {
            scrollOffset++;
          }
          else
          {
            selectedIndex++;
          }
          break;
        }
        return;

      default:
        return;
    }
    refresh();
  }

  /**
   * Updates the screen from its state: picks currentItem from the
   * override panel, dialog, item stack, or list (in that order),
   * switches to the pending list or closes when the list is empty,
   * and updates the form and the title label.
   */
  private void refresh()
  {
    // Any state change ends text editing.
    MultiTapField.editing = false;
    if (state == STATE_CLOSED)
    {
      active = false;
      hovered = false;
      canvas.showScreen(0);
      return;
    }
    canvas.stopLoading();
    active = true;
    hovered = true;
    // Priority order: the override panel, then the dialog, then the top of the item stack, then
    // the list. A higher entry hides the lower ones until it is cleared.
    if (overridePanel != null)
    {
      currentItem = overridePanel;
      state = STATE_OVERRIDE;
    }
    else if (dialogItem != null)
    {
      currentItem = dialogItem;
      state = STATE_DIALOG;
    }
    else if (!itemStack.isEmpty())
    {
      currentItem = (InfoPanel)itemStack.peek();
      state = STATE_ITEM;
    }
    else
    {
      // An empty list switches to the pending vector once; if that is empty too, the second pass
      // closes the screen. The recursion ends because STATE_PENDING is set before it.
      if (items.size() == 0)
      {
        if (state == STATE_PENDING)
        {
          state = STATE_CLOSED;
        }
        else
        {
          // This aliases pendingItems rather than copying it.
          items = pendingItems;
          scrollOffset = 0;
          selectedIndex = 0;
          state = STATE_PENDING;
        }
        refresh();
        return;
      }
      int idx = selectedIndex + scrollOffset;
      // If the index is out of range, currentItem keeps its previous value.
      if (idx >= 0 && idx < items.size())
      {
        currentItem = (InfoPanel)items.elementAt(selectedIndex + scrollOffset);
      }
      state = STATE_LIST;
    }
    // This needs a non-null currentItem; every path that reaches here has set one.
    decoration = currentItem.form;
    titleLabel.setText(currentItem.title);
  }

  /**
   * Checks whether the timeout flag in MultiTapField is set,
   * consuming it if so.
   *
   * @return  True if the timeout was consumed.
   */
  public static boolean consumeTimeout()
  {
    // This is a one-shot read: the flag is cleared so that each timeout is reported once.
    if (!MultiTapField.timedOut)
      return false;
    MultiTapField.timedOut = false;
    return true;
  }

  /**
   * Returns true – this widget is always focusable.
   *
   * @return  True.
   */
  public final boolean isFocusable()
  {
    return true;
  }

  // -----------------------------------------------------------------------
  //  List builders
  // -----------------------------------------------------------------------

  /**
   * Shows the three panels created by InfoPanel.createTechnologyInfo(1..3).
   */
  public final void setSetupItems()
  {
    Vector v = new Vector();
    v.addElement(InfoPanel.createTechnologyInfo(1));
    v.addElement(InfoPanel.createTechnologyInfo(2));
    v.addElement(InfoPanel.createTechnologyInfo(3));
    setItems(v);
  }

  /**
   * Shows the two message lists and an empty mail compose panel.
   */
  public final void setLoginItems()
  {
    Vector v = new Vector();
    v.addElement(InfoPanel.createMessageList(true));
    v.addElement(InfoPanel.createMessageList(false));
    v.addElement(InfoPanel.createMailCompose(false, "", ""));
    setItems(v);
  }

  /**
   * Shows the chat channels: the common room, the player's faction
   * (chaos or order), and the clan room if the player is in a clan.
   */
  public final void setCommunityItems()
  {
    Vector v = new Vector();
    v.addElement(InfoPanel.createDescription(0, "\u041e\u0411\u0429\u0410\u042f \u041a\u041e\u041c\u041d\u0410\u0422\u0410",
            "\u041e\u0431\u0449\u0435\u043d\u0438\u0435 \u0432\u0441\u0435\u0445 \u041b\u043e\u0440\u0434\u043e\u0432."));
    if (GameMap.altSpriteFlag)
    {
      v.addElement(InfoPanel.createDescription(-1, "\u0425\u0410\u041e\u0421",
              "\u041e\u0431\u0449\u0435\u043d\u0438\u0435 \u041b\u043e\u0440\u0434\u043e\u0432 \u0425\u0430\u043e\u0441\u0430."));
    }
    else
    {
      v.addElement(InfoPanel.createDescription(1, "\u041f\u041e\u0420\u042f\u0414\u041e\u041a",
              "\u041e\u0431\u0449\u0435\u043d\u0438\u0435 \u041b\u043e\u0440\u0434\u043e\u0432 \u041f\u043e\u0440\u044f\u0434\u043a\u0430."));
    }
    if (GameMap.player.spareLevel > 0)
    {
      v.addElement(InfoPanel.createDescription(100, "\u041a\u041b\u0410\u041d",
              "\u041e\u0431\u0449\u0435\u043d\u0438\u0435 \u041b\u043e\u0440\u0434\u043e\u0432 \u043a\u043b\u0430\u043d\u0430 " + GameMap.player.parentName));
    }
    setItems(v);
  }

  /**
   * Sends the army choice to the server. A positive option first sends
   * the paid SMS; if that fails the option falls back to 0.
   *
   * @param armyOption  The chosen option.
   */
  private void sendArmyChoice(int armyOption)
  {
    // Only a positive option needs the SMS. If sending fails, the server is told option 0 instead.
    if (armyOption > 0)
    {
      String cmd = "LORDY ARMY " + GameMap.player.tileIndex;
      if (!AppUtils.sendSms("$99", cmd))
      {
        armyOption = 0;
      }
    }
    // This clears the dialog and deactivates the widget directly, without refresh, so no other
    // panel is picked up afterwards.
    dialogItem = null;
    active = false;
    hovered = false;
    Packet packet = Packet.create((short)7);
    packet.addInt(armyOption);
    canvas.sendMessage(packet);
  }

}
