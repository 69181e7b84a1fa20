import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of 16-px tiles in layers. Layers 0 and 1 are drawn behind the units and 2 in front; tiles
 * of layer 2 are solid. The last tile kind marks where a unit starts: allies on layer 0, enemies
 * on layer 1.
 */
public final class TileMap {

	private byte tileSet;
	private int blankTile;
	private int unitTile;
	private byte[][][] cells;
	private Image[] tiles;

	public TileMap(byte tileSet) {
		this.tileSet = tileSet;
	}

	/**
	 * A .m10 file holds per layer a little-endian short row count, a column count, and one byte
	 * per tile, row by row. Tile kind k is drawn from /t{tileSet}{k}.png; blankTile is not drawn.
	 */
	public final void load(String name, int tileKinds, int layerCount, int blankTile) {
		this.blankTile = blankTile;
		unitTile = tileKinds;
		tiles = new Image[tileKinds + 1];
		for (int k = 1; k <= tileKinds; k++) {
			try {
				tiles[k] = Image.createImage(new StringBuffer("/t").append(tileSet).append(k).append(".png").toString());
			} catch (IOException ex) {}
		}
		cells = new byte[layerCount][][];
		try {
			DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(name));
			for (int layer = 0; layer < layerCount; layer++) {
				int rows = readShort(dis);
				int cols = readShort(dis);
				cells[layer] = new byte[rows][cols];
				for (int r = 0; r < rows; r++) {
					dis.readFully(cells[layer][r]);
				}
			}
			dis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static int readShort(DataInputStream dis) throws IOException {
		int low = dis.readUnsignedByte();
		return (dis.readUnsignedByte() << 8) + low;
	}

	public final int rowCount(int layer) {
		return cells[layer].length;
	}

	public final int columnCount(int layer) {
		return cells[layer][0].length;
	}

	public final int pixelWidth(int layer) {
		return columnCount(layer) << 4;
	}

	public final int pixelHeight(int layer) {
		return rowCount(layer) << 4;
	}

	/**
	 * Whether the pixel (x, y) lies off the map or on a tile of the layer.
	 */
	public final boolean isBlocked(int x, int y, int layer) {
		if (x < 0 || y < 0 || x >= pixelWidth(layer) || y >= pixelHeight(layer)) {
			return true;
		}
		return cells[layer][y >> 4][x >> 4] != blankTile;
	}

	public final boolean hasUnit(int row, int col, int layer) {
		return cells[layer][row][col] == unitTile;
	}

	/**
	 * Draws the part of the layer that starts at world pixel (worldX, worldY) at screen pixel
	 * (screenX, screenY), width by height pixels.
	 */
	public final void drawLayer(Graphics g, int layer, int screenX, int screenY, int worldX, int worldY, int width, int height) {
		g.setClip(screenX, screenY, width, height);
		byte[][] grid = cells[layer];
		int lastRow = Math.min(grid.length - 1, (worldY + height - 1) >> 4);
		int lastCol = Math.min(grid[0].length - 1, (worldX + width - 1) >> 4);
		for (int r = Math.max(0, worldY >> 4); r <= lastRow; r++) {
			for (int c = Math.max(0, worldX >> 4); c <= lastCol; c++) {
				int kind = grid[r][c];
				if (kind != blankTile && tiles[kind] != null) {
					g.drawImage(tiles[kind], screenX + (c << 4) - worldX, screenY + (r << 4) - worldY, 20);
				}
			}
		}
	}
}
