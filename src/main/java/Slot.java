/*
 * Models one battle unit standing in a lane. It holds the unit's stats as numbers and as text to
 * draw, a 32 px sprite, an optional weapon effect, and an integer state machine. setState enters a
 * state and resets the tick count, and update advances one tick on every second frame, moving from
 * state to state. In an attack, state 2 walks types 1 and 2 next to the opponent, and state 3
 * plays a sequence built by buildFrames that also drives the opponent's sprite and the hit effects
 * shared through BattleScreen. State 4 walks back, and the unit ends idle in state 10. Lanes below
 * 3 are the left side, which changes sprite sheets, label positions and movement direction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import ui.widgets.Widget;

public final class Slot
{

    // Sprite frame sequences
    private static final int[] walkFrames   = { 0, 3, 4 };
    /**
     * setState uses attackFrames while walking (states 2 and 4) and walkFrames for dying (state 6)
     * and dead (state 9).
     */
    private static final int[] attackFrames = { 0, 5, 6 };
    /**
     * Set when the sprite is created, on entering state 10, and on the opponent's sprite after an
     * attack ends.
     */
    private static final int[] idleFrames   = { 0 };

    /**
     * Lanes 0 to 2 are the left side; buildFrames also uses the gap between lanes to pick
     * animation rows.
     */
    public int lane;
    public int unitType;
    public int maxHealth;
    public int health;
    public String healthText;
    public String strengthText;
    public String speedText;
    /**
     * 0 means no weapon; weapon 1's effect is never painted in state 1, and update ends that state
     * at once.
     */
    public int weaponType = 0;
    public boolean flipped = false;
    /**
     * Counts how many slots have this one as their opponent; setOpponent keeps the count and
     * endTurn resets it to 0.
     */
    public int linkCount = 0;
    // Attack frame sequences for this sprite and for the opponent's sprite.
    private int[] frameSequence = null;
    private int[] frameOffsets = null;
    /**
     * The number of attack repeats that buildFrames lays out; it stays 3 until setStats overwrites
     * it.
     */
    private int segmentCount = 3;
    public Slot opponent = null;
    private Sprite effectSprite = null;
    private Sprite sprite;
    /**
     * 0 means empty, and then paint and setRaised do nothing; the other values are described at
     * setState.
     */
    public int state;

    // posX/posY: current top-left; moveStartX/Y: position to walk back to; homeY: resting Y after setRaised(false).
    public int posX;
    public int posY;
    private int homeY;

    private int moveStartX;
    private int moveStartY;
    /**
     * Destination Y for the bob in state 8, fixed relative to posY when that state is entered.
     */
    private int targetY = 0;
    /**
     * Vertical offset of the health-delta label in state 5, grown by GameConfig.moveStep on each
     * tick.
     */
    private int slideOffset;
    /**
     * Ticks since the last setState; update adds one at the end of every tick, and this indexes
     * frameSequence in state 3.
     */
    private int frameIndex = 0;
    private boolean leftSide;
    private boolean moving = false;

    // Health delta shown during state 5
    private String deltaText = "";

    /**
     * The slot starts empty (state 0) with no sprite; the start position is also the first point
     * that state 4 walks back to.
     */
    public Slot( int lane, int startX, int homeY )
    {
        state = 0;
        this.lane = lane;
        leftSide = lane < 3;
        moveStartX = startX;
        posX = startX;
        this.homeY = homeY;
        moveStartY = homeY;
        posY = homeY;
    }


    /**
     * Stats are stored as numbers for logic and as strings for drawing; the sprite is built at the
     * current position using the idle frames.
     */
    public final void setStats( int type, int maxHp, int strength, int speed, int curHp, int segments )
    {
        unitType = type;
        maxHealth = maxHp;
        health = curHp;
        healthText   = Integer.toString(curHp);
        strengthText = Integer.toString(strength);
        speedText    = Integer.toString(speed);
        segmentCount = segments;

        if( unitType > 0 && unitType <= 6 )
        {
            // Other types get no sprite, yet endTurn puts any non-zero type into state 7 or 9, where
            // paint and setRaised use the sprite; so only 0 (empty) and 1..6 are valid types.
            sprite = new Sprite( unitImage( unitType, leftSide ), 32, 32 );
            sprite.setPosition( posX, posY );
            sprite.setFrameSequence( idleFrames );
        }
    }


    /**
     * Passing null lowers the current opponent's count, so null is only valid while an opponent is
     * set.
     */
    public final void setOpponent( Slot target )
    {
        if( target == null )
        {
            opponent.linkCount--;
        }
        else
        {
            target.linkCount++;
        }

        opponent = target;
    }


    /**
     * Weapon 1 uses 32 px effect frames placed on the unit; the others use 64 px frames shifted by
     * 16, which centres them on the 32 px unit because (64 - 32) / 2 = 16.
     */
    public final void setWeapon( int weapon )
    {
        weaponType = weapon;
        int effectImage = 0;
        Image weaponImg = null;

        switch( weapon )
        {
            case 1: effectImage = 32; weaponImg = Resources.weaponImage1; break;
            case 2: effectImage = 64; weaponImg = Resources.weaponImage2; break;
            case 3: effectImage = 64; weaponImg = Resources.weaponImage3; break;
            case 4: effectImage = 64; weaponImg = Resources.weaponImage4; break;
            default: break;
        }

        if( weaponImg != null )
        {
            effectSprite = new Sprite( weaponImg, effectImage, effectImage );

            if( weapon == 1 )
            {
                effectSprite.setPosition( posX, posY );
            }
            else
            {
                effectSprite.setPosition( posX - 16, posY - 16 );
            }
        }
        else
        {
            effectSprite = null;
        }
    }


    /**
     * Empty slots ignore the call. deltaText is the signed change, so going from 20 to 14 shows
     * "-6".
     */
    public final void setHealth( int newHealth )
    {
        if( state == 0 )
        {
            return;
        }

        deltaText = Integer.toString( newHealth - health );
        health = newHealth;
        healthText = Integer.toString( health );
    }


    // Resets the unit for a new turn: empty slots go to state 0,
    // living units to state 7 and dead ones to state 9.
    public final void endTurn()
    {
        // Empty slots return before the opponent and flags are cleared.
        if( unitType == 0 )
        {
            setState( 0 );
            return;
        }

        int next = health > 0 ? 7 : 9;

        setState( next );
        opponent = null;
        linkCount = 0;
        flipped = false;
    }


    // Shifts the sprite down by one cell (left lanes only) or back to its home row
    public final void setRaised( boolean raised )
    {
        // Raising moves only left-lane units, by 32 px on each call, so repeated calls add up;
        // lowering always returns to homeY. Empty slots are skipped.
        if( state > 0 )
        {
            if( raised )
            {
                if( lane < 3 )
                {
                    posY += 32;
                    sprite.setPosition( posX, posY );
                }
            }
            else
            {
                posY = homeY;
                sprite.setPosition( posX, posY );
            }
        }
    }


    // True while state is 7 or 10.
    public final boolean isAttacking()
    {
        return state == 7 || state == 10;
    }

    // Renders the unit based on its current state.
    // State 1   : weapon effect
    // State 5   : health-delta label
    // State 7–8 : health bar + weapon icon
    public final void paint( Graphics g )
    {
        // Any state above 0 needs a sprite, because it is drawn without a null check.
        if( state <= 0 )
        {
            return;
        }

        // The sprite is drawn first so the overlays in the switch appear on top of it.
        sprite.paint( g );

        switch( state )
        {
            case 1:
                // Draw equipped weapon effect if any
                if( effectSprite != null && weaponType != 1 )
                {
                    effectSprite.paint( g );
                    return;
                }
                break;

            case 5:
                // Health delta slides away from the unit
                g.setColor( 0xF26522 );
                // Anchor 0x14 is TOP|LEFT. Left-side labels start 10 px below the top and move
                // with slideOffset; right-side labels start 32 px down and move the opposite way.
                g.drawString(
                    deltaText,
                    posX + 14,
                    posY + ( leftSide ? slideOffset + 10 : -slideOffset + 32 ),
                    0x14
                );
                break;

            case 7:
            case 8:
                // Health bar and weapon icon
                Widget.drawProgressBar( g, posX + 5, posY + ( leftSide ? -5 : 36 ), 22, 3, 0, maxHealth, health );

                if( weaponType != 0 )
                {
                    // Draws an 11x11 weapon icon at the lower-left of the unit; the frame offset
                    // comes from Resources.getFrameIndex.
                    g.drawRegion( Resources.smallIcons, Resources.getFrameIndex( weaponType, false ), 0, 11, 11, 0, posX, posY + 21, 0x14 );
                }
                break;

            default:

                break;
        }
    }


    // Draws icon number iconSlot from the icon strip at the unit's lower-right corner
    public final void paintIcon( Graphics g, int iconSlot )
    {
        // Icons are 11 px cells placed side by side, so iconSlot 2 starts at x 22 in the sheet.
        g.drawRegion( Resources.pipSheet, iconSlot * 11, 0, 11, 11, 0, posX + 21, posY + 21, 0x14 );
    }


    // Sets a new state and resets the animation tick.
    // State 4 is entered from state 3 when the attack animation ends.
    public final void setState( int next )
    {
        // Resetting frameIndex makes the end checks in update count from the start of the new
        // state.
        state = next;
        frameIndex = 0;

        switch( next )
        {
            case 0:

                break;

            case 1:

                break;

            case 2:
                // Walk to the opponent's attack position (unit types 1 and 2 only)
                if( unitType == 2 || unitType == 1 )
                {
                    // Records the point that state 4 walks back to.
                    sprite.setFrameSequence( attackFrames );
                    moveStartX = posX;
                    moveStartY = posY;
                }
                break;

            case 3:
                // Attack animation
                buildFrames();

                // Pick the hit effect shown on the opponent
                if( opponent.opponent == null )
                {
                    BattleScreen.effectSprite = Resources.effectSpriteA;
                    BattleScreen.effectSprite.setPosition( opponent.sprite.getX(), opponent.sprite.getY() );
                    BattleScreen.effectFrame = 1;
                }
                else
                {
                    if( opponent.weaponType != 1 )
                    {
                        if( opponent.unitType == 5 )
                        {
                            BattleScreen.effectSprite = Resources.effectSpriteB;
                            BattleScreen.effectFrame = 3;
                        }
                        else
                        {
                            BattleScreen.effectSprite = Resources.effectSpriteC;
                            BattleScreen.effectFrame = 2;
                        }
                        // Position the hit-spark at the opponent's sprite
                        BattleScreen.effectSprite.setPosition( opponent.sprite.getX(), opponent.sprite.getY() );
                        // Start from the beginning
                        BattleScreen.effectSprite.setFrame( 0 );
                    }
                    else
                    {
                        // A weapon-1 opponent gets a fresh 32x32 effect sprite made from the
                        // weapon image on every attack, and sound 8 plays.
                        BattleScreen.effectSprite = new Sprite( Resources.weaponImage1, 0x20, 0x20 );
                        BattleScreen.effectFrame = 1;
                        Resources.playSound( 8 );
                        BattleScreen.effectSprite.setPosition( opponent.sprite.getX(), opponent.sprite.getY() );
                        // Start from the beginning
                        BattleScreen.effectSprite.setFrame( 0 );
                    }
                }
                break;

            case 4:
                // Walking back
                if( unitType == 1 || unitType == 2 )
                {
                    // Snaps the sprite to the recorded position, since moveToward moved both
                    // together.
                    sprite.setFrameSequence( attackFrames );
                    sprite.setPosition( posX, posY );
                }
                break;

            case 5:
                // Health-delta label starts at no offset
                slideOffset = 0;
                break;

            case 6:
                // Dying animation
                sprite.setFrameSequence( walkFrames );
                break;

            case 7:
                // Ready

                break;

            case 8:
                // Bob up or down by 10 pixels depending on side and current direction
                if( ( leftSide && flipped ) || ( !leftSide && !flipped ) )
                {
                    // Direction depends on the side and on flipped. update toggles flipped after
                    // each bob, so the unit goes 10 px one way, then 10 px back.
                    targetY = posY + 10;
                }
                else
                {
                    targetY = posY - 10;
                }
                break;

            case 9:
                // Dead: hold the last frame of walkFrames
                if( walkFrames != null && walkFrames.length == 3 )
                {
                    sprite.setFrameSequence( walkFrames );
                    sprite.setFrame( 2 );
                }
                break;

            case 10:
                // Back to idle
                sprite.setFrameSequence( idleFrames );
                break;
        }
    }


    // Advances the animation and movement by one tick (every second frame).
    // Returns false when a state has just finished, and always in state 8.
    public final boolean update()
    {
        // Odd frames and slots without a sprite return true without ticking, so frameIndex
        // advances only on even frames.
        if( MainCanvas.frameCounter % 2 != 0 || sprite == null )
        {
            return true;
        }

        boolean busy = true;

        switch( state )
        {
            case 1:
                // Play the weapon effect, then go idle
                if( frameIndex >= effectSprite.getFrameSequenceLength() - 1 || weaponType == 1 )
                {
                    setState( 10 );
                    busy = false;
                    effectSprite = null;
                }
                else
                {
                    effectSprite.nextFrame();
                }
                break;

            case 2:
                // Walk to the opponent
                if( unitType == 2 || unitType == 1 )
                {
                    // Stops one 32 px cell above a left-side opponent or one cell below a
                    // right-side one.
                    if( moveToward( opponent.posX, opponent.posY + ( opponent.leftSide ? -32 : 32 ) ) )
                    {
                        sprite.nextFrame();
                    }
                    else
                    {
                        // Arrived at attack position;
                        setState( 3 );
                    }
                }
                else
                {
                    // Other unit types attack in place
                    setState( 3 );
                }
                break;

            case 3:
                // Attack animation; when it ends the opponent goes back to idle
                if( frameIndex >= sprite.getFrameSequenceLength() )
                {
                    setState( 4 );
                    opponent.sprite.setFrameSequence( idleFrames );
                    BattleScreen.effectFrame = 0;
                    BattleScreen.effectActive = false;
                }
                else
                {
                    sprite.nextFrame();
                    opponent.sprite.nextFrame();

                    // Splash graphic
                    if( unitType == 5 && Resources.impactSprite != null )
                    {
                        // These frame values start the splash; triggerEvent plays sound 4 on the
                        // same values when sound is on.
                        if( frameSequence[frameIndex] == 7 || frameSequence[frameIndex] == 10 || frameSequence[frameIndex] == 12
                            || frameSequence[frameIndex] == 15 || frameSequence[frameIndex] == 18 )
                        {
                            BattleScreen.overlayShown = true;
                            BattleScreen.pendingCount = 0;
                            Resources.impactSprite.setPosition( opponent.posX, opponent.posY );
                            Resources.playSound( 6 );
                        }
                    }

                    triggerEvent();

                    // Advance the splash animation
                    if( BattleScreen.overlayShown && BattleScreen.pendingCount < Resources.impactSprite.getFrameSequenceLength() )
                    {
                        Resources.impactSprite.nextFrame();
                        BattleScreen.pendingCount++;
                    }
                    else
                    {
                        BattleScreen.overlayShown = false;
                    }

                    // Advance hit-spark animation only during impact frames
                    if( isStrikeFrame( frameIndex ) )
                    {
                        BattleScreen.effectSprite.nextFrame();

                        // With effectFrame 1, the shared effect A sprite is advanced as well.
                        if( BattleScreen.effectFrame == 1 )
                        {
                            Resources.effectSpriteA.nextFrame();
                        }

                        BattleScreen.effectActive = true;
                    }
                    else
                    {
                        BattleScreen.effectActive = false;
                    }
                }
                break;

            case 4:
                // Walk back to origin after attacking
                if( unitType != 1 && unitType != 2 )
                {
                    // Other unit types did not move
                    setState( 10 );
                    busy = false;
                }
                else if( moveToward( moveStartX, moveStartY ) )
                {
                    sprite.nextFrame();
                }
                else
                {
                    // Arrived back at origin
                    sprite = new Sprite( unitImage( unitType, leftSide ), 32, 32 );
                    sprite.setPosition( posX, posY );
                    busy = false;
                    setState( 10 );
                }
                break;

            case 5:
                // Health-delta label sliding away
                if( Math.abs( slideOffset ) >= 32 )
                {
                    busy = false;
                    setState( 10 );
                }
                else
                {
                    // The sign of GameConfig.moveStep sets the direction. The label stops once it is
                    // 32 px away either way.
                    slideOffset += GameConfig.moveStep;
                }
                break;

            case 6:
                // Dying animation
                if( frameIndex >= sprite.getFrameSequenceLength() - 1 )
                {
                    // Settled into the dead state 9
                    setState( 9 );
                    busy = false;
                }
                else
                {
                    sprite.nextFrame();
                }
                break;

            case 8:
                // Bob animation; units on the left lanes also drive their opponent
                if( lane < 3 && opponent != null )
                {
                    opponent.update();
                }

                if( !moveToward( posX, targetY ) )
                {
                    // Movement complete
                    flipped = !flipped;
                    setState( 7 );
                }
                // State 8 reports false on every tick, even in the middle of a bob.
                busy = false;
                break;

            default:
                break;
        }

        // When update itself calls setState, this line runs after the reset, so the new state's
        // first tick sees frameIndex 1 rather than 0.
        frameIndex++;
        return busy;
    }

    // Moves one step toward (targetX, targetY); returns false once there.
    private boolean moveToward( int targetX, int targetY )
    {
        if( !moving )
        {
            // Just entered move state;
            moving = true;
        }

        // Arrived.
        if( Math.abs( posX - targetX ) < 3 && Math.abs( posY - targetY ) < 3 )
        {
            moving = false;
            return false;
        }

        int dx;
        int dy;

        // Vertical step of fixed size; horizontal step follows the slope
        if( posX == targetX )
        {
            dx = 0;
            dy = BattleScreen.walkStep * AppUtils.sign( targetY - posY );
        }
        else if( Math.abs( posY - targetY ) < 3 )
        {
            // Row reached: the rest of the way is a horizontal step of the same size
            dx = BattleScreen.walkStep * AppUtils.sign( targetX - posX );
            dy = 0;
        }
        else
        {
            // The slope is fixed-point, scaled by 100000. From (0,0) toward (60,30) with walkStep
            // 5: arc = -30*100000 / -60 = 50000, dy = 5, dx = 500000 / 50000 = 10.
            int arc = ( posY - targetY ) * 100000 / ( posX - targetX );
            dy = BattleScreen.walkStep * AppUtils.sign( targetY - posY );
            dx = ( dy * 100000 ) / arc;
        }

        posX += dx;
        posY += dy;
        sprite.setPosition( posX, posY );

        return true;
    }


    // Sprite sheet for a unit type (1-6, 6 shares 5's sheet); the flag picks the left-side variant
    private static Image unitImage( int type, boolean leftSide )
    {
        // Types 5 and 6 share a sheet; any other type returns null.
        if( leftSide )
        {
            switch( type )
            {
                case 1: return Resources.raisedUnitImage1;
                case 2: return Resources.raisedUnitImage2;
                case 3: return Resources.raisedUnitImage3;
                case 4: return Resources.raisedUnitImage4;
                case 5:
                case 6: return Resources.raisedUnitImage5;
                default: break;
            }
        }
        else
        {
            switch( type )
            {
                case 1: return Resources.unitImage1;
                case 2: return Resources.unitImage2;
                case 3: return Resources.unitImage3;
                case 4: return Resources.unitImage4;
                case 5:
                case 6: return Resources.unitImage5;
                default: break;
            }
        }

        return null;
    }


    // Builds the attack frame sequence for this sprite (frameSequence) and the matching
    // sequence for the opponent's sprite (frameOffsets), then applies both.
    private void buildFrames()
    {
        int opType;
        int row;
        int col;

        // 1 = opponent has no target, 3 = opponent of unit type 5, otherwise 2
        opType = opponent.opponent == null ? 1 : ( opponent.unitType == 5 ? 3 : 2 );

        switch( unitType )
        {
            case 1:
                // 2 idle ticks, attack sequence x segmentCount, then 4 idle ticks
                frameSequence = new int[8 + Resources.sequenceA.length * segmentCount];
                frameOffsets  = new int[8 + Resources.sequenceA.length * segmentCount];

                // 2 idle ticks
                for( row = 0, col = 0; row < 2; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }

                for( row = 0; row < segmentCount; row++ )
                {
                    for( int idx = 0; idx < Resources.sequenceA.length; idx++ )
                    {
                        frameSequence[col] = Resources.sequenceA[idx];
                        // The opponent shows reaction frames 1 and 2 on indices 6 and 7 of each
                        // repeat, and 0 when opType is 1.
                        frameOffsets[col] = opType != 1 && idx > 5 && idx < 8 ? idx - 5 : 0;
                        col++;
                    }
                }

                // 4 idle ticks
                for( row = 0; row < 4; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }

                break;

            case 2:
                // 2 idle ticks, 7-tick attack sequence x segmentCount, then 4 idle ticks
                frameSequence = new int[6 + 7 * segmentCount];
                frameOffsets  = new int[6 + 7 * segmentCount];

                for( row = 0, col = 0; row < 2; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }

                for( row = 0; row < segmentCount; row++ )
                {
                    for( int idx = 0; idx < Resources.sequenceB.length; idx++ )
                    {
                        frameSequence[col] = Resources.sequenceB[idx];
                        // Same pattern as type 1, with indices 5 and 6 giving opponent frames 1
                        // and 2.
                        frameOffsets[col] = opType != 1 && idx > 4 && idx < 7 ? idx - 4 : 0;
                        col++;
                    }
                }

                for( row = 0; row < 4; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }

                break;

            case 3:
                // Same structure as type 1
                frameSequence = new int[8 + Resources.sequenceC.length * segmentCount];
                frameOffsets  = new int[8 + Resources.sequenceC.length * segmentCount];

                for( row = 0, col = 0; row < 2; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }

                for( row = 0; row < segmentCount; row++ )
                {
                    for( int idx = 0; idx < Resources.sequenceC.length; idx++ )
                    {
                        frameSequence[col] = Resources.sequenceC[idx];
                        // Indices 3 and 4 give opponent frames 1 and 2.
                        frameOffsets[col] = opType != 1 && idx > 2 && idx < 5 ? idx - 2 : 0;
                        col++;
                    }
                }

                for( row = 0; row < 4; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }
                break;

            case 4:
                // Same structure; opponent frames alternate 1,2
                frameSequence = new int[6 + Resources.sequenceD.length * segmentCount];
                frameOffsets  = new int[6 + Resources.sequenceD.length * segmentCount];

                for( row = 0, col = 0; row < 2; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }

                for( row = 0; row < segmentCount; row++ )
                {
                    for( int idx = 0; idx < Resources.sequenceD.length; idx++ )
                    {
                        frameSequence[col] = Resources.sequenceD[idx];
                        // Indices 7 to 13 give 1, 2, 1, 2, 1, 2, 1.
                        frameOffsets[col] = opType != 1 && idx > 6 && idx < 14 ? ( idx + 1 ) % 2 + 1 : 0;
                        col++;
                    }
                }

                for( row = 0; row < 4; row++ )
                {
                    frameSequence[col] = 0;
                    frameOffsets[col] = 0;
                    col++;
                }

                break;

            case 5:
            case 6:
                // Leap: 3 ticks toward the opponent's lane, 8 attack ticks,
                // an optional 18-tick continuation, then 3 ticks back
                int segCount = segmentCount > 1 ? 1 : segmentCount;

                frameSequence = new int[ 6 + 8 * segCount + ( segmentCount > 1 ? segmentCount - 1 : 0 ) * 18 ];
                frameOffsets  = new int[ 6 + 8 * segCount + ( segmentCount > 1 ? segmentCount - 1 : 0 ) * 18 ];

                // Lane distance to the opponent
                row = lane < 3 ? Math.abs( opponent.lane - lane ) : 6 - Math.abs( opponent.lane - lane );

                int shifted = 0;
                // col starts at 3 and steps one per tick toward row; for row 1 the indices go 6,
                // 3, 0.
                col = 3;

                for( int col1 = 0; col1 < 3; col1++ )
                {
                    frameSequence[shifted] = Resources.tileFrames[ ( col - 1 ) * 3 ];
                    frameOffsets[shifted] = 0;
                    shifted++;
                    col += AppUtils.sign( row - col );
                }

                // Attack ticks; every third tick uses the next frame of the row
                for( int col1 = 0; col1 < 8; col1++ )
                {
                    if( ( col1 + 1 ) % 3 != 0 )
                    {
                        frameSequence[shifted] = Resources.tileFrames[ ( row - 1 ) * 3 ];
                    }
                    else
                    {
                        frameSequence[shifted] = Resources.tileFrames[ ( row - 1 ) * 3 + 1 ];
                    }

                    // Over col1 from 0 to 7, the opponent gets 0, 0, 0, 1, 2, 0, 1, 2.
                    frameOffsets[shifted] = col1 > 2 && col1 % 3 != 2 ? col1 % 3 + 1 : 0;
                    shifted++;
                }

                // From here row is zero-based, so row * 3 picks the same row that (row - 1) * 3
                // did.
                row--;

                if( segmentCount > 1 )
                {
                    for( int step = 0; step < 3; step++ )
                    {
                        frameSequence[shifted] = step == 2 ? Resources.tileFrames[ row * 3 + 2 ] : Resources.tileFrames[ row * 3 ];
                        shifted++;
                    }
                    for( int step = 0; step < 15; step++ )
                    {
                        frameSequence[shifted] = Resources.tileFrames[ row * 3 ];
                        frameOffsets[shifted] = 0;
                        shifted++;
                    }
                }

                // The return walks col from row toward 2; for row 0 the indices go 0, 3, 6.
                col = row;

                // Return ticks
                for( int col1 = 0; col1 < 3; col1++ )
                {
                    frameSequence[shifted] = Resources.tileFrames[ col * 3 ];
                    frameOffsets[shifted] = 0;
                    shifted++;
                    col += AppUtils.sign( 2 - col );
                }

                break;

            default:
                break;
        }

        // Apply the built sequences to this sprite and the opponent's sprite
        sprite.setFrameSequence( frameSequence );

        // The opponent's sprite plays frameOffsets tick by tick beside the attacker, and update
        // advances both in state 3.
        opponent.sprite.setFrameSequence( frameOffsets );
    }


    // True on the ticks where the hit effect advances.
    private boolean isStrikeFrame( int frameIndex )
    {
        // Before any attack has been built there is no strike frame.
        if( frameSequence == null )
        {
            return false;
        }

        if( BattleScreen.effectFrame == 1 )
        {
            // Effect A advances on every tick except the first three and the last two.
            return frameIndex > 2 && frameIndex < frameSequence.length - 2;
        }


        switch( unitType )
        {
            case 1:
                // Type 1 strikes from tick 9 until three ticks before the end.
                if( frameIndex >= 9 && frameIndex < frameSequence.length - 3 )
                {
                    return true;
                }
                break;

            case 2:
            case 4:
                // Types 2 and 4 strike on frames with value 7 or more, outside the last three
                // ticks.
                if( frameSequence[frameIndex] >= 7 && frameIndex < frameSequence.length - 3 )
                {
                    return true;
                }
                break;

            case 3:
            case 5:
            case 6:

                if( frameIndex > 6 && frameIndex < frameSequence.length - 3 )
                {
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }


    // Attack sound on impact frames.
    private void triggerEvent()
    {

        // Only these attack sounds depend on the flag; the splash sound in update plays
        // regardless.
        if( !Resources.soundEnabled )
        {
            return;
        }

        switch( unitType )
        {
            case 1:
                // frameIndex > 0 guards the read of the previous entry, so the sound plays only on
                // the tick where frame 9 follows frame 7.
                if( frameIndex > 0
                    && frameSequence[frameIndex] == 9 && frameSequence[frameIndex - 1] == 7 )
                {
                    Resources.playSound( 5 );
                    return;
                }
                break;
            case 2:
                if( frameIndex > 0
                    && frameSequence[frameIndex] == 8 && frameSequence[frameIndex - 1] == 7 )
                {
                    Resources.playSound( 5 );
                    return;
                }
                break;
            case 3:
                // Type 3 plays on every tick showing frame 6, without checking the previous frame.
                if( frameIndex > 0
                    && frameSequence[frameIndex] == 6 )
                {
                    Resources.playSound( 1 );
                }
                break;
            case 4:
                if( frameIndex > 0
                    && frameSequence[frameIndex] == 7 && frameSequence[frameIndex - 1] == 6 )
                {
                    Resources.playSound( 2 );
                    return;
                }
                break;
            case 5:
            case 6:
                // Tick 5 plays sound 3 and then still checks the frame values on the same tick.
                if( frameIndex == 5 )
                {
                    Resources.playSound( 3 );
                }

                if( frameSequence[frameIndex] == 7 || frameSequence[frameIndex] == 10 || frameSequence[frameIndex] == 12
                    || frameSequence[frameIndex] == 15 || frameSequence[frameIndex] == 18 )
                {
                    Resources.playSound( 4 );
                    return;
                }

                break;

            default:
                break;
        }
    }
}
