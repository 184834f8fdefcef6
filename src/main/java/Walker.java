/*
 * Moves and draws one sprite-based map figure, which turns, steps tile by tile and paints a
 * shadow, body, badges and an optional overlay. tryMove picks a facing and a step target. When the
 * facing changes, it first loads a turning frame sequence, which advance plays before moving
 * pixels toward the target. The player walker checks GameMap.blockedFlags, sends step and location
 * packets through MainCanvas, and asks for a neighbouring map at the left and right edges. Other
 * walkers are driven by tiles queued with queueMove, and advance takes one of them on each idle
 * call. Direction values 4, 32, 2 and 64 mean left, right, up and down.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Walker {

	// Overlay frame sequences, one per facing direction
	public static final int[] overlayFramesDown = { 12, 0, 4, 8, 8, 4, 0, 12 };
	/**
	 * Each overlay sequence starts and ends on shared frame 12 and runs forward then back through
	 * one column of frames, so frames 0, 4 and 8 belong to down and 1, 5 and 9 to right.
	 */
	public static final int[] overlayFramesRight = { 12, 1, 5, 9, 9, 5, 1, 12 };
	public static final int[] overlayFramesUp = { 12, 2, 6, 10, 10, 6, 2, 12 };
	public static final int[] overlayFramesLeft = { 12, 3, 7, 11, 11, 7, 3, 12 };
	// Body turning sequences from one facing direction to another
	public static final int[] framesFrom64To4 = { 0, 7, 6 };
	/**
	 * Body frames form a ring of eight: 0 faces 64, 2 faces 32, 4 faces 2 and 6 faces 4, with odd
	 * frames between them. Each sequence walks the ring the short way, so 64 to 4 goes 0, 7, 6
	 * across the wrap.
	 */
	public static final int[] framesFrom64To32 = { 0, 1, 2 };
	public static final int[] framesFrom64To2 = { 0, 1, 2, 3, 4 };
	public static final int[] framesFrom2To4 = { 4, 5, 6 };
	public static final int[] framesFrom2To32 = { 4, 3, 2 };
	public static final int[] framesFrom2To64 = { 4, 3, 2, 1, 0 };
	public static final int[] framesFrom4To64 = { 6, 7, 0 };
	public static final int[] framesFrom4To2 = { 6, 5, 4 };
	public static final int[] framesFrom4To32 = { 6, 5, 4, 3, 2 };
	public static final int[] framesFrom32To64 = { 2, 1, 0 };
	public static final int[] framesFrom32To2 = { 2, 3, 4 };
	public static final int[] framesFrom32To4 = { 2, 3, 4, 5, 6 };
	public int tileIndex;
	/**
	 * Tile the walker is stepping to or last reached. tryMove and setTile set it, advance compares
	 * queued tiles against it, and isInSight uses it as its centre.
	 */
	public int targetTile;
	/**
	 * Pixel target of the current step, which advance approaches one moveStep per call.
	 */
	private int targetPixelX, targetPixelY;
	public int pixelX, pixelY;
	public Sprite bodySprite, overlaySprite, shadowSprite;
	public String name;
	public String fullName;
	public String parentName;
	/**
	 * Current direction value, starting at 64 to match body frame 0 and overlayFramesDown.
	 */
	private int facing;
	public boolean flipped = false;
	/**
	 * The turn is still playing while frameStep is below framesNeeded, and both tryMove and
	 * advance wait for it to finish.
	 */
	private int frameStep, framesNeeded;
	private boolean moving;
	private boolean playerControlled;
	/**
	 * Becomes true when advance dequeues a real tile and false when it dequeues a negative one.
	 */
	public boolean hasTarget;
	// Queued target tiles for walkers that are not player controlled
	private Vector moveQueue;
	public int effectStage;
	public int spareCount;
	public int badgeType;
	public int spareValue;
	public int spareLevel;
	public int reserveCount;
	public int pathLength;
	public int reserveValue;
	public int flashStage;
	public int reserveLevel;

	public Walker(int startTile, String entityName, boolean useAltGfx,
			boolean isPlayer) {
		// frameStep and framesNeeded both start at 0, so no turn is pending. The pixel position
		// stays at 0,0 until setTile is called.
		facing = 64;
		moving = false;
		hasTarget = false;
		moveQueue = new Vector();
		targetPixelX = 0;
		targetPixelY = 0;
		pixelX = 0;
		pixelY = 0;
		tileIndex = startTile;
		name = entityName;
		parentName = "";
		updateFullName();
		flipped = useAltGfx;
		playerControlled = isPlayer;
		bodySprite = new Sprite(useAltGfx ? Resources.bodyImageAlt
				: Resources.bodyImage, 32, 32);
		shadowSprite = new Sprite(Resources.shadowImage, 32, 34);
		// The body shows only frame 0 until the first turn replaces this sequence.
		bodySprite.setFrameSequence(new int[] { 0 });
		// The overlay exists only with GameMap.useAltAssets, so every other use checks it for
		// null.
		if (GameMap.useAltAssets) {
			overlaySprite = new Sprite(useAltGfx ? Resources.overlayImageAlt
					: Resources.overlayImage, 32, 32);
			overlaySprite.setFrameSequence(overlayFramesDown);
		}
	}

	/**
	 * Joins the names with a dot, so parent "a" and name "b" give "a.b". It must be called again
	 * after either name changes.
	 */
	public final void updateFullName() {
		if (parentName.length() > 0)
			fullName = new StringBuffer().append(parentName).append('.')
					.append(name).toString();
		else
			fullName = name;
	}

	/**
	 * Places the walker on the tile at once and ends any step in progress. The player also
	 * re-centres the map scroll.
	 */
	public final void setTile(int tile) {
		pixelX = tile % GameConfig.tilesPerRow * GameConfig.tileSize;
		pixelY = tile / GameConfig.tilesPerRow * GameConfig.tileSize;
		targetTile = tile;
		moving = false;
		if (playerControlled)
			GameMap.updateScroll();
	}

	/**
	 * When more than 10 entries are already waiting, the walker skips the backlog: it jumps
	 * straight to the new tile, or clears hasTarget if the tile is negative. The tile is still
	 * appended afterwards, so advance then finds targetTile already equal and only returns.
	 */
	public final void queueMove(int tile) {
		if (moveQueue.size() > 10) {
			if (tile < 0) {
				hasTarget = false;
			} else {
				targetPixelX = tile % GameConfig.tilesPerRow
						* GameConfig.tileSize;
				targetPixelY = tile / GameConfig.tilesPerRow
						* GameConfig.tileSize;
				pixelX = targetPixelX;
				pixelY = targetPixelY;
				targetTile = tile;
			}
			moving = false;
			moveQueue.removeAllElements();
		}
		moveQueue.addElement(new Integer(tile));
	}

	/**
	 * Refuses while a step or turn is running. It returns true only when a player's turn starts or
	 * a location tile is entered, and starting a plain step returns false.
	 */
	public final boolean tryMove(int direction) {
		if (moving || frameStep < framesNeeded)
			return false;
		if (direction == 2 || direction == 64
				|| direction == 4
				|| direction == 32) {
			// While GameMap.effectFlag is set, steps off the left or right edge are refused here,
			// and steps off the top or bottom in the next check.
			if ((pixelX == 0 && direction == 4 || pixelX == GameConfig.mapPixelSize
					- GameConfig.tileSize
					&& direction == 32)
					&& GameMap.effectFlag)
				return false;
			if ((pixelY == 0 && direction == 2 || pixelY == GameConfig.mapPixelSize
					- GameConfig.tileSize
					&& direction == 64)
					&& GameMap.effectFlag)
				return false;
			// Example: turning from 4 to 32 loads framesFrom4To32, which has five entries, with
			// framesNeeded 4. Four nextFrame calls from the first entry reach its last frame, 2.
			if (direction != facing) {

				// A change of facing first plays the turning animation
				frameStep = 0;
				switch (facing) {
				case 4:
					switch (direction) {
					case 32:
						bodySprite.setFrameSequence(framesFrom4To32);
						framesNeeded = 4;
						break;

					case 2:
						bodySprite.setFrameSequence(framesFrom4To2);
						framesNeeded = 2;
						break;

					case 64:
						bodySprite.setFrameSequence(framesFrom4To64);
						framesNeeded = 2;
						break;
					}
					break;

				case 32:
					switch (direction) {
					case 4:
						bodySprite.setFrameSequence(framesFrom32To4);
						framesNeeded = 4;
						break;

					case 2:
						bodySprite.setFrameSequence(framesFrom32To2);
						framesNeeded = 2;
						break;

					case 64:
						bodySprite.setFrameSequence(framesFrom32To64);
						framesNeeded = 2;
						break;
					}
					break;

				case 2:
					switch (direction) {
					case 4:
						bodySprite.setFrameSequence(framesFrom2To4);
						framesNeeded = 2;
						break;

					case 32:
						bodySprite.setFrameSequence(framesFrom2To32);
						framesNeeded = 2;
						break;

					case 64:
						bodySprite.setFrameSequence(framesFrom2To64);
						framesNeeded = 4;
						break;
					}
					break;

				case 64:
					switch (direction) {
					case 2:
						bodySprite.setFrameSequence(framesFrom64To2);
						framesNeeded = 4;
						break;

					case 4:
						bodySprite.setFrameSequence(framesFrom64To4);
						framesNeeded = 2;
						break;

					case 32:
						bodySprite.setFrameSequence(framesFrom64To32);
						framesNeeded = 2;
						break;
					}
					break;
				}
				// Restarts at the first entry, which is the old facing's frame, so the turn begins
				// from where the body already points.
				bodySprite.setFrame(0);
				facing = direction;

				if (overlaySprite != null)
					switch (facing) {
					case 4:
						overlaySprite.setFrameSequence(overlayFramesLeft);
						break;

					case 32:
						overlaySprite.setFrameSequence(overlayFramesRight);
						break;

					case 2:
						overlaySprite.setFrameSequence(overlayFramesUp);
						break;

					case 64:
						overlaySprite.setFrameSequence(overlayFramesDown);
						break;
					}

				// The player only turns on the first key press
				if (playerControlled)
					return true;
			}
			// Non-player walkers reach this in the same call that started a turn, so they set
			// their step now. advance still plays the turn first because it checks frameStep
			// before moving.
			targetPixelX = (pixelX + AppUtils.maskValue(direction, 32,
					GameConfig.tileSize))
					- AppUtils.maskValue(direction, 4, GameConfig.tileSize);
			targetPixelY = (pixelY + AppUtils.maskValue(direction, 64,
					GameConfig.tileSize))
					- AppUtils.maskValue(direction, 2, GameConfig.tileSize);
			int tileX = targetPixelX / GameConfig.tileSize;
			int tileY = targetPixelY / GameConfig.tileSize;
			// A row or column of -1 becomes tilesPerRow - 1 and tilesPerRow becomes 0, so the tile
			// index stays on the map. targetPixelX and targetPixelY keep the off-map value, and
			// advance walks toward it and handles the edge.
			if (tileY == -1)
				tileY += GameConfig.tilesPerRow;
			if (tileY == GameConfig.tilesPerRow)
				tileY = 0;
			if (tileX == -1)
				tileX += GameConfig.tilesPerRow;
			if (tileX == GameConfig.tilesPerRow)
				tileX = 0;

			if (playerControlled) {
				// Both axes are checked against tilesPerRow, and blockedFlags is indexed row-major
				// with the same width.
				if (tileX >= 0 && tileX < GameConfig.tilesPerRow && tileY >= 0
						&& tileY < GameConfig.tilesPerRow) {
					MainCanvas canvas = MainCanvas.getInstance();
					byte blockType = GameMap.blockedFlags[tileY
							* GameConfig.tilesPerRow + tileX];
					if (blockType > 1) {
						// Tiles above 1 are locations the player can enter
						if (GameMap.blinkFlag || GameMap.effectTimer != 0) {
							// emphasize is true only when blinkFlag is set and effectTimer is 0,
							// and only the type 16 panel uses it.
							boolean emphasize = GameMap.blinkFlag
									&& GameMap.effectTimer == 0;
							switch (blockType) {
							case 2:
								canvas.armyScreen
										.showPanel(InfoPanel
												.createCaptureEvent(false,
														"\u0427\u0415\u041b\u041d\u041e\u041a"));
								break;
							case 4:
								canvas.armyScreen
										.showPanel(InfoPanel
												.createCaptureEvent(false,
														"\u0411\u0410\u0420\u0410\u041a\u0418"));
								break;
							case 8:
								canvas.armyScreen
										.showPanel(InfoPanel
												.createCaptureEvent(false,
														"\u041b\u0410\u0411\u041e\u0420\u0410\u0422\u041e\u0420\u0418\u0418"));
								break;
							case 16:
								canvas.armyScreen
										.showPanel(InfoPanel
												.createCaptureEvent(
														emphasize,
														"\u041a\u041e\u041c\u0410\u041d\u0414\u041d\u042b\u0419 \u0426\u0415\u041d\u0422\u0420"));
								break;
							case 32:
								canvas.armyScreen
										.showPanel(InfoPanel.createPortalInfo(0,
												2, false,
												"\u0417\u0434\u0435\u0441\u044c \u0442\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0434\u043e\u043c\u043e\u0439"));
								break;
							}
						}

						// Entering happens only when neither blinkFlag nor effectTimer is active.
						// Packet 53 is sent and sprites are hidden first, and the default branch
						// sends 54 and shows them again for types without a handler. Type 64
						// enters without showing any panel.
						if (!GameMap.blinkFlag && GameMap.effectTimer == 0) {
							canvas.network.send(Packet.create((short) 53));
							GameMap.showSprites = false;
							switch (blockType) {
							case 2:
								canvas.sendMessage(Packet.create((short) 31));
								break;

							case 4:
								canvas.sendMessage(Packet.create((short) 32));
								break;
							case 8:
								canvas.armyScreen.setSetupItems();
								canvas.showHint(256, false);
								break;
							case 16:
								canvas.sendMessage(Packet.create((short) 99));
								break;
							case 32:
								// For type 32, the packet chosen depends on GameMap.effectFlag.
								canvas.sendMessage(Packet
										.create(GameMap.effectFlag ? (short) 72 : (short) 71));
								break;
							case 64:
								canvas.sendMessage(Packet.create((short) 75));
								break;
							default:
								canvas.network.send(Packet.create((short) 54));
								GameMap.showSprites = true;
								break;
							}

						}
						// Location tiles return without setting moving, so the player stays on the
						// current tile.
						return true;
					}

					// Type 1 is a blocked tile
					if (blockType == 1) {
						return false;
					} else {
						// For an ordinary tile, the step's tile index is sent as packet 2 before
						// the walk starts.
						targetTile = tileY * GameConfig.tilesPerRow + tileX;
						Packet packet = Packet.create((short) 2);
						packet.addInt(targetTile);
						canvas.network.send(packet);
					}
				}
			} else {
				targetTile = tileY * GameConfig.tilesPerRow + tileX;
			}
			moving = true;
		}
		return false;
	}

	/**
	 * Returns true when something changed this call: a turning frame, a dequeued target or a pixel
	 * step. A pending turn comes first, then the queue, then the step.
	 */
	public final boolean advance() {
		if (frameStep < framesNeeded) {

			// Turning animation advances every third frame
			if (MainCanvas.frameCounter % 3 == 0) {
				frameStep++;
				bodySprite.nextFrame();
				return true;
			}
		} else {
			int direction = 0;
			if (!moving) {
				// Only non-player walkers read the queue, and they take one entry per idle call.
				if (!playerControlled && moveQueue.size() > 0) {
					int target = ((Integer) moveQueue.elementAt(0))
							.intValue();
					moveQueue.removeElementAt(0);
					if (target < 0) {
						hasTarget = false;
						return true;
					} else {
						hasTarget = true;
						// The walker is already heading for this tile, so no step is needed.
						if (targetTile == target) {
							return true;
						}

						// Only one axis is chosen per call, and columns come first. From column 3
						// to column 5 gives 32, and the row is handled on later calls once the
						// column matches.
						int targetX = target % GameConfig.tilesPerRow;
						int targetY = target / GameConfig.tilesPerRow;
						int curX = pixelX / GameConfig.tileSize;
						int curY = pixelY / GameConfig.tileSize;
						// Moves across the map edge wrap around
						if (curX == 0 && targetX == 15)
							direction = 4;
						else if (curX == 15 && targetX == 0)
							direction = 32;
						else if (curY == 0 && targetY == 15)
							direction = 2;
						else if (curY == 15 && targetY == 0)
							direction = 64;
						else if ((curX - targetX) > 0)
							direction = 4;
						else if ((curX - targetX) < 0)
							direction = 32;
						else if ((curY - targetY) > 0)
							direction = 2;
						else if ((curY - targetY) < 0)
							direction = 64;
						// tryMove also starts a turn if the facing differs, and its return value
						// is not used here.
						tryMove(direction);
						return true;
					}
				}
				return false;
			}

			// Later checks overwrite earlier ones, so if both axes differ the vertical direction
			// wins.
			if ((pixelX - targetPixelX) > 0)
				direction = 4;
			if ((pixelX - targetPixelX) < 0)
				direction = 32;
			if ((pixelY - targetPixelY) > 0)
				direction = 2;
			if ((pixelY - targetPixelY) < 0)
				direction = 64;
			if (direction == 0) {
				moving = false;
				return false;
			}

			// The edge checks below use exact equality, so moveStep steps must land exactly on -32
			// and mapPixelSize.
			pixelX += AppUtils.maskValue(32, direction,
					GameConfig.moveStep)
					- AppUtils.maskValue(4, direction,
							GameConfig.moveStep);
			pixelY += AppUtils.maskValue(64, direction,
					GameConfig.moveStep)
					- AppUtils.maskValue(2, direction,
							GameConfig.moveStep);

			// Leaving the map horizontally asks for the neighbouring map
			if (pixelX == -32 && playerControlled) {
				// Packet 8 carries -1 for the left neighbour and 1 for the right, and the walker
				// stops at the off-map position.
				moving = false;
				MainCanvas canvas = MainCanvas.getInstance();
				Packet packet = Packet.create((short) 8);
				packet.addInt(-1);
				canvas.sendMessage(packet);
			}
			if (pixelX == GameConfig.mapPixelSize && playerControlled) {
				moving = false;
				MainCanvas canvas = MainCanvas.getInstance();
				Packet packet = Packet.create((short) 8);
				packet.addInt(1);
				canvas.sendMessage(packet);
			}
			// Vertical movement wraps around the map
			if (pixelY == -32) {
				// Applies to every walker, not only the player. Stepping up from row 0 targets
				// -tileSize, and on reaching -32 pixelY jumps to the bottom row and the step ends.
				pixelY = GameConfig.mapPixelSize - 32;
				moving = false;
			}
			if (pixelY == GameConfig.mapPixelSize) {
				pixelY = 0;
				moving = false;
			}

			if (pixelX == targetPixelX && pixelY == targetPixelY)
				moving = false;
			// The player's scroll follows every pixel step, not only the last one.
			if (playerControlled)
				GameMap.updateScroll();
			return true;
		}
		return false;
	}

	/**
	 * All three sprites are placed 2 pixels above the given y.
	 */
	public final void setScreenPosition(int x, int y) {
		if (bodySprite != null)
			bodySprite.setPosition(x, y - 2);
		if (overlaySprite != null)
			overlaySprite.setPosition(x, y - 2);
		if (shadowSprite != null)
			shadowSprite.setPosition(x, y - 2);
	}

	/**
	 * Draws the shadow under the body, then the badges, then the overlay on top.
	 */
	public final void paint(Graphics g) {
		if (shadowSprite != null)
			shadowSprite.paint(g);
		if (bodySprite != null) {
			bodySprite.paint(g);

			// Stages 1 to 10 pick a 13-pixel-wide cell from the strip, so stage 3 reads from x 26.
			// The cell is drawn at the body's top-left corner.
			if (effectStage > 0 && effectStage < 11)
				g.drawRegion(Resources.badgeDigits, 13 * (effectStage - 1), 0,
						13, 13, 0, bodySprite.getX(), bodySprite.getY(),
						Graphics.TOP | Graphics.LEFT);
			// badgeType 2 takes priority over flashStage. Both draw right-aligned at the body's
			// right edge, x + 32, and flashStage 1 to 16 picks a 13 by 15 cell.
			if (badgeType == 2) {
				g.drawImage(Resources.statusIcon, bodySprite.getX() + 32,
						bodySprite.getY(), Graphics.TOP | Graphics.RIGHT);
			} else if (flashStage > 0 && flashStage < 17) {
				g.drawRegion(Resources.levelSheet, 13 * (flashStage - 1), 0,
						13, 15, 0, bodySprite.getX() + 32, bodySprite.getY(),
						Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (overlaySprite != null)
			overlaySprite.paint(g);
	}

	/**
	 * Advances the overlay every fourth frame and returns true only when an overlay exists.
	 */
	public final boolean animateOverlay() {
		if (MainCanvas.frameCounter % 4 == 0) {
			boolean updated = false;
			if (overlaySprite != null) {
				overlaySprite.nextFrame();
				updated = true;
			}
			return updated;
		}
		return false;
	}

	/**
	 * Uses targetTile as the centre, so a walker in mid-step sees from its destination. The
	 * visible area is the two tiles ahead, five tiles wide, with no wrap at map edges. Facing 32
	 * from column 5, row 5 covers columns 6 to 7 and rows 3 to 7.
	 */
	public final boolean isInSight(int targetTileIndex) {
		if (targetTileIndex == targetTile)
			return true;
		int otherY = targetTileIndex / GameConfig.tilesPerRow;
		int otherX = targetTileIndex % GameConfig.tilesPerRow;
		int targetY = targetTile / GameConfig.tilesPerRow;
		int targetX = targetTile % GameConfig.tilesPerRow;
		// Sight reaches two tiles ahead in the facing direction
		switch (facing) {
		case 4:
			if (otherX < targetX && otherX > targetX - 3
					&& otherY > targetY - 3 && otherY < targetY + 3)
				return true;
			break;

		case 32:
			if (otherX > targetX && otherX < targetX + 3
					&& otherY > targetY - 3 && otherY < targetY + 3)
				return true;
			break;

		case 2:
			if (otherY < targetY && otherY > targetY - 3
					&& otherX > targetX - 3 && otherX < targetX + 3)
				return true;
			break;

		case 64:
			if (otherY > targetY && otherY < targetY + 3
					&& otherX > targetX - 3 && otherX < targetX + 3)
				return true;
			break;
		}
		return false;
	}
}
