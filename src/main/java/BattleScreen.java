import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import ui.widgets.BaseCanvas;
import ui.widgets.LabelItem;
import ui.widgets.Widget;

/**
 * Battle screen with a two-row grid of six slots, a VS banner and the
 * selection, move and pick handling.
 */
public final class BattleScreen extends Widget {

    public static BattleScreen instance;

    public static int walkStep = 4;

    /** Whether the overlay layer is drawn. */
    public static boolean overlayShown = false;
    public static int pendingCount = 0;
    /** Effect animation active. */
    public static boolean effectActive = false;
    /** Current effect animation frame. */
    public static int effectFrame = 0;
    /** The effect sprite. Initialized externally. */
    public static Sprite effectSprite;
    /** Whether deal data waits to be applied on the next update. */
    public boolean dealPending = false;
    public boolean hidden = false;
    public boolean dirty = false;
    public boolean lockedOut = false;
    /** Queued deal data: [attach0, attach1, attach2, reserve type, reserve slot]. */
    public int[] pendingRolls = new int[5];

    // -- Internal state --
    /** Reference to the global session. */
    private MainCanvas session;
    /** The 6 slots (0-2 lower row, 3-5 upper row). */
    private Slot[] slots;
    /** Temp ref for move source. */
    private Slot savedSlot;
    /** Currently selected slot. */
    private Slot selectedSlot;
    /** Current game phase. */
    public int phase;

    /** Selected slot index. */
    private int selectedIndex = 0;
    /** Available slots in the upper row. */
    private int rightCount;
    /** Available slots in the lower row. */
    private int leftCount;
    /** Number of moves made. */
    private int pendingStacks;
    /** Lower-row slots not moved yet. */
    private int leftSpare;

    /** Whether rolls have arrived. */
    private boolean rollsSet = false;
    /** Whether the player has committed. */
    public boolean committed = false;
    /** Whether waiting for host roll result. */
    private boolean awaitingRoll = false;

    /** Selection mode: 0 menu, 1 move target, 2 pick target. */
    private int menuState = 0;
    /** Type chosen for the pick, 0 for none. */
    private int pickedType = 0;
    /** Type given to the secondary slot by the deal data. */
    private int reserveType = 0;
    /** Slot chosen for the pick. */
    private Slot primarySlot = null;
    /** Slot named by the deal data. */
    private Slot secondarySlot = null;

    /** VS indicator label. */
    private LabelItem versusPanel;

    private BattleScreen() {
        super(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        slots = new Slot[6];

        // Shrink the layout until it fits the screen
        int szL = 128, szT = 128;
        // Shrinks both sizes by 32 px until the 96 px and 110 px margins fit. For example, a 176
        // by 208 screen gives 64 by 64, because 64 + 96 = 160 and 64 + 110 = 174.
        while (szL + 96 > BaseCanvas.screenWidth || szT + 110 > BaseCanvas.screenHeight) {
            szL -= 32;
            szT -= 32;
            if (szL <= 0) break;
        }

        // Compute rendering sizes
        int gap = 32, half = szL / 4;
        int groupH = 68 + szT + gap;
        // This is the width of three columns spaced half + gap apart. With szL 64, half is 16 and
        // the total is 128.
        int bandTotal = half + gap + gap + gap + half;
        int groupTop = (BaseCanvas.screenHeight - groupH) / 2 + 4;
        int upperRow = groupTop;
        int lowerRow = groupTop + szT + gap - 4;
        int startX = (BaseCanvas.screenWidth - bandTotal) / 2;

        for (int i = 0; i < slots.length; i++) {
            int col = i % 3;
            int sx = startX + col * (half + gap);
            // Indices 0..2 form the lower row and 3..5 the upper row, sharing the same three
            // columns.
            int sy = i < 3 ? lowerRow : upperRow;
            slots[i] = new Slot(i, sx, sy);
        }

        phase = 6;
    }

    /** Returns the singleton. */
    public static BattleScreen getInstance() {
        if (instance == null) {
            instance = new BattleScreen();
            // The session is set only here, so every method that uses session relies on
            // getInstance() having been called first.
            instance.session = MainCanvas.getInstance();
        }
        return instance;
    }

    //  PAINTING
    public final void paintContent(Graphics g) {

        // -- Map layers (bottom to top) --
        if (Resources.baseLayer != null) Resources.baseLayer.paint(g);
        if (Resources.middleLayer != null) Resources.middleLayer.paint(g);
        if (Resources.topLayer != null) Resources.topLayer.paint(g);

        // -- All 6 slots --
        for (int s = 0; s < slots.length; s++) {
            slots[s].paint(g);
        }

        // -- Selection overlays (phase 0 only) --
        if (phase == 0) {

            // Badges for lower-row slots whose attached slot is in state 1
            int bi = 0;
            for (int n = 0; n < 3; n++) {
                if (slots[n].opponent != null && slots[n].opponent.state == 1) {
                    slots[n].paintIcon(g, bi);
                    slots[n].opponent.paintIcon(g, bi++);
                }
            }

            // Pick preview overlay on selected slot
            if (menuState == 2 && pickedType > 0
                    && ((selectedSlot.lane < 3 && pickedType != 4)
                        || (selectedSlot.lane >= 3 && pickedType == 4))) {
                g.drawRegion(Resources.smallIcons, Resources.getFrameIndex(pickedType, false),
                        0, 11, 11, 0, selectedSlot.posX, selectedSlot.posY + 21, 20);
            }

            if (selectedSlot != null) g.drawImage(Resources.cursorImage, selectedSlot.posX, selectedSlot.posY, 20);
        }

        // -- Effect animation overlay --
        if (effectActive && effectFrame != 0 && effectSprite != null) {
            effectSprite.paint(g);
        }

        // -- Overlay layer --
        if (Resources.impactSprite != null && overlayShown) Resources.impactSprite.paint(g);

        // -- VS label --
        if (versusPanel != null && isFocusable()) paintHeader(g);
    }

    public final void paintBackground(Graphics g) {

        if (!isFocusable()) return;

        // -- Selected slot info panel --
        if (selectedSlot != null && selectedSlot.isAttacking()) {
            int width = 80;
            // The panel is widened by 16 px for the extra icon and text that paintSlotInfo draws
            // under the same GameMap condition.
            if (GameMap.superstrikeType > 0 && GameMap.superstrikeCount > 0) width += 16;

            paintSlotInfo(g, (BaseCanvas.screenWidth - width) / 2, MainCanvas.compactPanelHeight + 4);
        }

        // -- Indicators --
        // Left: whether a move was made; right: whether the rolls arrived.
        // altSpriteFlag selects the other frame of each pair.
        int l = (pendingStacks > 0 ? GameMap.altSpriteFlag ? 3 : 1 : GameMap.altSpriteFlag ? 2 : 0);
        int r = (rollsSet ? GameMap.altSpriteFlag ? 1 : 3 : GameMap.altSpriteFlag ? 0 : 2);
        g.drawRegion(Resources.indicatorImage, 16 * l, 0, 16, 16, 0, 1, BaseCanvas.screenHeight - 32, 20);
        g.drawRegion(Resources.indicatorImage, 16 * r, 0, 16, 16, 0, BaseCanvas.screenWidth - 17, BaseCanvas.screenHeight - 32, 20);

        // -- Hint image (bottom row) --
        g.drawImage((menuState == 0 ? Resources.menuHint : Resources.selectHint), 0, BaseCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws the selected slot's info panel with icon, three text values
     * and an optional extra icon and text.
     */
    private void paintSlotInfo(Graphics g, int x, int y) {
        // Slot icon
        g.drawRegion(Resources.slotIcons, Resources.getStatFrame(selectedSlot.unitType),
                0, 32, 32, 0, x, y, 20);

        // Text labels
        g.setColor(0x000000);
        g.drawString(selectedSlot.healthText, x + 34, y + 19, 20);
        g.drawString(selectedSlot.strengthText, x + 51, y + 19, 20);
        g.drawString(selectedSlot.speedText, x + 68, y + 19, 20);

        // Stat icons
        g.drawRegion(Resources.statIcons, 0, 0, 12, 12, 0, x + 33, y + 2, 20);
        g.drawRegion(Resources.statIcons, 12, 0, 12, 12, 0, x + 50, y + 2, 20);
        g.drawRegion(Resources.statIcons, 24, 0, 12, 12, 0, x + 67, y + 2, 20);

        // Extra icon and text, lower-row slots only
        if (GameMap.superstrikeType > 0 && GameMap.superstrikeCount > 0 && selectedSlot.lane < 3) {
            g.drawRegion(Resources.smallIcons, Resources.getFrameIndex(GameMap.superstrikeType, false),
                    0, 11, 11, 0, x + 84, y + 3, 20);
            g.drawString(GameMap.superstrikeText, x + 85, y + 19, 20);
        }
    }

    /**
     * Draws the VS banner across the top with gray edge lines.
     */
    private void paintHeader(Graphics g) {
        // The banner is at least 18 px tall. Its last two rows hold the light and dark edge lines.
        int h = Math.max(Resources.lineHeight, 16) + 2;
        // Background fill
        fillBox(g,
            0x999999, 0, 0, BaseCanvas.screenWidth, h);
        // Top edge
        fillBox(g, 0xB6B6B6, 0, 0, BaseCanvas.screenWidth, 1);
        // Bottom edge (light)
        fillBox(g, 0xE4E4E4, 0, h-1, BaseCanvas.screenWidth, 1);
        // Dark line above the bottom edge
        fillBox(g, 0x5C5C5C, 0, h-2, BaseCanvas.screenWidth, 1);
        // VS label
        versusPanel.paint(g);
    }

    //  INPUT
    public final boolean isFocusable() {
        if (phase != 0 && phase != 6) return false;
        return true;
    }

    public final boolean handleKey(int keyState, int keyCode) {
        if (phase != 0 && phase != 6) return false;

        // Direct key scroll
        if (keyCode == -3) return moveSelection(false);
        if (keyCode == -4) return moveSelection(true);

        boolean confirm = (keyCode == -5 || keyCode == -6);
        if (!confirm) return false;

        switch (menuState) {
            case 0:
                // Action menu — lower row only
                if (selectedIndex < 3) {
                    sendPlay();
                    return true;
                }
                break;

            case 1: // MOVE destination selection
                // target must be in the upper row
                if (selectedIndex < 3) {
                    return false;
                }
                finishMove();
                return true;

            case 2: // PICK — validate row against picked type
                boolean okAttack = pickedType == 4 && selectedIndex >= 3;
                boolean okOwn = pickedType != 4 && selectedIndex < 3;
                if (okAttack || okOwn) {
                    confirmMove();
                    return true;
                }
                break;
        }
        return false;
    }

    //  UPDATE
    public final boolean update() {
        boolean ready = true;
        // ready is true when no slot is selected, so the phases that wait on a slot move on at
        // once once the selection is empty.
        if (selectedSlot != null) ready = !selectedSlot.update();

        switch (phase) {
            case 0:
                if (dealPending) {
                    dealPending = false;
                    setRolls(pendingRolls);
                }
                boolean ok = true;
                for (int i = 0; i < 6; i++)
                    ok = slots[i].update() && ok;
                // When every slot is done, phase 0 reports a change on only one update in ten.
                // This presumably throttles repaints while idle.
                if (ok && MainCanvas.frameCounter % 10 != 0) return false;
                break;

            case 1:
                if (ready) setPhase(2);
                break;

            case 2:
                if (ready) setPhase(3);
                break;

            case 3:
                // Both checks run. When no slot is selected, setPhase(4) runs first, and then
                // reselectNext() runs as well if ready is still true.
                if (selectedSlot == null) setPhase(4);
                if (ready) reselectNext();
                break;

            case 4:
                boolean done = true;
                for (int i = 0; i < 6; i++) {
                    done = slots[i].update() && done;
                }
                // Moves on once any slot is no longer done, meaning the state-5 change set by
                // setPhase(4) has started on some slot.
                if (!done) setPhase(5);
                break;

            case 5:
                if (selectedSlot == null) {
                    // Packet 20 is sent once, when reselectNext() in phase 5 runs out of kind-0
                    // slots. The switch to phase 6 keeps it from being sent again.
                    session.network.send(Packet.create((short) 20));
                    setPhase(6);
                }
                if (ready) reselectNext();
                break;

            case 6:
                // Phase 6 waits while the session is loading, then restarts selection in phase 0.
                // It always returns false, so it never signals a change.
                if (session.loading) return false;
                setPhase(0);
                return false;
        }
        return true;
    }

    /**
     * Selects the first available slot scanning outward from centre.
     */
    private boolean selectSlot(boolean left) {
        // Tries the centre slot of the row first (1 lower, 4 upper), then centre - 1, then centre
        // + 1, because board stays 1 while dir flips sign.
        int centre = (left ? 1 : 4), dir = 1;
        for (int off = 0; off < 3; off++) {
            int board = (off == 0 ? 0 : 1);
            if (slots[centre + (board*dir)].isAttacking()) {
                selectedSlot = slots[centre + (board*dir)];
                selectedIndex = centre + (board*dir);
                return true;
            }
            dir *= -1;
        }
        return false;
    }

    /**
     * Moves the selection to the next available slot in the same row.
     */
    private boolean moveSelection(boolean forward) {
        // Find current index
        int before = selectedIndex;
        int i = before, limit;

        // Selection stays inside the row of the current index: lower 0..2, upper 3..5. If no
        // available slot is found in that direction, the selection is unchanged and false is
        // returned.
        if (forward) limit = i < 3 ? 2 : 5;
        else limit = i < 3 ? 0 : 3;
        i = i + (forward ? 1 : -1); // start

        while (forward ? i <= limit : i >= limit) {
            if (slots[i].isAttacking()) {
                selectedIndex = i;
                selectedSlot = slots[i];
                break;
            }
            i += forward ? 1 : -1;
        }

        return selectedIndex != before ? true : false;
    }

    /** Opens the action menu with the entries that apply to the selected slot. */
    private void sendPlay() {
        if (selectedSlot == null) return;
        int len = 0;
        int[] cmds = new int[5];
        if (!committed) {
            // Which command ids appear depends on the move counters. Commands 28 and 51 are always
            // added, even after committing, so cmds never exceeds five entries.
            if (selectedSlot.opponent != null) cmds[len++] = 16;
            else if (leftCount == 1
                  || (rightCount == 3 && leftCount > 1 && leftSpare > 1)
                  || (rightCount < 3 && pendingStacks < 1)) cmds[len++] = 15;

            if (pickedType == 0) {
                if (GameMap.superstrikeType > 0 && GameMap.superstrikeCount > 0) cmds[len++] = 18;
            } else cmds[len++] = 19;

            if (pendingStacks > 0) cmds[len++] = 17;
        }
        cmds[len++] = 28;
        cmds[len++] = 51;
        session.popupMenu.showMenu(true, cmds, len);
    }

    // -- Phase --
    public final void setPhase(int p) {
        phase = p;
        // Every phase change clears the selection before the case code picks a new one.
        selectedSlot = null;

        switch (p) {
        case 0:
            selectSlot(true);
            break;

        case 1:
            // Applies the player's pick to its slot. Sound 7 plays for type 4 and sound 8 for the
            // other types except 1.
            if (pickedType != 0 && primarySlot != null) {
                selectedSlot = primarySlot;
                selectedSlot.setWeapon(pickedType);
                selectedSlot.setState(1);
                if (pickedType != 1) {
                    Resources.playSound(pickedType == 4 ? 7 : 8);
                    break;
                }
            }
            break;

        case 2:
            if (reserveType != 0 && secondarySlot != null) {
                selectedSlot = secondarySlot;
                selectedSlot.setWeapon(reserveType);
                selectedSlot.setState(1);
                if (reserveType != 1) {
                    Resources.playSound(reserveType == 4 ? 7 : 8);
                    break;
                }
            }
            break;

        case 3:
            reselectNext();
            break;

        case 4:
            // Available slots at this point are set to state 5, and update() then waits for one to
            // stop being done.
            for (int i = 0; i < 6; i++) {
                if (slots[i].isAttacking()) slots[i].setState(5);
            }
            break;

        case 5:
            reselectNext();
            break;

        case 6:
            for (int i = 0; i < 6; i++) slots[i].setRaised(false);
            break;
        }
    }

    /**
     * Finds the next available slot for the current phase sequence.
     */
    private void reselectNext() {
        // Skips past the currently selected slot, so the search resumes after it. With no
        // selection, the scan starts at slot 0.
        int i = 0;
        while (i < 6 && selectedSlot != null && slots[i++] != selectedSlot) ;
        for (; i < 6; i++) {
            if (slots[i].isAttacking()) {
                // Phase 3 visits attached slots with state 2, and phase 5 visits kind-0 slots with
                // state 6. Any other phase always ends with no selection.
                if (phase == 3 && slots[i].opponent != null) {
                    selectedSlot = slots[i];
                    selectedSlot.setState(2);
                    return;
                }
                if (phase == 5 && slots[i].weaponType == 0) {
                    selectedSlot = slots[i];
                    selectedSlot.setState(6);
                    return;
                }
            }
        }
        selectedSlot = null;
    }

    /** Remembers the selected slot and switches to choosing a move target. */
    public final void startMove() {
        savedSlot = selectedSlot;
        if (selectSlot(false)) menuState = 1;
    }

    public final void undoPlace() {
        leftSpare++;
        pendingStacks--;
        Slot opponent = selectedSlot.opponent;
        // Assumes the selected slot has an opponent; if it has none, this throws. The counters
        // are the reverse of the ones finishMove() updates.
        if (opponent.state == 1) opponent.setState(8);
        selectedSlot.setOpponent(null);
        selectedSlot.setState(8);
    }

    private void finishMove() {
        // savedSlot comes from startMove(). The source slot attaches to the chosen upper slot, and
        // the selection returns to the source.
        savedSlot.setOpponent(selectedSlot);
        if (selectedSlot.state == 1) selectedSlot.setState(8);
        savedSlot.setState(8);
        selectedSlot = savedSlot;
        selectedIndex = savedSlot.lane;
        savedSlot = null;
        pendingStacks++;
        leftSpare--;
        menuState = 0;
    }

    /**
     * Sends packet 24 with: slot0, slot1, slot2, pickedType and the pick
     * slot, then waits in phase 6.
     */
    public final void submit() {
        // Encodes the attached upper-row slot as 1..3 (rank 3 gives 1, rank 5 gives 3), with 0 for
        // no attachment. This matches the 1..3 values setRolls reads back from the deal data.
        int s0 = slots[0].opponent == null ? 0 : slots[0].opponent.lane - 2;
        int s1 = slots[1].opponent == null ? 0 : slots[1].opponent.lane - 2;
        int s2 = slots[2].opponent == null ? 0 : slots[2].opponent.lane - 2;
        int pk = pickedType;
        // The pick slot is sent one-based (rank + 1), so 0 can mean no pick.
        int rv = primarySlot == null ? 0 : primarySlot.lane + 1;

        Packet assign = Packet.create((short) 24);
        assign.addInt(s0);
        assign.addInt(s1);
        assign.addInt(s2);
        assign.addInt(pk);
        assign.addInt(rv);
        session.sendMessage(assign);

        committed = true;
        // If the deal data has already arrived, committing ends the wait timer at once. setRolls()
        // does the same in the opposite order.
        if (rollsSet) session.timerDeadline = 0;
        setPhase(6);
    }

    /**
     * Applies one roll value per slot once committed and the deal data
     * has arrived.
     */
    public final void onRollResult(int[] data) {
        // Roll results are dropped unless the player has committed, the deal data has been
        // applied, and this round has not already consumed a result. data must hold at least six
        // values.
        if (!committed || !rollsSet) return;
        if (!awaitingRoll) return;

        session.stopLoading();
        for (int i = 0; i < 6; i++) {
            if (slots[i].isAttacking()) slots[i].setState(10);
            if (i < 3) slots[i].setRaised(true);
            slots[i].setHealth(data[i]);
        }
        setPhase(1);
        // Cleared after setPhase(1), so this method applies results at most once per reset().
        awaitingRoll = false;
    }

    /**
     * Applies deal data, or queues it while no round is running.
     */
    public final void setRolls(int[] data) {
        // Deal data that arrives before reset() has opened a round is kept in pendingRolls, and
        // update() replays it in phase 0. A second early call overwrites the first, and the array
        // is kept by reference.
        if (!awaitingRoll) {
            pendingRolls = data;
            dealPending = true;
            return;
        }
        // attach upper-row slots to lower-row slots
        for (int i = 0; i < 3; i++) {
            int g = data[i];
            // Only values 1..3 attach; 0 or anything out of range leaves that upper-row slot
            // unattached. Upper slot i + 3 attaches to lower slot g - 1.
            if (g > 0 && g <= 3) {
                slots[i + 3].setOpponent(slots[g - 1]);
            }
        }
        // reserve type and slot
        int prop = data[3], rank = data[4];
        // Maps the deal rank to a slot index: ranks 1..3 give slots 3..5 (rank + 2), ranks 4..6
        // give slots 0..2 (rank - 4). A rank of 0, or one above 7, indexes outside the six slots
        // and throws.
        secondarySlot = slots[rank + (rank < 4 ? 2 : -4)];
        if (secondarySlot.isAttacking()) reserveType = prop;
        else reserveType = 0;

        rollsSet = true;
        if (committed) session.timerDeadline = 0;
    }

    public final void reset() {
        session.stopLoading();
        // Counts available slots per row. leftSpare starts equal to leftCount, and the moves made
        // by finishMove() use it up.
        rightCount = leftCount = leftSpare = pendingStacks = 0;
        reserveType = pickedType = 0;
        if (primarySlot != null) primarySlot.setWeapon(0);
        if (secondarySlot != null) secondarySlot.setWeapon(0);
        secondarySlot = primarySlot = null;
        committed = rollsSet = false;
        for (int i = 0; i < 6; i++) {
            slots[i].endTurn();
            if (i < 3 && slots[i].isAttacking()) {
                leftCount++;
                leftSpare++;
            }
            if (i >= 3 && slots[i].isAttacking()) rightCount++;
        }
        // Opens the round. From now on setRolls() applies deal data directly instead of queueing
        // it.
        awaitingRoll = true;
        setPhase(0);
    }

    /**
     * Sets one slot's data, or clears it when type or health is not positive.
     */
    public final void setSlotData(int idx, int type, int health, int maxHealth, int strength, int speed, int segments) {
        if (idx >= 0 && idx < slots.length) {
            // Argument order differs from the Slot.setStats parameter order: health is passed fifth.
            if (type > 0 && health > 0) slots[idx].setStats(type, maxHealth, strength, speed, health, segments);
            else slots[idx].setStats(0, 0, 0, 0, 0, 0);
        }
    }

    // ---- Static utilities ----

    /** Loads map data into the 3 tiled layers. */
    public static void loadMap(byte[] data) {
        // The map needs at least 100 bytes, a 10 by 10 grid read row by row. Shorter or null data
        // leaves the layers as they are.
        if (data == null || data.length < 100) return;

        // Create the three layers
        Resources.baseLayer = new TiledLayer(10, 10, Resources.groundTiles, GameConfig.tileSize, GameConfig.tileSize);
        Resources.middleLayer = new TiledLayer(10, 10, Resources.objectTiles, GameConfig.tileSize, GameConfig.tileSize);
        Resources.topLayer = new TiledLayer(10, 10, Resources.upperTiles, GameConfig.tileSize, GameConfig.tileSize);

        // The map is centred assuming it is 320 px square. That holds when GameConfig.tileSize is 32,
        // and the offset becomes negative on smaller screens.
        int offX = (BaseCanvas.screenWidth - 320) / 2;
        int offY = (BaseCanvas.screenHeight - 320) / 2;
        Resources.baseLayer.setPosition(offX, offY);
        Resources.middleLayer.setPosition(offX, offY);
        Resources.topLayer.setPosition(offX, offY);

        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                byte b = data[row * 10 + col];
                // Byte ranges pick the layer: 1..50 go to the base layer, 51..85 to the middle
                // layer as tile 1..35, and 86..127 to the top layer as tile 1..42. Bytes of 0 or
                // below leave the cell empty.
                if (b > 0 && b <= 50) Resources.baseLayer.setCell(col, row, b);
                else if (b >= 51 && b <= 85) Resources.middleLayer.setCell(col, row, b - 50);
                else if (b >= 86 && b <= 127) Resources.topLayer.setCell(col, row, b - 85);
            }
        }
    }

    public final void setupVersus(Walker enemy, boolean player) {
        versusPanel = new LabelItem(" VS ");
        versusPanel.setTheme(this);
        versusPanel.textColor = 0xFFFFFF;

        int sideA = Resources.colorOf(GameMap.altSpriteFlag ? -1 : 1);
        int sideB = Resources.colorOf(GameMap.altSpriteFlag ? 1 : -1);

        versusPanel.setContent(player, Resources.badgeDigits, 13 * (GameMap.rank - 1), 13, GameMap.player.name, sideA, 0);
        versusPanel.setContent(!player, Resources.badgeDigits, 13 * (enemy.effectStage - 1), 13, enemy.name, sideB, 0);
        versusPanel.setWidth(BaseCanvas.screenWidth);
        versusPanel.posY = 1;
    }

    public final void unlockInput() {
        lockedOut = false;
        session.inBattle = true;
    }

    /**
     * Exits battle and returns to the map screen.
     */
    public final void exitBattle() {
        setPhase(6);
        session.gameMap.loadMap(GameMap.mapData);

        session.timerDeadline = 0;
        session.startLoading(3);
        session.inBattle = false;
        dirty = false;
        lockedOut = false;
        GameMap.requestPending = false;
        versusPanel = null;
    }

    public final void setVerticalPick(int type) {
        if (primarySlot != null) primarySlot.setWeapon(0);
        if (type == 0) {
            pickedType = 0;
            primarySlot = null;
            selectSlot(true);
            menuState = 0;
            return;
        }
        pickedType = type;

        // Type 4 targets the upper row and every other type the lower row. If no slot is available
        // there, menuState stays unchanged.
        if (selectSlot(type != 4)) menuState = 2;
    }

    private void confirmMove() {
        primarySlot = selectedSlot;
        primarySlot.setWeapon(pickedType);
        selectSlot(true);
        menuState = 0;
    }
}
