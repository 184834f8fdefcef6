/*
 * Runs a single full-screen chat room view: a room title, a scrolling message history, a status
 * line and an inline input bar, with a system TextBox as a second way to type. Key presses go to
 * the input bar first, then to the history list, and only keys neither of them takes reach the
 * screen's own soft-key handling. Incoming lines enter through addMessage, which keeps the view
 * pinned to the bottom when the reader was already near it. Sending builds packet 103. Leaving the
 * room builds packet 102. After the TextBox closes, commandAction returns the display to the game
 * canvas and raises MultiTapField.timedOut, which takeRefreshFlag reads and clears once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import ui.widgets.BaseCanvas;
import ui.widgets.InputField;
import ui.widgets.LabelItem;
import ui.widgets.MultiTapField;
import ui.widgets.ScrollList;
import ui.widgets.Widget;
import ui.widgets.WrappedText;

public final class ProfileScreen extends Widget implements CommandListener
{
    /**
     * Shared by the single chat TextBox; commandAction tells the two commands apart by comparing
     * references with these fields.
     */
    private static Command cancelCommand = new Command( "Отмена", Command.CANCEL, 1 );
    private static Command sendCommand = new Command( "Отправить", Command.OK, 1 );

    // System text box for typing chat messages
    public TextBox chatBox;

    /**
     * Holds the inline text being typed; it is offered every key before the history list.
     */
    public InputField inputBar;

    /**
     * Created lazily by getInstance and reused for the whole run.
     */
    private static ProfileScreen instance;

    private MainCanvas game;

    // Chat history
    private WrappedText messageView;
    private LabelItem titleLabel;
    private LabelItem statusLabel;

    /**
     * Y position where the history area ends and the status line begins, measured from the top of
     * the screen.
     */
    int listHeight;


    /**
     * The constructor is private, so every instance comes from here; game is assigned only after
     * construction, so the constructor itself must not use it.
     */
    public static ProfileScreen getInstance()
    {
        if( instance == null )
        {
            instance = new ProfileScreen();
            instance.game = MainCanvas.getInstance();
        }
        return instance;
    }

    private ProfileScreen()
    {
        super( 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight );

        focusColor = 0xFFFFFF;

        titleLabel = new LabelItem( "" );
        titleLabel.setTheme( this );

        statusLabel = new LabelItem( "" );
        statusLabel.setTheme( this );
        statusLabel.dimColor = 0x999999;

        // Stretched to the full screen width right after creation.
        inputBar = new InputField(2, BaseCanvas.screenWidth * 90 / 100 );
        inputBar.setTheme( this );
        inputBar.setWidth( BaseCanvas.screenWidth );

        messageView = new WrappedText( "", width, 4 );
        messageView.setWidth( BaseCanvas.screenWidth );

        // The status label and input bar must exist before this line because their heights are
        // subtracted. Example: panel 200, input 20, status 15 gives 155; with a 15 px title the
        // list starts at 20, is 135 high and ends at 155.
        listHeight = MainCanvas.panelHeight - inputBar.getHeight() - statusLabel.getHeight() - 10;
        decoration = new ScrollList( left, titleLabel.getHeight() + 5, BaseCanvas.screenWidth, listHeight - titleLabel.getHeight() - 5 );
        decoration.setOwner( this );
        decoration.addItem( messageView );

        // The status line sits 5 px below the history area, and the input bar follows directly
        // under it.
        statusLabel.topY = listHeight + 5;

        // center horizontally
        statusLabel.leftX = ( BaseCanvas.screenWidth - BaseCanvas.screenWidth * 90 / 100 ) / 2;

        inputBar.topY = listHeight + 5 + statusLabel.getHeight();

        inputBar.focus();



        // Holds at most 256 characters; its Send and Cancel commands come back to commandAction.
        chatBox = new TextBox( "Написать в чат", "", 256, 2097152 );
        chatBox.addCommand( sendCommand );
        chatBox.addCommand( cancelCommand );
        chatBox.setCommandListener( this );

    }


    /**
     * Only the title is drawn in this layer; everything else is drawn in paintBackground.
     */
    public final void paintContent( Graphics g )
    {
        titleLabel.paint( g );
    }


    /**
     * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the mode arrows sit in the bottom-left
     * corner and the base image in the bottom-right corner.
     */
    public final void paintBackground( Graphics g )
    {
        statusLabel.paint( g );
        inputBar.paint( g );

        paintDecoration( g );

        Image arrowsImage = null;
        Image backImage = null;

        // Modes 1 to 3 pick an arrow image; any other mode leaves it null, and nothing is drawn on
        // the left.
        switch( MultiTapField.mode )
        {
            case 1:
                arrowsImage = Resources.modeImageOne;

                break;
            case 2:
                arrowsImage = Resources.modeImageTwo;

                break;
            case 3:
                arrowsImage = Resources.modeImageThree;

                break;
            default:

                break;
        }

        backImage = Resources.modeBase;

        if( arrowsImage != null )
        {
            g.drawImage( arrowsImage, 0, BaseCanvas.screenHeight, 36 );
        }

        if( backImage != null )
        {
            g.drawImage( backImage, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 40 );
        }
    }


    /**
     * Returns true when the input bar, the list or one of the two handled key codes used the key,
     * and false otherwise.
     */
    public final boolean handleKey( int keyChar, int keyCode )
    {
        if( inputBar.handleInput( keyChar, keyCode ) || decoration.handleKey( keyChar, keyCode ) )
        {
            return true;
        }

        switch( keyCode )
        {
            case -6:

                // The array holds 7 entries: one leading code, whatever writeCodes adds from index
                // 1, and four trailing codes. writeCodes may therefore add at most two. count ends
                // up as the number of entries filled.
                int[] menuData = new int[7];

                menuData[0] = 78;
                int count = AppUtils.writeCodes( menuData, 1 );
                menuData[count++] = 96;
                menuData[count++] = 79;
                menuData[count++] = 77;
                menuData[count++] = 50;

                game.popupMenu.showMenu( true, menuData, count );
                break;

            case -5:

                // An empty input line does not send anything; sendText opens the system TextBox
                // instead.
                sendText( inputBar.getText() );

                break;

            default:

                return false;
        }

        return true;
    }


    /**
     * Type 0 replaces the status line and leaves the history alone. Any other type adds a
     * "speaker: " prefix, then the text in the view's highlight colour, with the last argument
     * true only for the text.
     */
    public final void addMessage( int type, String speaker, String text )
    {
        if( type == 0 )
        {
            statusLabel.setText( text );
        }
        else
        {
            // Speaker color: cyan for type > 0, orange otherwise
            messageView.appendText( new StringBuffer().append(speaker).append(": ").toString(), type > 0 ? 0xFFFF : 0xff8000, false );
            messageView.appendText( text, messageView.highlightColor, true );
        }

        // Auto-scroll: if user was near the bottom, snap to new bottom after update
        int viewHeight = decoration.getHeight();
        // Measured before contentHeight changes, so it reflects the old content. Example: with
        // view 90, content 200 and scroll 85, 25 px remain, which is under 30, so the view snaps
        // to the new bottom. Content shorter than the view never snaps.
        boolean nearBottom = viewHeight < decoration.contentHeight && decoration.contentHeight - decoration.scrollOffset - viewHeight < viewHeight / 3;
        // Takes the height after the append, so a snapped view lands on the new last line.
        decoration.contentHeight = messageView.getHeight();

        if( nearBottom )
        {
            decoration.scrollOffset = decoration.contentHeight - viewHeight;
        }
    }


    /**
     * The text must not be null. When it has characters it is sent as packet 103 and the inline
     * bar is cleared. When it is empty, the shared TextBox is cleared and shown, and its result
     * comes back through commandAction.
     */
    public final void sendText( String text )
    {
        if( text.length() > 0 )
        {
            Packet pkt = Packet.create( (short) 103 );
            pkt.addString( text );

            game.network.send( pkt );

            inputBar.setText( "" );
        }
        else
        {
            game.profileScreen.chatBox.setString( "" );
            Display.getDisplay( game.midlet ).setCurrent( game.profileScreen.chatBox );
        }
    }


    public final boolean isFocusable()
    {
        return true;
    }


    /**
     * commandAction sets the flag each time the TextBox closes; this returns true once for each
     * time it was set.
     */
    public static boolean takeRefreshFlag()
    {
        if( MultiTapField.timedOut )
        {
            MultiTapField.timedOut = false;
            return true;
        }
        return false;
    }


    // Enters the room screen and shows the given name in the title.
    public final void enterRoom( String roomName )
    {
        game.inProfile = true;
        game.showScreen( 5 );
        titleLabel.setText( new StringBuffer().append( "КОМНАТА: " ).append( roomName ).toString() );
        titleLabel.setWidth( BaseCanvas.screenWidth );

        // A new room starts with empty history and the scroll reset to the top.
        messageView.clear();
        decoration.contentHeight = messageView.getHeight();
        decoration.scrollOffset = 0;
    }


    // Sends packet 102, leaves the room screen and clears the history.
    public final void leaveChat()
    {
        // The history height on the scroll list is left as it was; enterRoom recomputes it on the
        // next entry.
        game.network.send( Packet.create( (short) 102 ) );
        game.inProfile = false;
        game.showScreen( 3 );
        messageView.clear();
    }

    /**
     * Cancel copies the TextBox text back into the inline bar, so the typing is kept; Send hands
     * it to sendText. Either way the display returns to the game canvas and the refresh flag is
     * raised.
     */
    public final void commandAction( Command command, Displayable display )
    {
        if( command == cancelCommand )
        {
            inputBar.setText(chatBox.getString());
        }

        if( command == sendCommand )
        {
            game.profileScreen.sendText( chatBox.getString() );
        }


        MultiTapField.timedOut = true;
        Display.getDisplay( game.midlet ).setCurrent( game );

    }
}
