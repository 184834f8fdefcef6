/*
 * Keeps a map marker's ids and text and draws Resources.markerImage at its tile's pixel position,
 * shifted by the current map scroll offset.
 */
import javax.microedition.lcdui.Graphics;

public final class Marker {

	public int spawnId;
	public int tileIndex;
	public String label = "";
	public int layer;
	public String hint = "";
	public int rank;
	public String caption = "";
	public int pixelX, pixelY;

	public Marker(int id, int tile) {
		spawnId = id;
		tileIndex = tile;
		// Tile indices are row-major, so the column is tile % tilesPerRow and the row is tile /
		// tilesPerRow, each scaled by tileSize.
		pixelX = tile % GameConfig.tilesPerRow * GameConfig.tileSize;
		pixelY = tile / GameConfig.tilesPerRow * GameConfig.tileSize;
	}

	public final void paint(Graphics g) {
		g.drawImage(Resources.markerImage, pixelX + GameMap.scrollX, pixelY
				+ GameMap.scrollY, Graphics.TOP | Graphics.LEFT);
	}
}
