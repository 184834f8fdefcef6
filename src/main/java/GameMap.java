/*
 * Runs a tile-map screen as a singleton widget. loadMap parses a byte array into three
 * TiledLayers, a per-cell blocked-flags grid and the pixel positions of six fixed buildings, then
 * calls updateScroll to centre the view on the player. Each frame, update steps building
 * animations, units, the player and short-lived trail sprites and reports whether anything moved.
 * paintContent draws everything offset by the shared scrollX/scrollY, and paintBackground adds the
 * HUD and key icons. handleKey sends some key codes to the popup menu or info panels and the rest
 * to player movement. getInstance must run before any static helper that uses player or the
 * sprites, since the constructor creates them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import ui.widgets.BaseCanvas;
import ui.widgets.Widget;

public final class GameMap extends Widget {
   /**
    * Singleton; clearInstance drops it, so the next getInstance rebuilds the player and sprites,
    * because the constructor reassigns those static fields.
    */
   private static GameMap instance;
   private MainCanvas core;
   public static String superstrikeText = Integer.toString(0);
   public static String scoreText = Integer.toString(0);
   public static String levelText = Integer.toString(1);
   public static boolean useAltAssets = false;
   public static boolean altSpriteFlag = true;
   public static boolean showSprites = true;
   public static boolean effectFlag = false;
   public static boolean blinkFlag = false;
   public static boolean excavating = false;
   public static boolean requestPending = false;
   public static int[] tileCounts = new int[9];
   public static int[] tileLimits = new int[9];
   public static int effectTimer = 0;
   public static int superstrikeType = 0;
   public static int superstrikeCount = 0;
   public static int pendingTile = 0;
   public static int trainingCount = 0;
   public static int barWidth;
   public static int rank;
   public static int maxRank = 10;
   public static int currentPlanet;
   public static int portalBadge;
   public static int mineBadge;
   public static int cursorTile;
   public static int barMax;
   public static int barMin;
   public static int barValue;
   /**
    * One byte per map cell, in row-major order: 1 for blocked tiles, a building type (2, 4, 8, 16,
    * 32 or 64) for cells set by markCell, 0 otherwise.
    */
   public static byte[] blockedFlags;
   public static int idleTicks;
   /**
    * Recomputed on every paintContent call and read by paintBackground and handleKey, so it
    * reflects the last frame painted.
    */
   private boolean anyVisibleTarget = false;
   /**
    * The first tilesPerRow * tilesPerRow bytes are tile codes; object records start at offset 256.
    */
   public static byte[] mapData;
   /**
    * Half the view rounded down to whole tiles: a width of 176 with tileSize 32 gives 176 / 32 =
    * 5, 5 / 2 = 2, 2 * 32 = 64.
    */
   private static int halfViewW;
   private static int halfViewH;
   private static int viewWidth;
   private static int viewHeight;
   /**
    * Building positions are the bottom-left pixel of each building image in map coordinates;
    * paintContent draws the images with anchor 36 (BOTTOM | LEFT).
    */
   private static int shuttleX;
   private static int shuttleY;
   private static int labX;
   private static int labY;
   private static int commandCenterX;
   private static int commandCenterY;
   private static int barracksX;
   private static int barracksY;
   private static int mineX;
   private static int mineY;
   private static int portalX;
   private static int portalY;
   private static Sprite shuttleSprite;
   private static Sprite shuttleAltSprite;
   private static Sprite labSprite;
   private static Sprite labAltSprite;
   private static Sprite barracksSprite;
   private static Sprite mineSprite;
   private static Sprite portalSprite;
   public static boolean showPortalSprite;
   /**
    * Trail sprites stored at map coordinates. update adds them and removes each one once it
    * reaches frame 7.
    */
   private Vector spriteList = new Vector();
   /**
    * The Hashtables give lookup by key, and the parallel key Vectors fix the order of indexed
    * loops. add, remove and clear update both collections together, so size() and elementAt(i)
    * stay consistent.
    */
   private Vector unitKeys = new Vector();
   private Hashtable units = new Hashtable();
   private Hashtable buildings = new Hashtable();
   private Vector buildingKeys = new Vector();
   /**
    * Offset from map pixels to screen pixels. updateScroll sets it to 0 or a negative value.
    */
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static Walker player;

   public static GameMap getInstance() {
      if(instance == null) {
         instance = new GameMap();
         instance.core = MainCanvas.getInstance();
      }

      return instance;
   }

   public static void clearInstance() {
      instance = null;
   }

   private GameMap() {
      super(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      // Odd sizes are rounded up to even, for example a height of 175 becomes 176.
      if(this.width % 2 == 1) {
         ++this.width;
      }

      if(this.height % 2 == 1) {
         ++this.height;
      }

      halfViewW = GameConfig.tileSize * (this.width / GameConfig.tileSize / 2);
      halfViewH = GameConfig.tileSize * (this.height / GameConfig.tileSize / 2);
      viewWidth = this.width;
      viewHeight = this.height;
      portalSprite = new Sprite(Resources.portalFrames, 64, 64);
      portalSprite.setFrame(0);
      // The six building sprites exist only when animations are enabled, so every later use of
      // them is guarded by the same flag.
      if(Resources.animationsEnabled) {
         shuttleSprite = new Sprite(Resources.shuttleFrames, 64, 64);
         shuttleAltSprite = new Sprite(Resources.shuttleAltFrames, 64, 64);
         labSprite = new Sprite(Resources.labFrames, 64, 64);
         labAltSprite = new Sprite(Resources.labAltFrames, 64, 64);
         barracksSprite = new Sprite(Resources.barracksFrames, 64, 64);
         mineSprite = new Sprite(Resources.mineFrames, 64, 64);
      }

      player = new Walker(0, "", true, true);
      player.setTile(129);
   }

   /**
    * barWidth is the pixel width of the level text in the default font, and paintHud uses it for
    * layout. The level is also copied into rank and the player's effectStage.
    */
   public static void setProgress(int level, int max, int min, int value) {
      levelText = Integer.toString(level);
      barWidth = BaseCanvas.defaultFont.stringWidth(levelText);
      barMax = max;
      barValue = value;
      barMin = min;
      player.effectStage = level;
      rank = level;
   }

   public static void setScoreText(int score) {
      // Screens narrower than 160 pixels show only the number; wider ones add a fixed suffix after
      // a space.
      if(BaseCanvas.screenWidth < 160) {
         scoreText = Integer.toString(score);
      } else {
         scoreText = score + " " + "\u042d\u0415";
      }

   }

   public static void setSuperstrike(int strikeType, int strikeCount) {
      superstrikeType = strikeType;
      superstrikeCount = strikeCount;
      superstrikeText = Integer.toString(strikeCount);
   }

   /**
    * The key is the unit's tileIndex in decimal. Removing the key first keeps it from appearing
    * twice in unitKeys when a unit is replaced.
    */
   public final void addUnit(Walker unit) {
      String key = Integer.toString(unit.tileIndex);
      this.removeUnit(key);
      this.units.put(key, unit);
      this.unitKeys.addElement(key);
   }

   public final void removeUnit(String key) {
      this.units.remove(key);
      this.unitKeys.removeElement(key);
   }

   public final void addBuilding(Marker building) {
      String key = Integer.toString(building.spawnId);
      this.removeBuilding(key);
      this.buildings.put(key, building);
      this.buildingKeys.addElement(key);
   }

   public final void removeBuilding(String key) {
      this.buildings.remove(key);
      this.buildingKeys.removeElement(key);
   }

   public final void clearAll() {
      this.units.clear();
      this.unitKeys.removeAllElements();
      this.buildings.clear();
      this.buildingKeys.removeAllElements();
   }

   /**
    * An unknown key does nothing; a known one passes the move to that unit's queue.
    */
   public final boolean queueUnitMove(String key, int move) {
      Walker unit = (Walker)this.units.get(key);
      if(unit != null) {
         unit.queueMove(move);
      }

      return false;
   }

   /**
    * Queues -1 on the unit, if the unit is present.
    */
   public final boolean releaseUnit(String key) {
      Walker unit = (Walker)this.units.get(key);
      if(unit != null) {
         unit.queueMove(-1);
      }

      return false;
   }

   /**
    * Centres the view on the player and clamps it at both map edges. The third test overrides the
    * second, so near the far edge scrollX stays at viewWidth - mapPixelSize and the player moves off
    * centre.
    */
   public static void updateScroll() {
      // Worked example with halfViewW 64, viewWidth 176 and a map 512 pixels wide: pixelX 40 gives
      // 0, pixelX 200 gives 64 - 200 = -136, and pixelX 450 is past 512 - 176 + 64 = 400, so it
      // gives 176 - 512 = -336.
      if(player.pixelX <= halfViewW) {
         scrollX = 0;
      }

      if(player.pixelX > halfViewW) {
         scrollX = halfViewW - player.pixelX;
      }

      if(player.pixelX > GameConfig.mapPixelSize - viewWidth + halfViewW) {
         scrollX = viewWidth - GameConfig.mapPixelSize;
      }

      if(player.pixelY <= halfViewH) {
         scrollY = 0;
      }

      if(player.pixelY > halfViewH) {
         scrollY = halfViewH - player.pixelY;
      }

      if(player.pixelY > GameConfig.mapPixelSize - viewHeight + halfViewH) {
         scrollY = viewHeight - GameConfig.mapPixelSize;
      }

      // Each layer exists only after loadMap, so each one is null-checked.
      if(Resources.groundLayer != null) {
         Resources.groundLayer.setPosition(scrollX, scrollY);
      }

      if(Resources.objectLayer != null) {
         Resources.objectLayer.setPosition(scrollX, scrollY);
      }

      if(Resources.upperLayer != null) {
         Resources.upperLayer.setPosition(scrollX, scrollY);
      }

      // The 64x64 sprites are placed 64 pixels above the image anchor, so their top-left corner
      // lines up with the bottom-left-anchored building image.
      portalSprite.setPosition(portalX + scrollX, portalY + scrollY - 64);
      if(Resources.animationsEnabled) {
         barracksSprite.setPosition(barracksX + scrollX, barracksY + scrollY - 64);
         mineSprite.setPosition(mineX + scrollX, mineY + scrollY - 64);
         labSprite.setPosition(labX + scrollX, labY + scrollY - 64);
         labAltSprite.setPosition(labX + scrollX, labY + scrollY - 64);
         shuttleSprite.setPosition(shuttleX + scrollX, shuttleY + scrollY - 64);
         shuttleAltSprite.setPosition(shuttleX + scrollX, shuttleY + scrollY - 64);
      }

      // Screen position is map position plus scroll; pixelX 200 with scrollX -136 gives 64, which
      // is halfViewW when the view is centred.
      player.setScreenPosition(scrollX == halfViewW - player.pixelX?halfViewW:scrollX + player.pixelX, scrollY == halfViewH - player.pixelY?halfViewH:scrollY + player.pixelY);
   }

   /**
    * Draw order sets overlap: layers, building images, badges, labels, animations, cursor, units,
    * markers, trails and player, then the command centre's top image last, so it covers anything
    * walking behind it.
    */
   public final void paintContent(Graphics graphics) {
      if(Resources.groundLayer != null) {
         Resources.groundLayer.paint(graphics);
      }

      if(Resources.objectLayer != null) {
         Resources.objectLayer.paint(graphics);
      }

      if(Resources.upperLayer != null) {
         Resources.upperLayer.paint(graphics);
      }

      graphics.drawImage(Resources.barracksImage, barracksX + scrollX, barracksY + scrollY, 36);
      graphics.drawImage(Resources.commandCenterImage, commandCenterX + scrollX, commandCenterY + scrollY, 36);
      graphics.drawImage(Resources.mineImage, mineX + scrollX, mineY + scrollY, 36);
      graphics.drawImage(Resources.portalImage, portalX + scrollX, portalY + scrollY, 36);
      graphics.drawImage(Resources.labImage, labX + scrollX, labY + scrollY, 36);
      graphics.drawImage(Resources.shuttleImage, shuttleX + scrollX, shuttleY + scrollY, 36);
      if(mineBadge > 0) {
         // digitSheet holds 8-pixel-wide glyphs, indexed by the badge value.
         graphics.drawRegion(Resources.digitSheet, mineBadge * 8, 0, 8, 12, 0, mineX + scrollX + 32, mineY + scrollY - 5, 33);
      }

      if(portalBadge > 0) {
         // Anchor 3 (HCENTER | VCENTER) centres this digit, unlike the mine badge's anchor 33
         // (HCENTER | BOTTOM).
         graphics.drawRegion(Resources.digitSheet, portalBadge * 8, 0, 8, 12, 0, portalX + scrollX + 32, portalY + scrollY - 39, 3);
      }

      // Labels are centred 32 pixels right of each anchor and placed above the building; the
      // command centre label sits 128 pixels up.
      if(Resources.hintsEnabled) {
         graphics.setColor(16777215);
         drawText(graphics, "\u0411\u0410\u0420\u0410\u041a\u0418", barracksX + scrollX + 32, barracksY + scrollY - 64, 33);
         drawText(graphics, "\u041a\u041e\u041c\u0410\u041d\u0414\u041d\u042b\u0419 \u0426\u0415\u041d\u0422\u0420", commandCenterX + scrollX + 32, commandCenterY + scrollY - 128, 33);
         drawText(graphics, "\u0428\u0410\u0425\u0422\u0410", mineX + scrollX + 32, mineY + scrollY - 64, 33);
         drawText(graphics, "\u041f\u041e\u0420\u0422\u0410\u041b", portalX + scrollX + 32, portalY + scrollY - 64, 33);
         drawText(graphics, "\u041b\u0410\u0411\u041e\u0420\u0410\u0422\u041e\u0420\u0418\u0418", labX + scrollX + 32, labY + scrollY - 64, 33);
         drawText(graphics, "\u0427\u0415\u041b\u041d\u041e\u041a", shuttleX + scrollX + 32, shuttleY + scrollY - 64, 33);
      }

      if(showPortalSprite) {
         portalSprite.paint(graphics);
      }

      if(Resources.animationsEnabled) {
         barracksSprite.paint(graphics);
         mineSprite.paint(graphics);
         labSprite.paint(graphics);
         labAltSprite.paint(graphics);
         shuttleSprite.paint(graphics);
         shuttleAltSprite.paint(graphics);
      }

      if(cursorTile > 0) {
         // The cursor cell is converted with 16 columns of 32 pixels: tile 37 gives column 5 and
         // row 2, so (160, 64) plus scroll.
         int cursorX = cursorTile % 16 * 32 + scrollX;
         int cursorY = cursorTile / 16 * 32 + scrollY;
         graphics.drawImage(Resources.cursorImage, cursorX, cursorY, 20);
      }

      int unitCount = this.units.size();
      this.anyVisibleTarget = false;

      for(int i = 0; i < unitCount; ++i) {
         Walker unit = (Walker)this.units.get(this.unitKeys.elementAt(i));
         // Only units with hasTarget are drawn. A unit's name appears only when the player can see
         // its target tile: orange (0xFF8000) if flipped, cyan (0x00FFFF) otherwise.
         if(unit.hasTarget) {
            unit.setScreenPosition(unit.pixelX + scrollX, unit.pixelY + scrollY);
            unit.paint(graphics);
            if(player.isInSight(unit.targetTile)) {
               this.anyVisibleTarget = true;
               graphics.setColor(unit.flipped?16744448:65535);
               graphics.drawString(unit.fullName, unit.pixelX + scrollX + 16, unit.pixelY + scrollY, 33);
            }
         }
      }

      int buildingCount = this.buildings.size();

      for(int i = 0; i < buildingCount; ++i) {
         Marker building = (Marker)this.buildings.get(this.buildingKeys.elementAt(i));
         building.paint(graphics);
         if(player.isInSight(building.tileIndex)) {
            this.anyVisibleTarget = true;
         }
      }

      if(showSprites) {
         int spriteCount = this.spriteList.size();

         // The size is checked again on each pass, in case the list shrank.
         for(int i = 0; i < spriteCount && i < this.spriteList.size(); ++i) {
            Sprite sprite;
            if((sprite = (Sprite)this.spriteList.elementAt(i)) != null) {
               int x = sprite.getX();
               int y = sprite.getY();
               // draw at the scrolled position, then restore the map position
               sprite.setPosition(scrollX == halfViewW - x?halfViewW:x + scrollX, scrollY == halfViewH - y - 2?halfViewH:y - 2 + scrollY);
               sprite.paint(graphics);
               sprite.setPosition(x, y);
            }
         }

         player.paint(graphics);
         graphics.setColor(16777215);
         graphics.drawString(player.fullName, player.pixelX + scrollX + 16, player.pixelY + scrollY, 33);
      }

      graphics.drawImage(Resources.commandCenterTopImage, commandCenterX + scrollX, commandCenterY + scrollY - 64, 36);
      // The sign of effectTimer picks the overlay frame: positive uses source x 0, negative uses
      // source x 64, and zero draws nothing.
      if((effectFlag || blinkFlag) && effectTimer != 0) {
         int srcX = effectTimer > 0?0:64;
         int srcY = 0;
         graphics.drawRegion(Resources.overlaySheet, srcX, srcY, 32, 32, 0, commandCenterX + scrollX + 32, commandCenterY + scrollY - 48, 3);
         graphics.drawRegion(Resources.overlaySheet, srcX, srcY, 32, 32, 0, barracksX + scrollX + 32, barracksY + scrollY - 40, 3);
         graphics.drawRegion(Resources.overlaySheet, srcX, srcY, 32, 32, 0, shuttleX + scrollX + 32, shuttleY + scrollY - 28, 3);
         graphics.drawRegion(Resources.overlaySheet, srcX, srcY, 32, 32, 0, labX + scrollX + 32, labY + scrollY - 32, 3);
         graphics.drawRegion(Resources.overlaySheet, srcX, srcY, 32, 32, 0, portalX + scrollX + 32, portalY + scrollY - 40, 3);
      }

   }

   public final void paintBackground(Graphics graphics) {
      this.paintHud(graphics);
      // The action-key icon appears when some unit target or building was in sight at the last
      // paint, or when the player's target is the cursor tile.
      if(this.anyVisibleTarget || player.targetTile > 0 && player.targetTile == cursorTile) {
         graphics.drawImage(Resources.actionKeyImage, 0, BaseCanvas.screenHeight, 36);
      }

      graphics.drawImage(Resources.menuKeyImage, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 40);
   }

   public final void paintHud(Graphics graphics) {
      if(!this.core.loading) {
         graphics.drawImage(Resources.scoreIcon, 20, BaseCanvas.screenHeight - 2, 36);
         graphics.setColor(16777215);
         graphics.drawString(scoreText, 36, BaseCanvas.screenHeight - 1, 36);
         // The layout is built from the right edge: 16 margin, 4 gap, level text, 13 badge, 4 gap,
         // 32 bar. With screenWidth 176 and barWidth 6 this gives 176 - 16 - 4 - 6 - 13 - 4 - 32 =
         // 101.
         int barX = BaseCanvas.screenWidth - 16 - 4 - barWidth - 13 - 4 - 32;
         // The value and range are taken relative to barMin: min 100, max 200 and value 150 pass
         // 50 of 100.
         drawProgressBar(graphics, barX, BaseCanvas.screenHeight - 10, 32, 6, 0, barValue - barMin, barMax - barMin);
         graphics.setColor(16777215);
         graphics.drawString(levelText, barX + 6 + 32, BaseCanvas.screenHeight - 1, 36);
         // badgeDigits holds ten 13-pixel frames, so only ranks 1..10 are drawn.
         if(rank > 0 && rank <= 10) {
            graphics.drawRegion(Resources.badgeDigits, 13 * (rank - 1), 0, 13, 13, 0, barX + 4 + 32 + barWidth + 2, BaseCanvas.screenHeight - 1, 36);
         }
      }

   }

   public final boolean isFocusable() {
      return true;
   }

   /**
    * Building positions are reset to 0 first, so a building with no record stays at the map
    * origin. All three layers are replaced on each load.
    */
   public final void loadMap(byte[] data) {
      mapData = data;
      labY = 0;
      labX = 0;
      portalY = 0;
      portalX = 0;
      mineY = 0;
      mineX = 0;
      commandCenterY = 0;
      commandCenterX = 0;
      barracksY = 0;
      barracksX = 0;
      shuttleY = 0;
      shuttleX = 0;
      blockedFlags = new byte[GameConfig.tilesPerRow * GameConfig.tilesPerRow];
      Resources.groundLayer = new TiledLayer(GameConfig.tilesPerRow, GameConfig.tilesPerRow, Resources.groundTiles, GameConfig.tileSize, GameConfig.tileSize);
      Resources.objectLayer = new TiledLayer(GameConfig.tilesPerRow, GameConfig.tilesPerRow, Resources.objectTiles, GameConfig.tileSize, GameConfig.tileSize);
      Resources.upperLayer = new TiledLayer(GameConfig.tilesPerRow, GameConfig.tilesPerRow, Resources.upperTiles, GameConfig.tileSize, GameConfig.tileSize);
      int pos = 256;
      int field = 0;
      byte type = 0;

      // object records of three bytes each: type, then the cell index as a short
      while(pos < mapData.length) {
         // field cycles 0, 1, 2. The type byte is read at 0, and at 2 the short spans the bytes at
         // fields 1 and 2. A trailing record shorter than three bytes never reaches field 2, so it
         // is ignored.
         if(field == 3) {
            field = 0;
         }

         if(field == 0) {
            type = mapData[pos];
         }

         if(field == 2) {
            short cell = AppUtils.readShort(mapData, pos - 1);
            // The stored cell is the bottom-right cell of a 2x2 building, so the anchor is one
            // column left of it and at the bottom of its row. With 16 per row and tile size 32,
            // cell 37 gives (5 - 1) * 32 = 128 and (2 + 1) * 32 = 96.
            int px = (cell % GameConfig.tilesPerRow - 1) * GameConfig.tileSize;
            int py = (cell / GameConfig.tilesPerRow + 1) * GameConfig.tileSize;
            // Unknown types are skipped, and a repeated type overwrites the earlier position.
            switch(type) {
            case 2:
               shuttleX = px;
               shuttleY = py;
               markCell(cell, (byte)2);
               break;
            case 4:
               barracksX = px;
               barracksY = py;
               markCell(cell, (byte)4);
               break;
            case 8:
               labX = px;
               labY = py;
               markCell(cell, (byte)8);
               break;
            case 16:
               commandCenterX = px;
               commandCenterY = py;
               markCell(cell, (byte)16);
               break;
            case 32:
               portalX = px;
               portalY = py;
               markCell(cell, (byte)32);
               break;
            case 64:
               mineX = px;
               mineY = py;
               markCell(cell, (byte)64);
               break;
            default:
               break;
            }
         }

         ++pos;
         ++field;
      }

      // This pass runs after markCell, so a building flag survives only in cells whose tile byte
      // is 0.
      for(int row = 0; row < GameConfig.tilesPerRow; ++row) {
         for(int col = 0; col < GameConfig.tilesPerRow; ++col) {
            int index = row * GameConfig.tilesPerRow + col;
            byte tile;
            // A negative byte marks the cell blocked and uses its magnitude as the tile, so -60
            // becomes a blocked object tile 10. Negating -128 stays -128, which is blocked but
            // matches no layer range.
            if((tile = mapData[index]) < 0) {
               tile = (byte)(-tile);
               blockedFlags[index] = 1;
            } else if(tile == 101) {
               // 101 is blocked and still falls in the upper range, where it becomes upper tile
               // 16.
               blockedFlags[index] = 1;
            } else if(tile > 0) {
               blockedFlags[index] = 0;
            }

            // Codes 1 to 50 go to the ground layer as they are, 51 to 85 to the object layer minus
            // 50, and 86 to 127 to the upper layer minus 85. Zero sets no cell.
            if(tile > 0 && tile <= 50) {
               Resources.groundLayer.setCell(col, row, tile);
            } else if(tile >= 51 && tile <= 85) {
               Resources.objectLayer.setCell(col, row, tile - 50);
            } else if(tile >= 86 && tile <= 127) {
               Resources.upperLayer.setCell(col, row, tile - 85);
            }
         }
      }

      // Places the new layers and sprites for the player's current position.
      updateScroll();
   }

   // marks the 2x2 block of cells ending at the given cell
   private static void markCell(int cell, byte flag) {
      // Sets cell, cell - 1 and the two cells directly above them. cell must be at least
      // tilesPerRow + 1, or an index becomes negative and the array access throws.
      blockedFlags[cell - GameConfig.tilesPerRow] = flag;
      blockedFlags[cell - GameConfig.tilesPerRow - 1] = flag;
      blockedFlags[cell] = flag;
      blockedFlags[cell - 1] = flag;
   }

   public final boolean handleKey(int action, int keyCode) {
      // Key code -7 opens the popup menu, using the extended code list while useAltAssets is set.
      if(keyCode == -7) {
         if(useAltAssets) {
            this.core.popupMenu.showMenu(false, PopupMenu.extendedMenuCodes, PopupMenu.extendedMenuCodes.length);
         } else {
            this.core.popupMenu.showMenu(false, PopupMenu.baseMenuCodes, PopupMenu.baseMenuCodes.length);
         }

         return true;
      } else if(keyCode != -6 && keyCode != -5) {
         // 53 (Canvas.KEY_NUM5) is consumed with no effect. When showSprites is off, other keys
         // return false and are left to the caller.
         if(keyCode == 53) {
            return true;
         } else if(showSprites) {
            // While excavating is set, movement keys open the excavation panel instead of moving.
            if(excavating) {
               this.core.armyScreen.showPanel(InfoPanel.createExcavationInfo(excavating, false, ""));
               return true;
            } else {
               return player.tryMove(action);
            }
         } else {
            return false;
         }
      } else {
         // Key codes -6 and -5 open the excavation panel when the player's target is the cursor
         // tile. Otherwise, if something was in sight at the last paint, they list panel entries
         // for it. Either way the key is consumed.
         if(player.targetTile > 0 && player.targetTile == cursorTile) {
            this.core.armyScreen.showPanel(InfoPanel.createExcavationInfo(excavating, false, ""));
         } else if(this.anyVisibleTarget) {
            Vector entries = new Vector();
            int unitCount = this.units.size();

            // Unlike paintContent, this loop includes units without hasTarget.
            for(int i = 0; i < unitCount; ++i) {
               Walker unit = (Walker)this.units.get(this.unitKeys.elementAt(i));
               if(player.isInSight(unit.targetTile)) {
                  entries.addElement(InfoPanel.createLordInfo(unit, "\u041b\u041e\u0420\u0414", false, true));
               }
            }

            int buildingCount = this.buildings.size();

            for(int i = 0; i < buildingCount; ++i) {
               Marker building = (Marker)this.buildings.get(this.buildingKeys.elementAt(i));
               if(player.isInSight(building.tileIndex)) {
                  entries.addElement(InfoPanel.createDuelReport(building));
               }
            }

            this.core.armyScreen.setItems(entries);
         }

         return true;
      }
   }

   public final boolean update() {
      boolean changed = false;
      // The building sprites exist only with animations enabled, hence the guard.
      if(Resources.animationsEnabled) {
         // Building animations step every 4th frame; shuttleAltSprite and the portal sprite step every
         // 8th.
         if(MainCanvas.frameCounter % 4 == 0) {
            changed = true;
            barracksSprite.nextFrame();
            mineSprite.nextFrame();
            labSprite.nextFrame();
            labAltSprite.nextFrame();
            shuttleSprite.nextFrame();
         }

         if(MainCanvas.frameCounter % 8 == 0) {
            changed = true;
            shuttleAltSprite.nextFrame();
            portalSprite.nextFrame();
         }
      }

      int unitCount = this.units.size();

      for(int i = 0; i < unitCount; ++i) {
         // advance() is called before the OR so that it runs for every unit even after changed is
         // already true.
         changed = ((Walker)this.units.get(this.unitKeys.elementAt(i))).advance() || changed;
      }

      // Each step the player reports spawns a trail at the player's map pixel; altSpriteFlag picks
      // which frame set it uses.
      if(player.advance()) {
         Sprite trail = new Sprite(altSpriteFlag?Resources.trailFrames:Resources.trailAltFrames, 32, 32);
         trail.setPosition(player.pixelX, player.pixelY);
         this.spriteList.addElement(trail);
         changed = true;
      }

      if(showSprites) {
         int spriteCount = this.spriteList.size();

         for(int i = 0; i < spriteCount && i < this.spriteList.size(); ++i) {
            Sprite sprite;
            if((sprite = (Sprite)this.spriteList.elementAt(i)) != null) {
               // Removing at i shifts later trails down by one, so the trail moved into slot i is
               // not advanced until the next call.
               if(sprite.getFrame() == 7) {
                  this.spriteList.removeElementAt(i);
               } else {
                  sprite.nextFrame();
                  changed = true;
               }
            }
         }

         // animateOverlay is called first for the same reason, so it runs every frame.
         changed = player.animateOverlay() || changed;
      }

      return changed;
   }
}
