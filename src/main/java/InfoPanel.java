/*
 * Builds the side information panels that ArmyScreen shows, and paints each panel's icon. Every
 * static factory creates a panel through the private constructor. It stores in the public fields
 * the numbers that choose sprites, then appends label, wrapped-text, row, checkbox and input
 * widgets to the panel's ScrollList. When draw is called, it switches on kind and reads variant,
 * count, rank, extra, flipped, selected and active to pick sprite-sheet regions, along with shared
 * GameMap flags, so one panel can change its look from frame to frame. Several factories put fresh
 * text fields into the static Resources slots inputField, sharedField, firstField and secondField.
 * Each call replaces what an earlier form left there.
 */
import javax.microedition.lcdui.Graphics;
import ui.widgets.BaseCanvas;
import ui.widgets.CheckBox;
import ui.widgets.InputField;
import ui.widgets.LabelItem;
import ui.widgets.MultiTapField;
import ui.widgets.Row;
import ui.widgets.ScrollList;
import ui.widgets.TextField;
import ui.widgets.WrappedText;

/**
 * The constructor is private, so instances come only from the static factories below. Each factory
 * sets the fields that draw needs for its kind and leaves the rest at their Java defaults.
 */
public final class InfoPanel {
  /**
   * Set only through the constructor. When true, draw returns at once and the list takes the whole
   * text area. Of the factories here, only createSettings passes true.
   */
  public boolean    overlay;
  /**
   * A sprite selector whose meaning depends on the factory: a tile index, stat index, faction,
   * world or sub-type. draw reads it for kinds 3, 15, 16, 18, 20, 21, 24, 27, 30, 31, 34, 35, 37
   * and 56.
   */
  public int        variant;
  /**
   * Picks the case in draw. It is fixed when the factory calls the constructor and is not changed
   * afterwards by this class.
   */
  public int        kind;
  /**
   * Starts true in the constructor. When false, draw lays inactiveOverlay over the finished icon.
   * For kind 28, true also adds activeBadge.
   */
  public boolean    active;
  /**
   * Side flag. For the lord kinds it picks the 0 or 32 column of unitSheet, and for kinds 10 and
   * 37 it picks the overlay column.
   */
  public boolean    flipped;
  /**
   * Copied from a lord, sender, action name or clan tag. draw never reads name or tag.
   */
  public String     name;
  public String     tag;
  /**
   * count, rank and extra are small integers whose meaning depends on kind. Examples are level,
   * badge type and flash stage for lords, or stat index, type index and bonus for research. draw
   * range-checks most of them before indexing a strip.
   */
  public int        count;
  public int        rank;
  public int        extra;
  /**
   * A per-kind flag (online, hasSubTiles, noPortal, isCommand, isStart or membership). It is
   * separate from draw's parameter of the same name, which only chooses the frame.
   */
  public boolean    selected;
  /**
   * Set by createUnitSelection for sub-type 7 and by createExcavationInfo when there is no prize.
   * Nothing in this class reads it.
   */
  public boolean    finished;
  public String     title   = "";
  /**
   * Holds the panel's widgets. It is created and given its owner in the constructor, then each
   * factory appends its items with addItem.
   */
  public ScrollList form;

  /**
   * Every panel starts active. An overlay panel's list fills the whole area, while a normal
   * panel's list starts below the header strip and is shorter by slotListHeight.
   */
  private InfoPanel(int infoKind, boolean overlayForm) {
    // Fields not set here keep Java defaults (0, false, null). draw relies on them: count 0, for
    // example, means no digit badge.
    this.kind = infoKind;
    this.active = true;
    this.overlay = overlayForm;
    if (overlayForm)
      this.form = new ScrollList(ArmyScreen.textLeft, ArmyScreen.textTop,
                                 ArmyScreen.textWidth, ArmyScreen.textHeight);
    else
      this.form = new ScrollList(ArmyScreen.textLeft,
                                 ArmyScreen.textTop + ArmyScreen.slotListHeight,
                                 ArmyScreen.textWidth,
                                 ArmyScreen.textHeight
                                     - ArmyScreen.slotListHeight);
    // The owner (ArmyScreen) is registered first; it takes no item slot, so every factory's items start at 0.
    this.form.setOwner(ArmyScreen.getInstance());
  }

  /**
   * Paints the 32x32 icon inset 3 pixels from (rectX, rectY), then the kind's badges, then the
   * inactive overlay, and finally the frame, so each later draw covers the earlier ones. The
   * anchors are Graphics constants: 20 is TOP|LEFT, 24 is TOP|RIGHT and 40 is BOTTOM|RIGHT.
   * Transform 0 is TRANS_NONE.
   */
  public final void draw(Graphics canvas, int rectX, int rectY, boolean selected) {
    // Overlay panels get neither an icon nor a frame.
    if (this.overlay)
      return;
    // The 3-pixel inset places the icon inside the frame, which is drawn last at the unshifted
    // corner.
    int n = rectX + 3;
    int n2 = rectY + 3;
    // A kind with no case here draws no icon but still gets the inactive overlay and the frame
    // below.
    switch (this.kind) {
      case 1:
      case 2:
      case 19:
      case 29:
      case 43: {
        // Lord icon: flipped moves the source to the right-hand 32-pixel column of unitSheet.
        canvas.drawRegion(Resources.unitSheet, this.flipped ? 32 : 0, 0, 32, 32,
                          0, n, n2, 20);
        // count 1..10 picks a 13-pixel cell of the digit strip, drawn over the top-left of the
        // sprite. For example, count 4 starts at x 39. Zero, negative or larger values draw no
        // digit.
        if (this.count > 0 && this.count < 11)
          canvas.drawRegion(Resources.badgeDigits, 13 * (this.count - 1), 0, 13,
                            13, 0, n, n2, 20);
        // rank 2 shows statusIcon instead of the level cell. With anchor 24 its right edge sits at
        // n+32, the sprite's right edge. Otherwise extra 1..16 picks a 13x15 cell of levelSheet,
        // so extra 16 starts at x 195.
        if (this.rank == 2)
          canvas.drawImage(Resources.statusIcon, n + 32, n2, 24);
        else if (this.extra > 0 && this.extra < 17)
          canvas.drawRegion(Resources.levelSheet, 13 * (this.extra - 1), 0, 13,
                            15, 0, n + 32, n2, 24);
        break;
      }
      case 3:
      case 20: {
        // frameOffset turns the tile index in variant into the source x of the tile frame.
        canvas.drawRegion(Resources.tileSheet,
                          Resources.frameOffset(this.variant), 0, 32, 32, 0, n,
                          n2, 20);
        break;
      }
      case 4: {
        canvas.drawRegion(Resources.cellSheet, 0, 0, 32, 32, 0, n, n2, 20);
        break;
      }
      case 5: {
        // count 2 ignores the other fields and shows the second tile frame whenever blinkFlag and
        // altSpriteFlag differ, the first when they match.
        if (this.count == 2) {
          boolean altSprite = GameMap.blinkFlag != GameMap.altSpriteFlag;
          canvas.drawRegion(Resources.tileSheet, altSprite ? 32 : 0, 0, 32, 32, 0,
                            n, n2, 20);
          break;
        }
        canvas.drawRegion(Resources.cellSheet, 32, 0, 32, 32, 0, n, n2, 20);
        // selected carries hasSubTiles from createPortalInfo and adds the selection outline over
        // the cell.
        if (this.selected)
          canvas.drawRegion(Resources.selectionSheet, 0, 0, 32, 32, 0, n, n2,
                            20);
        // count 1 adds a 16x16 flag in the lower-right quarter of the icon. altSpriteFlag picks
        // the cell at x 16 or x 48.
        if (this.count == 1)
          canvas.drawRegion(Resources.flagSheet, GameMap.altSpriteFlag ? 16 : 48,
                            0, 16, 16, 0, n + 16, n2 + 16, 20);
        break;
      }
      case 6:
      case 7: {
        // Army and barracks share this icon. flagFrame maps the level held in count to a source x.
        canvas.drawRegion(Resources.backdropSheet, Resources.flagFrame(this.count),
                          0, 32, 32, 0, n, n2, 20);
        break;
      }
      case 10: {
        canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2, 20);
        // A draw (count 3) uses the 32 or 96 column, chosen by the local side. Every other result
        // uses the 0 or 64 column, chosen by flipped, which createBattleLog set from the result.
        if (this.count != 3)
          canvas.drawRegion(Resources.overlaySheet, this.flipped ? 64 : 0, 0,
                            32, 32, 0, n, n2, 20);
        else
          canvas.drawRegion(Resources.overlaySheet,
                            GameMap.altSpriteFlag ? 96 : 32, 0, 32, 32, 0, n, n2,
                            20);
        break;
      }
      case 15: {
        // variant is a 1-based stat index, so variant 3 reads x 64. The sheet follows the local
        // side.
        canvas.drawRegion((GameMap.altSpriteFlag ? Resources.frameSheetA
                                                 : Resources.frameSheetB),
                          32 * (this.variant - 1), 0, 32, 32, 0, n, n2, 20);
        break;
      }
      case 16: {
        canvas.drawRegion((GameMap.altSpriteFlag ? Resources.frameSheetA
                                                 : Resources.frameSheetB),
                          32 * (this.variant - 1), 0, 32, 32, 0, n, n2, 20);
        // count 1..3 adds an 11-pixel pip at the top-left. count 2 reads x 11.
        if (this.count > 0 && this.count < 4)
          canvas.drawRegion(Resources.pipSheet, 11 * (this.count - 1), 0, 11, 11,
                            0, n, n2, 20);
        break;
      }
      case 17:
      case 26: {
        // count 0 or below falls back to the first column, which keeps the source x from going
        // negative.
        int columnX = this.count > 0 ? 32 * (this.count - 1) : 0;
        canvas.drawRegion((GameMap.altSpriteFlag ? Resources.frameSheetA
                                                 : Resources.frameSheetB),
                          columnX, 0, 32, 32, 0, n, n2, 20);
        // rank holds the unit type index and adds the same 11-pixel pip as kind 16 when it is
        // 1..3.
        if (this.rank > 0 && this.rank < 4)
          canvas.drawRegion(Resources.pipSheet, 11 * (this.rank - 1), 0, 11, 11,
                            0, n, n2, 20);
        // extra 1..9 adds a tag image and one digit. Unlike the other strips, the digit cell
        // starts at 8*extra rather than 8*(extra-1), so extra 5 reads x 40 and the first cell of
        // the strip is never used here.
        if (this.extra > 0 && this.extra < 10) {
          canvas.drawImage(Resources.tagImage, n + 16, n2 + 22, 20);
          canvas.drawRegion(Resources.digitSheet, 8 * this.extra, 0, 8, 12, 0,
                            n + 24, n2 + 20, 20);
        }
        break;
      }
      case 18:
      case 27: {
        // getFrameIndex turns the reference stored in variant into a source x on rankFrames.
        canvas.drawRegion(Resources.rankFrames,
                          Resources.getFrameIndex(this.variant, true), 0, 32, 32, 0, n,
                          n2, 20);
        break;
      }
      case 21:
      case 24: {
        // Message icons. variant 0 shows the side flag when count is 0, and otherwise shows
        // badgeImage anchored by its bottom-right at the icon's corner. Any other variant shows
        // the first 11x11 mark, which is what createMessageList gets by setting variant 1.
        canvas.drawImage(Resources.panelImage, n, n2, 20);
        if (this.variant == 0) {
          if (this.count == 0)
            canvas.drawRegion(Resources.flagSheet,
                              GameMap.altSpriteFlag ? 48 : 16, 0, 16, 16, 0,
                              n + 16, n2 + 16, 20);
          else
            canvas.drawImage(Resources.badgeImage, n + 32, n2 + 32, 40);
        } else
          canvas.drawRegion(Resources.markSheet, 0, 0, 11, 11, 0, n + 20, n2 + 20,
                            20);
        break;
      }
      case 22:
      case 25: {
        canvas.drawImage(Resources.panelImage, n, n2, 20);
        // The same panel background with the second mark cell, at x 11.
        canvas.drawRegion(Resources.markSheet, 11, 0, 11, 11, 0, n + 20, n2 + 20,
                          20);
        break;
      }
      case 23:
      case 39: {
        canvas.drawImage(Resources.panelImage, n, n2, 20);
        // Any positive rank adds badgeImage. For kind 23, rank is the reply flag or the clan
        // operation.
        if (this.rank > 0)
          canvas.drawImage(Resources.badgeImage, n + 20, n2 + 20, 20);
        break;
      }
      case 28: {
        int columnX = this.count > 0 ? 32 * (this.count - 1) : 0;
        // The column comes from count (the stat index), with the same guard for values of 0 or
        // below as kinds 17 and 26.
        canvas.drawRegion(Resources.buildingSheet, columnX, 0, 32, 32, 0, n, n2, 20);
        if (this.rank > 0 && this.rank < 4)
          canvas.drawRegion(Resources.pipSheet, 11 * (this.rank - 1), 0, 11, 11,
                            0, n, n2, 20);
        // An active development panel gets activeBadge. An inactive one gets inactiveOverlay after
        // the switch instead.
        if (this.active)
          canvas.drawImage(Resources.activeBadge, n, n2, 20);
        break;
      }
      case 30:
      case 31:
      case 35: {
        // variant is the sub-type passed to the guild, unit-selection and battle-unit factories.
        // Negative and positive values name different pictures, and any value not listed leaves
        // the icon area empty.
        switch (this.variant) {
          // -7 and 7 share the tile frames chosen by the local side.
          case -7:
          case 7: {
            canvas.drawRegion(Resources.tileSheet,
                              GameMap.altSpriteFlag ? 32 : 0, 0, 32, 32, 0, n,
                              n2, 20);
            break;
          }
          case -6: {
            canvas.drawRegion(Resources.unitSheet,
                              GameMap.altSpriteFlag ? 32 : 0, 0, 32, 32, 0, n,
                              n2, 20);
            canvas.drawImage(Resources.badgeImage, n + 32, n2, 24);
            break;
          }
          case -5: {
            canvas.drawRegion(Resources.emblemSheet, 0, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          // For the same altSpriteFlag, -4 and 3 take the opposite unitSheet column from -6 and
          // -3.
          case -4: {
            canvas.drawRegion(Resources.unitSheet,
                              GameMap.altSpriteFlag ? 0 : 32, 0, 32, 32, 0, n,
                              n2, 20);
            break;
          }
          case -3: {
            canvas.drawRegion(Resources.unitSheet,
                              GameMap.altSpriteFlag ? 32 : 0, 0, 32, 32, 0, n,
                              n2, 20);
            break;
          }
          // -2 and the 0/-1 pair mirror each other. For the same altSpriteFlag they take the 0 and
          // 64 overlay columns the other way round.
          case -2: {
            canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2,
                              20);
            canvas.drawRegion(Resources.overlaySheet,
                              GameMap.altSpriteFlag ? 0 : 64, 0, 32, 32, 0, n, n2,
                              20);
            break;
          }
          case 0:
          case -1: {
            canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2,
                              20);
            canvas.drawRegion(Resources.overlaySheet,
                              GameMap.altSpriteFlag ? 64 : 0, 0, 32, 32, 0, n, n2,
                              20);
            break;
          }
          case 2: {
            canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2,
                              20);
            canvas.drawRegion(Resources.sideSheet, 0, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case 3: {
            canvas.drawRegion(Resources.unitSheet,
                              GameMap.altSpriteFlag ? 0 : 32, 0, 32, 32, 0, n,
                              n2, 20);
            canvas.drawImage(Resources.statusIcon, n + 20, n2, 20);
            break;
          }
          case 1: {
            canvas.drawRegion(Resources.tileSheet, 192, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case 5: {
            canvas.drawRegion(Resources.cellSheet, 32, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case 4: {
            canvas.drawRegion(Resources.cellSheet, 0, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case 6: {
            canvas.drawRegion(Resources.cellSheet, 32, 0, 32, 32, 0, n, n2, 20);
            canvas.drawRegion(Resources.selectionSheet, 0, 0, 32, 32, 0, n, n2,
                              20);
            break;
          }
        }
        break;
      }
      // Excavation site: a backdrop with the side emblem. createExcavationInfo leaves variant at
      // 0, which this case does not read.
      case 32: {
        canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2, 20);
        canvas.drawRegion(Resources.sideSheet, 0, 0, 32, 32, 0, n, n2, 20);
        break;
      }
      case 33: {
        // The panel image with the local side's flag in the lower-right quarter. The columns are
        // the reverse of the kind 5 flag choice.
        canvas.drawImage(Resources.panelImage, n, n2, 20);
        canvas.drawRegion(Resources.flagSheet, GameMap.altSpriteFlag ? 48 : 16,
                          0, 16, 16, 0, n + 16, n2 + 16, 20);
        break;
      }
      case 34: {
        // Description icon. Only variants 100, 0, -1 and 1 draw anything.
        switch (this.variant) {
          case 100: {
            canvas.drawRegion(Resources.emblemSheet, 0, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case 0: {
            canvas.drawRegion(Resources.tileSheet, 192, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case -1: {
            canvas.drawRegion(Resources.tileSheet, 0, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case 1: {
            canvas.drawRegion(Resources.tileSheet, 32, 0, 32, 32, 0, n, n2, 20);
            break;
          }
        }
        break;
      }
      case 36: {
        canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2, 20);
        // A non-zero effectTimer picks the overlay by its sign: positive uses column 0, negative
        // uses 64. When it is zero, a set blinkFlag draws the column chosen by the local side.
        // With neither, only the backdrop shows.
        if (GameMap.effectTimer != 0)
          canvas.drawRegion(Resources.overlaySheet,
                            (GameMap.effectTimer > 0) ? 0 : 64, 0, 32, 32, 0, n,
                            n2, 20);
        else if (GameMap.blinkFlag)
          canvas.drawRegion(Resources.overlaySheet,
                            GameMap.altSpriteFlag ? 0 : 64, 0, 32, 32, 0, n, n2,
                            20);
        break;
      }
      case 37: {
        canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2, 20);
        // variant is the lord's tileIndex, and 0 leaves only the backdrop. selected (the online
        // status) picks the lit columns 0 or 64, and offline picks the dim 32 or 96. flipped
        // chooses between the two within each pair.
        if (this.variant != 0) {
          if (this.selected)
            canvas.drawRegion(Resources.overlaySheet, this.flipped ? 64 : 0, 0,
                              32, 32, 0, n, n2, 20);
          else
            canvas.drawRegion(Resources.overlaySheet, this.flipped ? 96 : 32, 0,
                              32, 32, 0, n, n2, 20);
        }
        break;
      }
      case 38: {
        canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2, 20);
        // count is the leading side set by createBalanceReport. -1 and 1 add that side's overlay,
        // and 0 leaves the plain backdrop.
        switch (this.count) {
          case -1: {
            canvas.drawRegion(Resources.overlaySheet, 64, 0, 32, 32, 0, n, n2, 20);
            break;
          }
          case 1: {
            canvas.drawRegion(Resources.overlaySheet, 0, 0, 32, 32, 0, n, n2, 20);
            break;
          }
        }
        break;
      }
      case 40:
      case 42: {
        canvas.drawRegion(Resources.neutralSheet, 0, 0, 32, 32, 0, n, n2, 20);
        // Registration and the login intro add activeBadge. Kinds 41 and 44 draw the same sheet
        // without it.
        canvas.drawImage(Resources.activeBadge, n, n2, 20);
        break;
      }
      case 41:
      case 44: {
        canvas.drawRegion(Resources.neutralSheet, 0, 0, 32, 32, 0, n, n2, 20);
        break;
      }
      case 46: {
        canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2, 20);
        // The overlay depends both on the side stored in count and on whether Resources.selectedSide
        // matches it, giving the lit or dim variant of that side.
        switch (this.count) {
          case -1: {
            canvas.drawRegion(Resources.overlaySheet,
                              (Resources.selectedSide == -1) ? 64 : 96, 0, 32, 32,
                              0, n, n2, 20);
            break;
          }
          case 1: {
            canvas.drawRegion(Resources.overlaySheet,
                              (Resources.selectedSide == 1) ? 0 : 32, 0, 32, 32, 0,
                              n, n2, 20);
            break;
          }
        }
        break;
      }
      case 47: {
        canvas.drawRegion(Resources.backdropSheet, 160, 0, 32, 32, 0, n, n2, 20);
        canvas.drawRegion(Resources.factionSheet, 0, 0, 32, 32, 0, n, n2, 20);
        break;
      }
      case 50: {
        canvas.drawRegion(Resources.neutralSheet, 0, 0, 32, 32, 0, n, n2, 20);
        // Anchor 40 puts the badge's bottom-right corner on the icon's bottom-right corner at
        // (n+32, n2+32).
        canvas.drawImage(Resources.goldBadge, n + 32, n2 + 32, 40);
        break;
      }
      case 51: {
        canvas.drawRegion(Resources.neutralSheet, 0, 0, 32, 32, 0, n, n2, 20);
        canvas.drawImage(Resources.silverBadge, n + 32, n2 + 32, 40);
        break;
      }
      case 53:
      case 57:
      case 58: {
        canvas.drawRegion(Resources.emblemSheet, 0, 0, 32, 32, 0, n, n2, 20);
        break;
      }
      case 56: {
        // variant 3 adds the gold badge, 1 and 2 add the silver one, and other values add none.
        canvas.drawImage(Resources.emblemSheet, n, n2, 20);
        switch (this.variant) {
          case 3: {
            canvas.drawImage(Resources.goldBadge, n + 32, n2 + 32, 40);
            break;
          }
          case 1:
          case 2: {
            canvas.drawImage(Resources.silverBadge, n + 32, n2 + 32, 40);
            break;
          }
        }
        break;
      }
    }
    // Drawn after every case, so it also covers the badges the case added.
    if (!this.active)
      canvas.drawImage(Resources.inactiveOverlay, n, n2, 20);
    // Barracks whose selected field holds noPortal gets activeBadge, drawn on top of any inactive
    // overlay.
    if (this.kind == 7 && this.selected)
      canvas.drawImage(Resources.activeBadge, n, n2, 20);
    // This uses the parameter, not this.selected. The frame is drawn at the unshifted corner and
    // last of all.
    if (selected)
      canvas.drawImage(Resources.selectedFrame, rectX, rectY, 20);
    else
      canvas.drawImage(Resources.normalFrame, rectX, rectY, 20);
  }

  /**
   * Shuttle panel for a planet. planetType is both the icon selector through frameOffset and the
   * value compared with GameMap.currentPlanet.
   */
  public static InfoPanel createPlanetInfo(int planetType, int planetLevel,
                                           int portalCount, int mineCount,
                                           String name, String desc) {
    InfoPanel panel = new InfoPanel(3, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = planetType;
    panel.title = "ЧЕЛНОК";
    // The panel is inactive when planetType is the current planet, and also whenever the player's
    // reserveLevel is 0 while effectFlag is set, whatever the planet.
    panel.active = (planetType != GameMap.currentPlanet);
    if (GameMap.player.reserveLevel == 0 && GameMap.effectFlag)
      panel.active = false;
    // Rows appear as name, size, mines, portals, then the free description. mineCount is listed
    // before portalCount although it is the later parameter.
    panel.form.addItem(new LabelItem("Название:", name, itemWidth));
    panel.form.addItem(new LabelItem("Величина:", Integer.toString(planetLevel),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Шахты:", Integer.toString(mineCount),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Порталы:",
                                     Integer.toString(portalCount), itemWidth));
    panel.form.addItem(new WrappedText(desc, itemWidth, 4));
    return panel;
  }

  public static InfoPanel createArmyInfo(int playerFaction, int playerLevel,
                                         int attack, int defense, int hp,
                                         int readyPct, String desc) {
    // Kind 6 draws its icon from flagFrame(count), and count receives playerLevel below.
    InfoPanel panel = new InfoPanel(6, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = playerFaction;
    panel.title = "МОЯ АРМИЯ";
    // Only an army that is exactly 100 percent ready is shown active.
    panel.active = (readyPct == 100);
    panel.count = playerLevel;
    // A level of 0 or below shows only the hint about the barracks, and desc is not used.
    if (playerLevel > 0) {
      panel.form.addItem(new LabelItem(desc));
      // Bonus calculations
      int attackLimit, attackCount;
      int defenseLimit, defenseCount;
      int healthLimit, healthCount;
      // Each pair of levels shares one attack, defense and health triple in tileLimits and
      // tileCounts. Levels 1–2 use offset 0, 3–4 use 3 and 5–6 use 6. Level 7 gives 9, which is
      // out of range and resets to 0, as does a negative result.
      int bonusOffset = (playerLevel - 1) / 2 * 3;
      if (bonusOffset < 0 || bonusOffset > 6)
        bonusOffset = 0;
      attackLimit = GameMap.tileLimits[bonusOffset + 0];
      attackCount = GameMap.tileCounts[bonusOffset + 0];
      defenseLimit = GameMap.tileLimits[bonusOffset + 1];
      defenseCount = GameMap.tileCounts[bonusOffset + 1];
      healthLimit = GameMap.tileLimits[bonusOffset + 2];
      healthCount = GameMap.tileCounts[bonusOffset + 2];
      // With hp 0 the health bonus reads as zero, while the attack and defense bonuses stay.
      if (hp == 0) {
        healthLimit = 0;
        healthCount = 0;
      }
      // If all six numbers are zero, all three suffixes are empty. Otherwise every row gets one,
      // even when its own pair is zero. For example, attack 10 with limit 2 and count 1 reads
      // 10(+2+1), while a defense of 5 with zeros reads 5(+0+0).
      int totalBonus = attackLimit + attackCount + defenseLimit + defenseCount
                       + healthLimit + healthCount;
      String attackBonusStr =
          totalBonus > 0 ? new StringBuffer().append("(+").append(attackLimit)
                                   .append("+").append(attackCount)
                                   .append(')').toString()
                         : "";
      String defenseBonusStr =
          totalBonus > 0 ? new StringBuffer().append("(+").append(defenseLimit)
                                   .append("+").append(defenseCount)
                                   .append(')').toString()
                         : "";
      String healthBonusStr =
          totalBonus > 0 ? new StringBuffer().append("(+").append(healthLimit)
                                   .append("+").append(healthCount)
                                   .append(')').toString()
                         : "";
      panel.form.addItem(new LabelItem("Оружие:",
                                       new StringBuffer().append(attack)
                                           .append(attackBonusStr).toString(),
                                       itemWidth));
      panel.form.addItem(new LabelItem("Защита:",
                                       new StringBuffer().append(defense)
                                           .append(defenseBonusStr).toString(),
                                       itemWidth));
      panel.form.addItem(new LabelItem("Жизнь:",
                                       new StringBuffer().append(hp)
                                           .append(healthBonusStr).toString(),
                                       itemWidth));
      // Readiness is printed as a whole number followed by a percent sign, the same value that
      // decided active above.
      panel.form.addItem(new LabelItem("Готовность:", new StringBuffer()
                                           .append(Integer.toString(readyPct))
                                           .append("%").toString(),
                                       itemWidth));
    } else {
      panel.form.addItem(new WrappedText(
          "Пополнить свою армию ты можешь в бараках", itemWidth, 4));
    }
    return panel;
  }

  public static InfoPanel createBarracksInfo(int playerLevel, int attack,
                                             int defense, int hp, int train,
                                             boolean isActive,
                                             boolean noPortal, String desc) {
    // Kind 7 shares the flagFrame icon with the army panel. Its selected field later adds
    // activeBadge in draw.
    InfoPanel panel = new InfoPanel(7, false);
    int itemWidth = panel.form.getWidth();
    // variant is the 1-based level-pair index: levels 1–2 give 1, 3–4 give 2 and 5–6 give 3. Java
    // int division truncates toward zero, so level 0 gives (-1)/2+1 = 1 as well.
    panel.variant = (playerLevel - 1) / 2 + 1;
    panel.title = "БАРАКИ";
    panel.active = isActive;
    panel.count = playerLevel;
    panel.selected = noPortal;
    panel.form.addItem(new LabelItem(desc));
    // Bonus calculations for tile
    int attackLimit, attackCount;
    int defenseLimit, defenseCount;
    int healthLimit, healthCount;
    // The same offset table as createArmyInfo, reached through variant. variant 2 reads entries
    // 3..5, while variant 4 or higher gives 9 or more and falls back to 0.
    int bonusOffset = (panel.variant - 1) * 3;
    if (bonusOffset < 0 || bonusOffset > 6)
      bonusOffset = 0;
    attackLimit = GameMap.tileLimits[bonusOffset + 0];
    attackCount = GameMap.tileCounts[bonusOffset + 0];
    defenseLimit = GameMap.tileLimits[bonusOffset + 1];
    defenseCount = GameMap.tileCounts[bonusOffset + 1];
    healthLimit = GameMap.tileLimits[bonusOffset + 2];
    healthCount = GameMap.tileCounts[bonusOffset + 2];
    // Unlike createArmyInfo, the health bonus is kept whatever hp is.
    int totalBonus = attackLimit + attackCount + defenseLimit + defenseCount
                     + healthLimit + healthCount;
    String attackBonusStr =
        totalBonus > 0 ? new StringBuffer().append("(+").append(attackLimit)
                                 .append("+").append(attackCount).append(')')
                                 .toString()
                       : "";
    String defenseBonusStr =
        totalBonus > 0 ? new StringBuffer().append("(+").append(defenseLimit)
                                 .append("+").append(defenseCount).append(')')
                                 .toString()
                       : "";
    String healthBonusStr =
        totalBonus > 0 ? new StringBuffer().append("(+").append(healthLimit)
                                 .append("+").append(healthCount).append(')')
                                 .toString()
                       : "";
    panel.form.addItem(new LabelItem("Оружие:",
                                     new StringBuffer().append(attack)
                                         .append(attackBonusStr).toString(),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Защита:",
                                     new StringBuffer().append(defense)
                                         .append(defenseBonusStr).toString(),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Жизнь:",
                                     new StringBuffer().append(hp)
                                         .append(healthBonusStr).toString(),
                                     itemWidth));
    // Training time is printed as the number followed by a space and a minutes suffix.
    panel.form.addItem(new LabelItem("Тренировка:",
                                     new StringBuffer().append(train)
                                         .append(" ").append("мин").toString(),
                                     itemWidth));
    return panel;
  }

  public static InfoPanel createTechnologyInfo(int statIndex) {
    // Kind 15 draws a frame column from variant, so statIndex is expected to be 1-based.
    InfoPanel panel = new InfoPanel(15, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = statIndex;
    panel.title = "ЛАБОРАТОРИИ";
    // The stat name fills the &1 placeholder of the template through AppUtils.format.
    String statName = UnitLabels.getStatName(statIndex, true);
    panel.form.addItem(new WrappedText(
        AppUtils.format("Технологии, увеличивающие &1.", statName), itemWidth,
        4));
    return panel;
  }

  public static InfoPanel createLaboratoryInfo(int statIndex,
                                               int typeIndex) {
    // Kind 16 adds to the stat column a pip for typeIndex 1..3, held in count.
    InfoPanel panel = new InfoPanel(16, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = statIndex;
    panel.title = "ЛАБОРАТОРИИ";
    panel.count = typeIndex;
    String statName = UnitLabels.getStatName(statIndex, true);
    String typeName =
        UnitLabels.getUnitTypeName(typeIndex, GameMap.altSpriteFlag, true);
    // fillPlaceholders takes three values, and the third is empty because this template only has
    // &1 and &2.
    String desc = AppUtils.fillPlaceholders(
        "Технологии, увеличивающие &1 у &2.", statName, typeName, "");
    panel.form.addItem(new WrappedText(desc, itemWidth, 4));
    return panel;
  }

  /**
   * One builder serves the laboratory offer (kind 17) and an owned technology (kind 26). Both draw
   * the stat column from count, the type pip from rank and the bonus digit from extra, so bonus
   * 1..9 is the range that shows a digit.
   */
  public static InfoPanel createResearchInfo(boolean isResearch,
                                             int tileVariant, boolean isActive,
                                             int statIndex, int typeIndex,
                                             int bonus, int buyPrice,
                                             int sellPrice) {
    InfoPanel panel = new InfoPanel(isResearch ? 17 : 26, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = tileVariant;
    panel.title = (isResearch) ? "ЛАБОРАТОРИИ" : "ТЕХНОЛОГИЯ";
    panel.active = isActive;
    panel.count = statIndex;
    panel.rank = typeIndex;
    panel.extra = bonus;
    // The unit type name is looked up from typeIndex, which is also stored in rank and drives the
    // pip in draw().
    String typeName =
        UnitLabels.getUnitTypeName(typeIndex, GameMap.altSpriteFlag, false);
    panel.form.addItem(new LabelItem(typeName));
    // The stat row reads as the stat name with a colon, then the bonus with a plus sign, such as
    // +3 for bonus 3.
    panel.form.addItem(new LabelItem(
        new StringBuffer().append(UnitLabels.getStatName(statIndex, false))
            .append(":").toString(),
        new StringBuffer().append("+").append(bonus).toString(), itemWidth));
    // Exactly one price row appears: the buy price only for an active research offer, and the sell
    // price in the three other cases.
    if (isActive && isResearch)
      panel.form.addItem(new LabelItem("Цена покупки:",
                                       new StringBuffer().append(buyPrice)
                                           .append(" ").append("ЭЕ").toString(),
                                       itemWidth));
    if (!isActive || !isResearch)
      panel.form.addItem(new LabelItem("Цена продажи:",
                                       new StringBuffer().append(sellPrice)
                                           .append(" ").append("ЭЕ").toString(),
                                       itemWidth));
    return panel;
  }

  public static InfoPanel createDevelopmentInfo(int typeIndex, int statIndex,
                                                boolean isActive) {
    // statIndex goes into both variant and count because kind 28 draws its column from count.
    // typeIndex goes to rank for the pip.
    InfoPanel panel = new InfoPanel(28, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = statIndex;
    panel.title = "РАЗВИТИЕ";
    panel.active = isActive;
    panel.count = statIndex;
    panel.rank = typeIndex;
    String typeName =
        UnitLabels.getUnitTypeName(typeIndex, GameMap.altSpriteFlag, false);
    panel.form.addItem(new LabelItem(typeName));
    panel.form.addItem(new LabelItem(UnitLabels.getStatName(statIndex, false),
                                     "+1", itemWidth));
    // The slots row is built from GameMap.pendingTile at this moment, and later changes to it do
    // not alter the text.
    panel.form.addItem(new LabelItem("Слоты:",
                                     Integer.toString(GameMap.pendingTile), itemWidth));
    return panel;
  }

  public static InfoPanel createSuperBonusInfo(boolean isLab, int ref,
                                               int requiredLevel, int price,
                                               int count, boolean isActive,
                                               String desc, String statName) {
    // Kind 18 (isLab) and kind 27 draw the same rankFrames cell from variant, which holds ref.
    InfoPanel panel = new InfoPanel(isLab ? 18 : 27, false);
    panel.variant = ref;
    panel.title = "СУПЕРУДАРЫ";
    panel.active = isActive;
    int itemWidth = panel.form.getWidth();
    panel.form.addItem(new LabelItem(desc));
    // Only the laboratory form lists the required level and the price. In both forms a count of 0
    // or less hides the owned-count row.
    if (isLab) {
      panel.form.addItem(new LabelItem("Доступность:",
                                       new StringBuffer().append(requiredLevel)
                                           .append(" ").append("ур.").toString(),
                                       itemWidth));
      panel.form.addItem(new LabelItem("Цена покупки:",
                                       new StringBuffer().append(price)
                                           .append(" ").append("ЭЕ").toString(),
                                       itemWidth));
    }
    if (count > 0)
      panel.form.addItem(new LabelItem("Количество:",
                                       new StringBuffer().append(count)
                                           .append(" ").append("уд.").toString(),
                                       itemWidth));
    panel.form.addItem(new WrappedText(statName, itemWidth, 4));
    return panel;
  }

  public static InfoPanel createLordInfo(Walker lord, String title,
                                         boolean isSelf, boolean online) {
    // Your own profile uses kind 37. Another lord uses kind 1 when on the local player's side
    // (flipped equals altSpriteFlag) and kind 2 otherwise.
    int infoKind =
        isSelf ? 37 : (lord.flipped == GameMap.altSpriteFlag ? 1 : 2);
    InfoPanel panel = new InfoPanel(infoKind, false);
    panel.variant = lord.tileIndex;
    panel.title = title;
    panel.flipped = lord.flipped;
    int itemWidth = panel.form.getWidth();
    // The name row carries the lord's level as a digit badge in the side colour: -1 when flipped,
    // 1 otherwise. Levels above 10 give a zero-width icon.
    panel.addIconEntry(new LabelItem("Имя:", "", itemWidth), lord.name,
                       lord.effectStage, (lord.flipped ? -1 : 1), true,
                       0);
    if (lord.spareLevel > 0) {
      // spareLevel 1 gives 20, which addIconEntry turns into a zero-width region so only the clan
      // tag shows. Any higher spareLevel gives 100, which adds the badge image.
      int clanLevel = (lord.spareLevel == 1) ? 20 : 100;
      panel.addIconEntry(new LabelItem("Клан:", "", itemWidth), lord.parentName,
                         clanLevel, (lord.flipped ? -1 : 1), true,
                         0);
    }
    panel.form.addItem(new LabelItem("Уровень:",
                                     Integer.toString(lord.effectStage),
                                     itemWidth));
    // Your own panel lists side and online state. Another lord's panel lists army size and the
    // condition text for badgeType.
    if (isSelf) {
      panel.form.addItem(new LabelItem("Сторона:",
                                       lord.flipped ? "Хаос" : "Порядок",
                                       itemWidth));
      panel.form.addItem(new LabelItem("Статус:",
                                       online ? "Онлайн" : "Оффлайн",
                                       itemWidth));
    } else {
      panel.form.addItem(new LabelItem("Армия:",
                                       Integer.toString(lord.reserveLevel),
                                       itemWidth));
      panel.form.addItem(
          new LabelItem(Resources.conditionText(lord.badgeType)));
    }
    // An empty label separates the block of five result counters.
    panel.form.addItem(new LabelItem(""));
    panel.form.addItem(new LabelItem("Побед:",
                                     Integer.toString(lord.pathLength),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Поражений:",
                                     Integer.toString(lord.spareValue),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Ничьих:",
                                     Integer.toString(lord.reserveCount),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Побегов:",
                                     Integer.toString(lord.reserveValue),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Побед подряд:",
                                     Integer.toString(lord.spareCount),
                                     itemWidth));
    // These fields feed draw. For kinds 1 and 2, count gives the level digit, rank 2 gives the
    // status icon and extra gives the level cell. For kind 37, selected (online) picks the lit or
    // dim overlay.
    panel.name = lord.name;
    panel.tag = lord.parentName;
    panel.selected = online;
    panel.count = lord.effectStage;
    panel.rank = lord.badgeType;
    panel.extra = lord.flashStage;
    return panel;
  }

  public static InfoPanel createBattleLog(boolean isSelf, String date,
                                          int result, int world,
                                          int opponentLevel, String player,
                                          int value, int reward) {
    // Kind 10 draws from count, the result, and from flipped, so both must be set before the panel
    // is drawn.
    InfoPanel panel = new InfoPanel(10, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = world;
    panel.title = "ХРОНИКИ";
    panel.name = player;
    panel.count = result;
    String outcome = "";
    // result 1..4 sets both the outcome word and flipped. A win or draw takes the local side, and
    // a loss or escape the other. Any other result leaves the word empty and flipped false.
    switch (result) {
      case 1:
        outcome = "Победа";
        panel.flipped = GameMap.altSpriteFlag;
        break;
      case 2:
        outcome = "Поражение";
        panel.flipped = !GameMap.altSpriteFlag;
        break;
      case 3:
        outcome = "Ничья";
        panel.flipped = GameMap.altSpriteFlag;
        break;
      case 4:
        outcome = "Побег";
        panel.flipped = !GameMap.altSpriteFlag;
        break;
    }
    // Screens 128 pixels wide or less get a one-character separator instead of the spaced one.
    LabelItem vsItem =
        new LabelItem(BaseCanvas.screenWidth > 128 ? " VS " : "x");
    int myColor = Resources.colorOf(GameMap.altSpriteFlag ? -1 : 1);
    int opponentColor =
        Resources.colorOf(GameMap.altSpriteFlag ? 1 : -1);
    // When isSelf is true, the local player goes on the side passed as false and the opponent on
    // the other; false swaps them. The local digit comes from GameMap.rank and the opponent's from
    // opponentLevel, each coloured by its side.
    vsItem.setContent(!isSelf, Resources.badgeDigits, 13 * (GameMap.rank - 1),
                      13, GameMap.player.name, myColor, 0);
    // opponentLevel is also printed in the opponent row below; values outside 1..10 give an offset
    // outside the digit strip.
    vsItem.setContent(isSelf, Resources.badgeDigits, 13 * (opponentLevel - 1), 13,
                      player, opponentColor, 0);
    vsItem.setWidth(itemWidth);
    panel.form.addItem(vsItem);
    panel.form.addItem(new LabelItem("Противник:",
                                     new StringBuffer().append(opponentLevel)
                                         .append(" ").append("ур.").toString(),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Результат:", outcome, itemWidth));
    panel.form.addItem(new LabelItem("Дата:", date, itemWidth));
    // The experience value is appended to an empty string only to turn the int into text.
    panel.form.addItem(new LabelItem("Опыт:",
                                     new StringBuffer().append("").append(value)
                                         .toString(),
                                     itemWidth));
    // The trophies row appears only for a positive reward.
    if (reward > 0)
      panel.form.addItem(new LabelItem("Трофеи:",
                                       new StringBuffer().append(reward)
                                           .append(" ").append("ЭЕ").toString(),
                                       itemWidth));
    return panel;
  }

  /**
   * Marker.layer and Marker.rank are signed levels: the sign chooses the colour and the absolute
   * value the digit. For example, layer -4 gives colorOf(-4) and source x 39. hint goes on the
   * first side and caption on the second.
   */
  public static InfoPanel createDuelReport(Marker item) {
    InfoPanel panel = new InfoPanel(47, false);
    int itemWidth = panel.form.getWidth();
    panel.title = "БИТВА";
    LabelItem vsItem =
        new LabelItem(BaseCanvas.screenWidth > 128 ? " VS " : "x");
    int leftColor = Resources.colorOf(item.layer);
    int rightColor = Resources.colorOf(item.rank);
    vsItem.setContent(false, Resources.badgeDigits,
                      13 * (Math.abs(item.layer) - 1), 13, item.hint,
                      leftColor, 0);
    vsItem.setContent(true, Resources.badgeDigits,
                      13 * (Math.abs(item.rank) - 1), 13, item.caption,
                      rightColor, 0);
    vsItem.setWidth(itemWidth);
    panel.form.addItem(vsItem);
    panel.form.addItem(new LabelItem("Дата:", item.label, itemWidth));
    return panel;
  }

  public static InfoPanel createGuildInfo(int tileSubType, int level,
                                          int cost, String desc) {
    // Kind 35 draws its icon from variant alone. level and cost are kept in count and rank for
    // callers.
    InfoPanel panel = new InfoPanel(35, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = tileSubType;
    panel.count = level;
    panel.rank = cost;
    panel.title = "ГИЛЬДИИ";
    // A guild with level 0 is shown inactive.
    panel.active = (level != 0);
    panel.form.addItem(new WrappedText(desc, itemWidth, 4));
    return panel;
  }

  public static InfoPanel createUnitSelection(boolean isCommand,
                                              int tileSubType, int level,
                                              int cost, String title,
                                              String description,
                                              String[] buildingNames,
                                              String[] buildingDescriptions,
                                              int[] buildingStates) {
    InfoPanel panel = new InfoPanel(30, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = tileSubType;
    panel.count = level;
    panel.rank = cost;
    // isCommand picks the title and is kept in selected. active is set to true even though the
    // constructor already did.
    panel.selected = isCommand;
    panel.title =
        isCommand ? "КОМАНДНЫЙ ЦЕНТР" : "ЗАДАНИЯ";
    panel.active = true;
    panel.form.addItem(new LabelItem(title));
    panel.form.addItem(new WrappedText(description, itemWidth, 4));
    // Only sub-type 7 marks the panel finished.
    if (tileSubType == 7)
      panel.finished = true;
    // The loop runs over buildingNames, so buildingDescriptions and buildingStates must be at
    // least that long.
    for (int i = 0; i < buildingNames.length; i++) {
      // An empty name gives a row with only the description and icon. Sub-type 3 instead puts
      // every name on the value side and forces hasState to false.
      boolean hasState = (buildingNames[i].length() != 0);
      LabelItem buildingItem;
      if (tileSubType == 3) {
        hasState = false;
        buildingItem = new LabelItem("", buildingNames[i], itemWidth);
      } else {
        buildingItem = hasState ? new LabelItem(buildingNames[i], "", itemWidth)
                                : new LabelItem("");
      }
      // Sub-type 0 uses levelSheet in the neutral colour. State 0 gives a zero-width icon with a
      // 13-pixel text offset, so its text lines up with rows that have an icon. State -3 gives
      // valueIndex 3 and x 26.
      if (tileSubType == 0) {
        int color = Resources.colorOf(0);
        int valueIndex = Math.abs(buildingStates[i]);
        int iconX = (valueIndex == 0) ? 0 : 13 * (valueIndex - 1);
        int textOffset = (valueIndex == 0) ? 13 : 0;
        // hasState also serves as setContent's side flag, so rows with a name place their icon on
        // the other side from rows without one.
        buildingItem.setContent(hasState, Resources.levelSheet, iconX,
                                (valueIndex == 0) ? 0 : 13,
                                buildingDescriptions[i], color, textOffset);
      } else {
        // Other sub-types colour the row by the state's sign and show a digit only for an absolute
        // value of 1..10. Anything else becomes a zero-width region with no offset.
        int color = Resources.colorOf(buildingStates[i]);
        int valueIndex = Math.abs(buildingStates[i]);
        if (valueIndex < 1 || valueIndex > 10)
          valueIndex = 0;
        int iconX = (valueIndex == 0) ? 0 : 13 * (valueIndex - 1);
        buildingItem.setContent(hasState, Resources.badgeDigits, iconX,
                                (valueIndex == 0) ? 0 : 13,
                                buildingDescriptions[i], color, 0);
      }
      panel.form.addItem(buildingItem);
    }
    return panel;
  }

  public static InfoPanel createExcavationInfo(boolean isStart,
                                               boolean isPrize,
                                               String message) {
    // Kind 32 draws the same backdrop and emblem whatever the flags, so the flags below only
    // change the text and stored state.
    InfoPanel panel = new InfoPanel(32, false);
    panel.variant = 0;
    panel.title = "ТАЙНИК";
    panel.active = true;
    panel.selected = isStart;
    panel.finished = !isPrize;
    String description;
    // A prize shows the given message. Otherwise isStart chooses between the in-progress text and
    // the invitation to dig.
    if (isPrize)
      description = message;
    else if (isStart)
      description = "Проводятся раскопки";
    else
      description = "Произведя раскопки в этом месте, ты получишь награду.";
    int itemWidth = panel.form.getWidth();
    panel.form.addItem(new WrappedText(description, itemWidth, 1));
    return panel;
  }

  public static InfoPanel createBattleUnits(int tileSubType, int level,
                                            String title, String leftText,
                                            String rightText, String[] names,
                                            String[] descriptions, int[] levels,
                                            int[] actions) {
    // Kind 31 draws from variant, so the sub-type decides both the row layout below and the icon.
    InfoPanel panel = new InfoPanel(31, false);
    panel.title = title;
    panel.variant = tileSubType;
    panel.count = level;
    int itemWidth = panel.form.getWidth();
    panel.form.addItem(new LabelItem(leftText, rightText, itemWidth));
    // The text offset is the width of "10.", so the names of rows numbered 1 to 10 start in one
    // column.
    int gap = BaseCanvas.defaultFont.stringWidth("10.");
    for (int i = 0; i < names.length; i++)
      if (tileSubType == -1 || tileSubType < -2) {
        panel.addIconEntry(new LabelItem(new StringBuffer().append(i + 1).append(".")
                                             .toString(),
                                         descriptions[i], itemWidth),
                           names[i], Math.abs(levels[i]), levels[i],
                           false, gap);
      } else if (tileSubType == -2) {
        // The -2 rows have a name with a digit badge on one side and a description with a flag on
        // the other. The flag cell is x 16 for a positive level and 48 for a negative one, and an
        // out-of-range level drops both icons to zero width.
        int color = Resources.colorOf(levels[i]);
        LabelItem unitItem = new LabelItem("", "", itemWidth);
        int valueIndex = Math.abs(levels[i]);
        if (valueIndex < 1 || valueIndex > 10)
          valueIndex = 0;
        int digitX = (valueIndex == 0) ? 0 : 13 * (valueIndex - 1);
        int digitWidth = (valueIndex == 0) ? 0 : 13;
        int flagX = (valueIndex == 0) ? 0 : (levels[i] > 0 ? 16 : 48);
        int flagWidth = (valueIndex == 0) ? 0 : 16;
        unitItem.setContent(false, Resources.badgeDigits, digitX, digitWidth,
                            names[i], color, 0);
        unitItem.setContent(true, Resources.flagSheet, flagX, flagWidth, descriptions[i],
                            Resources.colorOf(0), 0);
        panel.form.addItem(unitItem);
      } else {
        int color = Resources.colorOf(levels[i]);
        LabelItem unitItem = new LabelItem(new StringBuffer().append(i + 1).append(".")
                                               .toString(),
                                           "", itemWidth);
        int valueIndex = Math.abs(levels[i]);
        // The level badge is drawn only for an absolute value of 1..10. Otherwise the icon has
        // zero width but the text keeps the same gap.
        if (valueIndex > 0 && valueIndex <= 10)
          unitItem.setContent(false, Resources.badgeDigits, 13 * (valueIndex - 1), 13,
                              names[i], color, gap);
        else
          unitItem.setContent(false, Resources.badgeDigits, 0, 0, names[i],
                              color, gap);
        // The description side always uses the neutral colour. action 0 gives a zero-width icon
        // with offset 13 to keep the text aligned, and action -2 reads x 13.
        color = Resources.colorOf(0);
        valueIndex = Math.abs(actions[i]);
        if (valueIndex == 0)
          unitItem.setContent(true, Resources.levelSheet, 0, 0, descriptions[i],
                              color, 13);
        else
          unitItem.setContent(true, Resources.levelSheet, 13 * (valueIndex - 1), 13,
                              descriptions[i], color, 0);
        panel.form.addItem(unitItem);
      }
    return panel;
  }

  public static InfoPanel createMineInfo(int tileSubType, String desc) {
    // Kind 4 draws a fixed cell, so tileSubType in variant does not change the icon.
    InfoPanel panel = new InfoPanel(4, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = tileSubType;
    panel.title = "ШАХТА";
    panel.form.addItem(new WrappedText(desc, itemWidth, 1));
    return panel;
  }

  public static InfoPanel createPortalInfo(int tileSubType, int level,
                                           boolean hasSubTiles, String desc) {
    InfoPanel panel = new InfoPanel(5, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = tileSubType;
    panel.title = "ПОРТАЛ";
    // selected and count drive draw's kind 5. Level 2 swaps the tile frames on blink, while level
    // 1 adds the side flag.
    panel.selected = hasSubTiles;
    panel.count = level;
    panel.form.addItem(new WrappedText(desc, itemWidth, 4));
    return panel;
  }

  public static InfoPanel createCaptureEvent(boolean hasCommand, String title) {
    // Kind 36 draws its overlay from the GameMap flags at draw time rather than from the fields
    // set here.
    InfoPanel panel = new InfoPanel(36, false);
    int itemWidth = panel.form.getWidth();
    panel.title = title;
    panel.selected = hasCommand;
    String desc = "";
    // effectFlag gives the captured-by-the-enemy text, and blinkFlag, when also set, replaces it.
    // Under blinkFlag, an effectTimer of 0 gives the command-centre text or the capture hint
    // depending on hasCommand, and a non-zero value gives the captured text. altSpriteFlag picks
    // which side's name is inserted. With neither flag set, desc stays empty.
    if (GameMap.effectFlag)
      desc = new StringBuffer()
                 .append("Захвачено Лордами ")
                 .append(GameMap.altSpriteFlag ? "Порядка" : "Хаоса")
                 .append("\nУничтожь всех врагов чтобы освободить планету.")
                 .toString();
    if (GameMap.blinkFlag) {
      if (GameMap.effectTimer == 0) {
        if (hasCommand)
          desc = new StringBuffer()
                     .append("Командный Центр ")
                     .append(GameMap.altSpriteFlag ? "Порядка" : "Хаоса")
                     .append(".\nЗахватив его, ты установишь полный контроль над этой планетой.")
                     .toString();
        else
          desc = "Захвати Командный Центр и планета перейдет под твой контроль!";
      } else
        desc = new StringBuffer()
                   .append("Планета захвачена!\nЕе ресурсы в твоих руках. Уничтожай Лордов ")
                   .append(GameMap.altSpriteFlag ? "Порядка" : "Хаоса")
                   .append(" и получишь достойное вознаграждение!")
                   .toString();
    }
    panel.form.addItem(new WrappedText(desc, itemWidth, 1));
    return panel;
  }

  public static InfoPanel createAttackReport(Walker lord, boolean isDefendMode) {
    // Kind 29 draws like a foreign lord, with the unitSheet column chosen by flipped.
    InfoPanel panel = new InfoPanel(29, false);
    panel.variant = lord.tileIndex;
    panel.flipped = lord.flipped;
    panel.title = "НАПАДЕНИЕ";
    int itemWidth = panel.form.getWidth();
    // isDefendMode chooses the header wording. The header label gets no item width, unlike the
    // name row of createLordInfo.
    panel.addIconEntry(
        new LabelItem(isDefendMode ? "На тебя напал " : "Ты напал на "),
        lord.name, lord.effectStage, (lord.flipped ? -1 : 1),
        true, 0);
    panel.form.addItem(new LabelItem("На удар - 2 мин."));
    // Same clan rule as createLordInfo: spareLevel 1 shows the tag alone, and any higher value
    // adds the badge image.
    if (lord.spareLevel > 0) {
      int clanLevel = (lord.spareLevel == 1) ? 20 : 100;
      panel.addIconEntry(new LabelItem("Клан:", "", itemWidth), lord.parentName,
                         clanLevel, (lord.flipped ? -1 : 1), true,
                         0);
    }
    panel.form.addItem(new LabelItem("Уровень:",
                                     Integer.toString(lord.effectStage),
                                     itemWidth));
    panel.form.addItem(
        new LabelItem("Армия:", Integer.toString(lord.reserveLevel), itemWidth));
    panel.form.addItem(
        new LabelItem(Resources.conditionText(lord.badgeType)));
    panel.form.addItem(new LabelItem(""));
    panel.form.addItem(new LabelItem("Побед:",
                                     Integer.toString(lord.pathLength),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Поражений:",
                                     Integer.toString(lord.spareValue),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Ничьих:",
                                     Integer.toString(lord.reserveCount),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Побегов:",
                                     Integer.toString(lord.reserveValue),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Побед подряд:",
                                     Integer.toString(lord.spareCount),
                                     itemWidth));
    // No tag or online flag is stored here, because kind 29 only uses count, rank, extra and
    // flipped.
    panel.name = lord.name;
    panel.count = lord.effectStage;
    panel.rank = lord.badgeType;
    panel.extra = lord.flashStage;
    return panel;
  }

  public static InfoPanel createLordProfile(Walker lord, int maxLevel) {
    InfoPanel panel = new InfoPanel(19, false);
    panel.variant = lord.tileIndex;
    // The title is a fixed prefix followed by the lord's name.
    panel.title =
        new StringBuffer().append("Лорд... ").append(lord.name).toString();
    panel.flipped = lord.flipped;
    int itemWidth = panel.form.getWidth();
    panel.addIconEntry(new LabelItem("Имя:", "", itemWidth), lord.name,
                       lord.effectStage, (lord.flipped ? -1 : 1), true,
                       0);
    if (lord.spareLevel > 0) {
      int clanLevel = (lord.spareLevel == 1) ? 20 : 100;
      panel.addIconEntry(new LabelItem("Клан:", "", itemWidth), lord.parentName,
                         clanLevel, (lord.flipped ? -1 : 1), true,
                         0);
    }
    panel.form.addItem(new LabelItem("Уровень:",
                                     Integer.toString(lord.effectStage),
                                     itemWidth));
    // The maximum-level row appears only while maxLevel is above the current level.
    if (maxLevel > lord.effectStage)
      panel.form.addItem(new LabelItem("Макс. уровень:",
                                       Integer.toString(maxLevel), itemWidth));
    // The experience row shows barMax, and the next row shows barValue minus barMax. barValue 500
    // and barMax 320 print 180.
    panel.form.addItem(
        new LabelItem("Опыт:", Integer.toString(GameMap.barMax), itemWidth));
    // The caption is the next-level template with the level plus one filled in, followed by a
    // colon.
    panel.form.addItem(new LabelItem(
        new StringBuffer()
            .append(
                AppUtils.format("До &1 ур.", Integer.toString(lord.effectStage + 1)))
            .append(":").toString(),
        Integer.toString(GameMap.barValue - GameMap.barMax), itemWidth));
    // scoreText is shown as given, without formatting.
    panel.form.addItem(new LabelItem("Энергия:", GameMap.scoreText, itemWidth));
    panel.form.addItem(new LabelItem("Слоты:",
                                     Integer.toString(GameMap.pendingTile), itemWidth));
    panel.form.addItem(
        new LabelItem(Resources.conditionText(lord.badgeType)));
    panel.form.addItem(new LabelItem(""));
    panel.form.addItem(new LabelItem("Побед:",
                                     Integer.toString(lord.pathLength),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Поражений:",
                                     Integer.toString(lord.spareValue),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Ничьих:",
                                     Integer.toString(lord.reserveCount),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Побегов:",
                                     Integer.toString(lord.reserveValue),
                                     itemWidth));
    panel.form.addItem(new LabelItem("Побед подряд:",
                                     Integer.toString(lord.spareCount),
                                     itemWidth));
    // Only count, rank and extra are stored, since kind 19 draws like the other lord kinds.
    panel.count = lord.effectStage;
    panel.rank = lord.badgeType;
    panel.extra = lord.flashStage;
    return panel;
  }

  public static InfoPanel createLocation(int tileSubType, int planetId,
                                         int portalCount, int mineCount,
                                         String planetName, String desc) {
    InfoPanel panel = new InfoPanel(20, false);
    panel.variant = tileSubType;
    panel.title = "МЕСТОПОЛОЖЕНИЕ";
    int itemWidth = panel.form.getWidth();
    // planetId fills &1 and planetName fills &2. The third value is empty.
    panel.form.addItem(new WrappedText(
        AppUtils.fillPlaceholders(
            "Ты находишься на &1-й зоне планеты &2. \nИспользуй челнок для перелетов между планетами.",
            Integer.toString(planetId), planetName, ""),
        itemWidth, 4));
    panel.form.addItem(
        new LabelItem("Шахты:", Integer.toString(mineCount), itemWidth));
    panel.form.addItem(new LabelItem("Порталы:", Integer.toString(portalCount),
                                     itemWidth));
    panel.form.addItem(new WrappedText(desc, itemWidth, 4));
    return panel;
  }

  public static InfoPanel createMessage(int infoKind, int world,
                                        String sender, int ref, String date,
                                        String body) {
    // The caller passes the kind itself, and 22 also switches the label to the recipient
    // form.
    InfoPanel panel = new InfoPanel(infoKind, false);
    int itemWidth = panel.form.getWidth();
    panel.title = "СООБЩЕНИЕ";
    panel.variant = world;
    // ref is signed: its absolute value picks the digit badge and its sign the colour. ref -7
    // gives source x 78 and colorOf(-7). Values above 10 show the sender without a badge.
    panel.addIconEntry(
        new LabelItem(new StringBuffer()
                          .append(infoKind == 22 ? "Кому" : "От кого")
                          .append(":").toString(),
                      "", itemWidth),
        sender, Math.abs(ref), ref, true, 0);
    panel.form.addItem(new LabelItem("Время:", date, itemWidth));
    panel.form.addItem(new LabelItem(""));
    panel.form.addItem(new WrappedText(body, itemWidth, 4));
    panel.name = sender;
    panel.count = ref;
    return panel;
  }

  public static InfoPanel createMessageList(boolean isInbox) {
    // Kind 24 marks incoming and 25 outgoing. variant 1 makes draw show a mark cell rather than
    // the flag or badge.
    InfoPanel panel = new InfoPanel(isInbox ? 24 : 25, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = 1;
    panel.title = "СООБЩЕНИЯ";
    panel.form.addItem(new WrappedText(isInbox ? "Входящие сообщения"
                                               : "Исходящие сообщения",
                                       itemWidth, 1));
    return panel;
  }

  public static InfoPanel createDescription(int tileSubType, String title,
                                            String description) {
    // Kind 34 draws only for variants 100, 0, -1 and 1, so other sub-types show the frame without
    // an icon.
    InfoPanel panel = new InfoPanel(34, false);
    int itemWidth = panel.form.getWidth();
    panel.variant = tileSubType;
    panel.title = title;
    panel.form.addItem(new WrappedText(description, itemWidth, 1));
    return panel;
  }

  public static InfoPanel createMailCompose(boolean isReply, String to,
                                            String subject) {
    InfoPanel panel = new InfoPanel(23, false);
    panel.title = "СООБЩЕНИЕ";
    // A reply sets rank to 1, which adds badgeImage in kind 23.
    panel.rank = isReply ? 1 : 0;
    // Ten pixels narrower than the list, so widgets placed at posX 5 keep a 5-pixel margin on both
    // sides.
    int itemWidth = panel.form.getWidth() - 10;
    // Replaces Resources.inputField and Resources.sharedField. Code reading those slots sees these
    // fields until another factory here overwrites them.
    Resources.inputField = new InputField(3, 151, itemWidth);
    Resources.inputField.posX = 5;
    Resources.sharedField = new TextField(subject == to ? 9 : 32, 19, 80);
    Resources.sharedField.setText(subject);
    Resources.sharedField.posX = 5;
    // With no recipient, the shared field becomes an editable row and the label gets the row width
    // left over by the field. With a recipient, a fixed label is shown and the shared field is
    // never added to the form, though it still holds subject.
    if (to == null || to.equals("")) {
      Row row = new Row(itemWidth, Resources.sharedField.getHeight() + 6);
      panel.form.addItem(row);
      LabelItem label = new LabelItem("Кому:");
      label.setHorizontalMargins(itemWidth - Resources.sharedField.getWidth(), 0);
      row.posX = 5;
      row.addItem(label);
      row.addItem(Resources.sharedField);
    } else
      panel.form.addItem(new LabelItem("Кому:", to, itemWidth));
    // The empty label puts a blank line between the recipient and the body field.
    panel.form.addItem(new LabelItem(""));
    panel.form.addItem(Resources.inputField);
    // Both fields get the same background colour value used for the other input fields in this
    // class.
    Resources.sharedField.backColor = 2368548;
    Resources.inputField.backColor = 2368548;
    return panel;
  }

  public static InfoPanel createClanRequest(int clanOp, String lordName) {
    InfoPanel panel = new InfoPanel(23, false);
    int itemWidth = panel.form.getWidth() - 10;
    panel.title = "СООБЩЕНИЕ";
    // rank keeps clanOp, so kind 23 draws its badge for any positive operation.
    panel.rank = clanOp;
    // Prefilled with lordName, so an operation can start with a name already entered.
    Resources.sharedField = new TextField(clanOp == 3 ? 3 : 8, 19, 80);
    Resources.sharedField.posX = 5;
    Resources.sharedField.setText(lordName);
    String fieldTitle = "";
    String description = "Укажи имя Лорда, ";
    // clanOp picks the title, the field caption and the description. An operation not listed keeps
    // the default title, an empty caption and the bare description start.
    switch (clanOp) {
      case 5:
        panel.title = "ПОКИНУТЬ";
        fieldTitle = "Передать";
        description = new StringBuffer()
                          .append(description)
                          .append("которому хочешь передать права Мастера Клана.\nЕсли оставишь поле пустым Мастером станет наиболее активный Лорд.")
                          .toString();
        break;
      case 2:
        panel.title = "ПРИГЛАСИТЬ";
        fieldTitle = "Пригласить";
        description = new StringBuffer()
                          .append(description)
                          .append("которого хочешь пригласить в клан")
                          .toString();
        break;
      case 3:
        panel.title = "ЗАПРОС";
        fieldTitle = "Вступить в";
        description = "Укажи тэг клана, в который хочешь вступить.";
        break;
      case 4:
        panel.title = "ИСКЛЮЧИТЬ";
        fieldTitle = "Исключить";
        description = new StringBuffer()
                          .append(description)
                          .append("которого хочешь исключить из клана.")
                          .toString();
        break;
    }
    // Leaving (5) only asks for confirmation unless the player's spareLevel is 2. In that case,
    // and for every other operation, the description and the name row follow. The shared field is
    // still created and coloured when it is not added.
    if (clanOp == 5 && GameMap.player.spareLevel != 2)
      panel.form.addItem(new WrappedText(
          "Отправить уведомление о покидании клана?", itemWidth, 1));
    else {
      panel.form.addItem(new WrappedText(description, itemWidth, 1));
      Row row = new Row(itemWidth, Resources.sharedField.getHeight() + 6);
      panel.form.addItem(row);
      LabelItem label =
          new LabelItem(new StringBuffer().append(fieldTitle).append(":")
                            .toString());
      label.setHorizontalMargins(itemWidth - Resources.sharedField.getWidth(), 0);
      row.posX = 5;
      row.addItem(label);
      row.addItem(Resources.sharedField);
    }
    Resources.sharedField.backColor = 2368548;
    return panel;
  }

  public static InfoPanel createModerationInfo(int actionIndex) {
    InfoPanel panel = new InfoPanel(39, false);
    panel.variant = actionIndex;
    // Also writes actionIndex into GameMap.idleTicks, a shared value outside this panel.
    GameMap.idleTicks = actionIndex;
    panel.title = "МОДЕРИРОВАНИЕ";
    String actionName = "";
    // An index other than 1, 4, 5 or 6 leaves the action name empty, so the row caption is only a
    // colon and name is empty.
    switch (actionIndex) {
      case 1:
        actionName = "Забанить";
        break;
      case 4:
        actionName = "Кикнуть";
        break;
      case 5:
        actionName = "Предупредить";
        break;
      case 6:
        actionName = "Разбанить";
        break;
    }
    int itemWidth = panel.form.getWidth() - 10;
    Resources.inputField = new InputField(3, 151, itemWidth);
    Resources.inputField.posX = 5;
    Resources.sharedField = new TextField(9, 19, 80);
    Resources.sharedField.posX = 5;
    Row row = new Row(itemWidth, Resources.sharedField.getHeight() + 6);
    panel.form.addItem(row);
    LabelItem label =
        new LabelItem(new StringBuffer().append(actionName).append(":")
                          .toString());
    label.setHorizontalMargins(itemWidth - Resources.sharedField.getWidth(), 0);
    row.posX = 5;
    row.addItem(label);
    row.addItem(Resources.sharedField);
    panel.form.addItem(new LabelItem(""));
    panel.form.addItem(Resources.inputField);
    Resources.sharedField.backColor = 2368548;
    Resources.inputField.backColor = 2368548;
    panel.name = actionName;
    return panel;
  }

  public static InfoPanel createAuthInfo(String lordName, String clanTag,
                                         int levelInfo, boolean flag) {
    // A positive level shows the name with the level badge under kind 43. Otherwise a registration
    // prompt is shown under kind 44.
    InfoPanel panel = new InfoPanel((levelInfo > 0) ? 43 : 44, false);
    panel.title = "АВТОРИЗАЦИЯ";
    int itemWidth = panel.form.getWidth();
    panel.variant = 0;
    panel.flipped = flag;
    // The side colour comes from flag: -1 when set, 1 otherwise, matching the value stored in
    // flipped.
    if (levelInfo > 0) {
      panel.addIconEntry(new LabelItem("Имя:", "", itemWidth), lordName,
                         levelInfo, (flag ? -1 : 1), true, 0);
      panel.form.addItem(new LabelItem("Уровень:",
                                       Integer.toString(levelInfo), itemWidth));
    } else
      panel.form.addItem(
          new WrappedText("Необходимо пройти регистрацию", itemWidth, 1));
    panel.name = lordName;
    panel.tag = clanTag;
    panel.count = levelInfo;
    return panel;
  }

  public static InfoPanel createLoginForm(boolean isIntro) {
    InfoPanel panel = new InfoPanel((isIntro) ? 42 : 41, false);
    int itemWidth = panel.form.getWidth();
    panel.title = "АВТОРИЗАЦИЯ";
    if (!isIntro) {
      // The fields are centred: width is itemWidth less 20, capped at 100, and the left edge
      // splits the remainder. An itemWidth of 176 gives width 100 and left 38.
      int fieldWidth = itemWidth - 20;
      if (fieldWidth > 100)
        fieldWidth = 100;
      int fieldLeft = (itemWidth - fieldWidth) / 2;
      LabelItem nameLabel = new LabelItem("Имя");
      nameLabel.posX = fieldLeft;
      LabelItem passwordLabel = new LabelItem("Пароль");
      passwordLabel.posX = fieldLeft;
      Resources.firstField = new TextField(8, 19, 100);
      Resources.firstField.centerVertically(Resources.firstField.getHeight() + 4);
      // Both fields start with the stored login and password from Resources.
      Resources.firstField.setText(Resources.login);
      Resources.firstField.posX = fieldLeft;
      Resources.secondField = new TextField(8, 19, 100);
      Resources.secondField.centerVertically(Resources.secondField.getHeight() + 4);
      Resources.secondField.setText(Resources.password);
      Resources.secondField.posX = fieldLeft;
      panel.form.addItem(nameLabel);
      panel.form.addItem(Resources.firstField);
      panel.form.addItem(passwordLabel);
      panel.form.addItem(Resources.secondField);
      Resources.firstField.backColor = 2368548;
      Resources.secondField.backColor = 2368548;
    } else {
      // The intro variant (kind 42) has no input fields, so firstField and secondField keep
      // whatever an earlier form set.
      String intro =
          "Космос разделен на два лагеря: закон и порядок противостоит своеволию и независимости.\nТрадиции приняли вызов нового мира. Перед каждым Лордом стоит выбор пути, так как в грядущий конфликт будет вовлечена вся Галактика.\nПравильный выбор ведет к победе!\n";
      panel.form.addItem(new WrappedText(intro, itemWidth, 1));
    }
    return panel;
  }

  public static InfoPanel createSettings() {
    // A null result or fewer than four bytes falls back to all zeros. Only bytes 0..2 are read,
    // one per checkbox, and only the value 1 ticks a box.
    byte[] rms = Resources.readSettings();
    if (rms == null || rms.length < 4)
      rms = new byte[] {0, 0, 0, 0};
    // The only overlay panel. Its list fills the text area and draw paints nothing for it.
    InfoPanel panel = new InfoPanel(45, true);
    panel.title = "НАСТРОЙКИ";
    // One width, taken from the first label plus 40, is used for all three checkboxes so they
    // share a left edge centred in textWidth.
    int checkWidth = BaseCanvas.defaultFont.stringWidth("Анимация") + 40;
    int checkLeft = (ArmyScreen.textWidth - checkWidth) / 2;
    String[] labels = {"Анимация", "Подсказки",
                       "Звук"};
    for (int i = 0; i < labels.length; i++) {
      CheckBox checkBox = new CheckBox(labels[i], rms[i] == 1);
      checkBox.posX = checkLeft;
      checkBox.setHorizontalMargins(checkWidth, 5);
      checkBox.centerVertically(checkBox.getHeight() + 6);
      panel.form.addItem(checkBox);
    }
    return panel;
  }

  public static InfoPanel createFactionInfo(boolean isChaos) {
    InfoPanel panel = new InfoPanel(46, false);
    panel.title = isChaos ? "ХАОС" : "ПОРЯДОК";
    // count -1 for one side and 1 for the other feeds draw's kind 46, which compares it with
    // Resources.selectedSide.
    panel.count = isChaos ? -1 : 1;
    int itemWidth = panel.form.getWidth() - 10;
    String desc =
        isChaos
            ? "Во главе \"несвободных\" был человек, наделенный необычными способностями, превосходящий в силе, интеллекте всех остальных. Он в одиночку бросил вызов старому обществу и стал героем нового мира. Так началось противостояние."
            : "Первый провозгласил порядок. Он создал идеальную систему государственности, в которой царила гармония и порядок. Образование и наука позволили создать технологии выработки дешевой энергии, а искусное управление свело социальное разделение до минимума.";
    panel.form.addItem(new WrappedText(desc, itemWidth, 1));
    return panel;
  }

  public static InfoPanel createRegistrationInfo() {
    InfoPanel panel = new InfoPanel(40, false);
    panel.title = "РЕГИСТРАЦИЯ";
    int itemWidth = panel.form.getWidth() - 10;
    // Both fields are narrower than on the login form. Only the name field is prefilled, from
    // Resources.login.
    Resources.firstField = new TextField(8, 19, 70);
    Resources.firstField.setText(Resources.login);
    Resources.firstField.posX = 5;
    Resources.secondField = new TextField(8, 19, 70);
    Resources.secondField.posX = 5;
    panel.form.addItem(new WrappedText(
        "Выбери имя своего Лорда и пароль для входа в игру.", itemWidth, 1));
    Row row1 = new Row(itemWidth, Resources.firstField.getHeight() + 6);
    panel.form.addItem(row1);
    LabelItem label1 = new LabelItem("Имя");
    // The label gets the row width left over by the field, as in the other labelled rows.
    label1.setHorizontalMargins(itemWidth - Resources.firstField.getWidth(), 0);
    row1.posX = 5;
    row1.addItem(label1);
    row1.addItem(Resources.firstField);
    Row row2 = new Row(itemWidth, Resources.secondField.getHeight() + 6);
    panel.form.addItem(row2);
    LabelItem label2 = new LabelItem("Пароль");
    label2.setHorizontalMargins(itemWidth - Resources.secondField.getWidth(), 0);
    row2.posX = 5;
    row2.addItem(label2);
    row2.addItem(Resources.secondField);
    Resources.firstField.backColor = 2368548;
    Resources.secondField.backColor = 2368548;
    return panel;
  }

  public static InfoPanel createClanCreation() {
    // Sets MultiTapField.mode to 1 as shared state before the fields are built. It stays set after
    // this call returns.
    MultiTapField.mode = 1;
    InfoPanel panel = new InfoPanel(57, false);
    panel.title = "СОЗДАТЬ";
    int itemWidth = panel.form.getWidth() - 10;
    // secondField takes the tag, inputField the clan name and sharedField the fee, which starts at
    // "100".
    Resources.secondField = new TextField(3, 19, 40);
    Resources.secondField.posX = 5;
    Resources.sharedField = new TextField(4, 1, 70);
    Resources.sharedField.posX = 5;
    Resources.sharedField.setText("100");
    Resources.inputField = new InputField(1, 151, itemWidth);
    Resources.inputField.posX = 5;
    panel.form.addItem(new WrappedText(
        "Выбери имя своего клана и 3-х буквенный тэг для него.", itemWidth, 1));
    Row row1 = new Row(itemWidth, Resources.secondField.getHeight() + 6);
    panel.form.addItem(row1);
    LabelItem label1 = new LabelItem("Тэг");
    label1.setHorizontalMargins(itemWidth - Resources.secondField.getWidth(), 0);
    row1.posX = 5;
    row1.addItem(label1);
    row1.addItem(Resources.secondField);
    LabelItem label2 = new LabelItem("Имя");
    label2.posX = 5;
    panel.form.addItem(label2);
    panel.form.addItem(Resources.inputField);
    panel.form.addItem(new WrappedText(
        "Установи вступительный взнос для новых членов клана (не более 1000 ЭЕ)",
        itemWidth, 1));
    // The fee row's height comes from the tag field, while its label spacing comes from the fee
    // field.
    Row row2 = new Row(itemWidth, Resources.secondField.getHeight() + 6);
    panel.form.addItem(row2);
    LabelItem label3 = new LabelItem("Взнос");
    label3.setHorizontalMargins(itemWidth - Resources.sharedField.getWidth(), 0);
    row2.posX = 5;
    row2.addItem(label3);
    row2.addItem(Resources.sharedField);
    Resources.inputField.backColor = 2368548;
    Resources.secondField.backColor = 2368548;
    Resources.sharedField.backColor = 2368548;
    return panel;
  }

  public static InfoPanel createClanMotto(String motto) {
    InfoPanel panel = new InfoPanel(58, false);
    int itemWidth = panel.form.getWidth() - 10;
    panel.title = "ДЕВИЗ";
    panel.form.addItem(new WrappedText(
        "Установи девиз своего клана (не более 64 символов)", itemWidth, 1));
    // Replaces Resources.inputField and prefills it with the current motto.
    Resources.inputField = new InputField(2, 151, itemWidth);
    Resources.inputField.posX = 5;
    Resources.inputField.setText(motto);
    panel.form.addItem(Resources.inputField);
    Resources.inputField.backColor = 2368548;
    return panel;
  }

  public static InfoPanel createClanInfo(boolean isMember, int level,
                                         int donation, String status,
                                         String tag, String description,
                                         int faction, int memberCount,
                                         int score, int cash, int entryFee,
                                         String master, String motto) {
    InfoPanel panel = new InfoPanel(53, false);
    int itemWidth = panel.form.getWidth();
    panel.title = new StringBuffer().append("КЛАН ").append(tag).toString();
    panel.variant = level;
    panel.form.addItem(new WrappedText(
        new StringBuffer().append("Клан ").append(description).toString(),
        itemWidth, 1));
    // faction is passed as the side with value 0, so the tag shows in the faction colour without a
    // badge.
    panel.addIconEntry(new LabelItem("Тэг:", "", itemWidth), tag, 0, faction,
                       true, 0);
    // Members see their status and contribution. Others see the master's name instead.
    if (isMember) {
      panel.form.addItem(new LabelItem("Твой статус:", status, itemWidth));
      panel.form.addItem(new LabelItem("Твой вклад:",
                                       Integer.toString(donation), itemWidth));
    } else
      panel.form.addItem(new LabelItem("Мастер:", master, itemWidth));
    panel.form.addItem(
        new LabelItem("Рейтинг:", Integer.toString(score), itemWidth));
    panel.form.addItem(new LabelItem("Лордов:",
                                     Integer.toString(memberCount), itemWidth));
    // The treasury row appears only for members. The entry fee row is always shown.
    if (isMember)
      panel.form.addItem(new LabelItem("Казна:",
                                       new StringBuffer()
                                           .append(Integer.toString(cash))
                                           .append(" ЭЕ").toString(),
                                       itemWidth));
    panel.form.addItem(new LabelItem("Взнос:",
                                     new StringBuffer()
                                         .append(Integer.toString(entryFee))
                                         .append(" ЭЕ").toString(),
                                     itemWidth));
    // Because && short-circuits, motto is only read for members, so a non-member call does not
    // touch it.
    if (isMember && motto.length() > 0)
      panel.form.addItem(new WrappedText(new StringBuffer()
                                             .append("Девиз клана: ")
                                             .append(motto).toString(),
                                         itemWidth, 4));
    // name keeps the tag, selected keeps membership, and flipped records whether faction is -1.
    panel.name = tag;
    panel.selected = isMember;
    panel.flipped = (faction == -1);
    return panel;
  }

  public static InfoPanel createBalanceReport(String summary, int count,
                                              int score) {
    InfoPanel panel = new InfoPanel(38, false);
    panel.title = "БАЛАНС СИЛ";
    panel.variant = 0;
    panel.count = 0;
    // count becomes the side that leads: -1 when count is larger, 1 when score is larger, 0 on a
    // tie. draw's kind 38 reads it.
    if (count > score)
      panel.count = -1;
    if (score > count)
      panel.count = 1;
    int itemWidth = panel.form.getWidth() - 10;
    // Newlines before and after pad the summary by one line on each side.
    summary = new StringBuffer().append('\n').append(summary).append('\n')
                  .toString();
    panel.form.addItem(new WrappedText(summary, itemWidth, 1));
    int color = Resources.colorOf(0);
    int flagSize = 32;
    int textWidth = BaseCanvas.defaultFont
                        .stringWidth(Integer.toString(Math.max(count, score)));
    // The gap splits the width left after two 32-pixel flag allowances and the wider number into
    // three parts. An itemWidth of 166 with a text width of 28 gives 24.
    int gap = (itemWidth - flagSize - flagSize - textWidth) / 3;
    LabelItem resultItem = new LabelItem("", "", itemWidth);
    // score goes on the first side with the flag cell at x 16, and count on the other side at x
    // 48, each 16 wide. The two spaces keep each number away from its flag.
    resultItem.setContent(false, Resources.flagSheet, flagSize / 2, flagSize / 2,
                          new StringBuffer().append("  ").append(score)
                              .toString(),
                          color, gap);
    resultItem.setContent(true, Resources.flagSheet, flagSize / 2 * 3,
                          flagSize / 2,
                          new StringBuffer().append(count).append("  ")
                              .toString(),
                          color, gap);
    panel.form.addItem(resultItem);
    return panel;
  }

  public static InfoPanel createNotice(String title, String desc,
                                       boolean shortText) {
    InfoPanel panel = new InfoPanel(50, false);
    int itemWidth = panel.form.getWidth() - 10;
    panel.title = title;
    // shortText picks 1 or 4 as WrappedText's third argument, the same two values the other
    // factories use.
    panel.form.addItem(new WrappedText(desc, itemWidth, shortText ? 1 : 4));
    return panel;
  }

  public static InfoPanel createBattleUnitsNotice(int tileSubType, String title,
                                                  String description) {
    // Kind 51 draws the neutral sheet with the silver badge. tileSubType is kept in variant but
    // does not change that icon.
    InfoPanel panel = new InfoPanel(51, false);
    int itemWidth = panel.form.getWidth() - 10;
    panel.title = title;
    panel.variant = tileSubType;
    panel.form.addItem(new WrappedText(description, itemWidth, 1));
    return panel;
  }

  /**
   * Adds a row with an icon before the text. value 1..10 shows that digit badge, 100 shows the
   * badge image 11 wide, and anything else a zero-width region, so only the text shows. side picks
   * the colour by sign.
   */
  private void addIconEntry(LabelItem item, String text, int value, int side,
                            boolean right, int offset) {
    // The colour depends only on the sign carried in side. The value only chooses the icon region,
    // and the item is added to the form after its content is set.
    int color = Resources.colorOf(side);
    if (value > 0 && value <= 10)
      item.setContent(right, Resources.badgeDigits, 13 * (value - 1), 13, text,
                      color, offset);
    else if (value == 100)
      item.setContent(right, Resources.badgeImage, 0, 11, text, color,
                      offset);
    else
      item.setContent(right, Resources.badgeDigits, 0, 0, text, color,
                      offset);
    this.form.addItem(item);
  }
}
