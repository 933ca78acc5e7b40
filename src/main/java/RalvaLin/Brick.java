package RalvaLin;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The falling piece: one of seven kinds, types 1..7, each in a 4x4 box that turns a quarter at a
 * time. x is the box's cell across the well and y its top line, as Map.get and Map.set take them.
 */
public class Brick {

	/**
	 * The cells of each type in its box, one bit a cell: row r, column c is bit 15 - (r * 4 + c).
	 */
	protected static final int[] SHAPES = {0x0F00, 0x0660, 0x0E40, 0x06C0, 0x0C60, 0x0E20, 0x0E80};

	protected Map map;
	protected Random random = new Random();
	protected int type, shape, x, y;
	protected int nextType;

	/**
	 * Where the piece was last drawn, for paint() to blank.
	 */
	protected int lastShape, lastX, lastY;

	public Brick(Map map) {
		this.map = map;
		nextType = random.nextInt(7) + 1;
	}

	/**
	 * Makes the next piece current at the top middle of the well and picks a new next piece.
	 */
	public void init() {
		type = nextType;
		shape = SHAPES[type - 1];
		x = (map.BLOCK_ROWS - 4) / 2;
		y = 0;
		nextType = random.nextInt(7) + 1;
	}

	protected static boolean isSet(int s, int i) {
		return (s & (0x8000 >> i)) != 0;
	}

	/**
	 * Turns a shape a quarter clockwise: the cell at row r, column c goes to row c, column 3 - r.
	 */
	protected static int rotate(int s) {
		int ret = 0;
		for (int i = 0; i < 16; ++i) {
			if (isSet(s, i)) {
				ret |= 0x8000 >> ((i % 4) * 4 + 3 - i / 4);
			}
		}
		return ret;
	}

	/**
	 * Cells are checked from the top line down and from the left, so a cell past the right wall
	 * or the floor is never read: the wall or floor cell before it refuses the place first.
	 */
	protected boolean fits(int s, int nx, int ny) {
		for (int i = 0; i < 16; ++i) {
			if (isSet(s, i) && map.get(nx + i % 4, ny + i / 4) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param fall true for the timed fall, false for the down key; both get the same answer
	 */
	public boolean checkDown(boolean fall) {
		return fits(shape, x, y + 1);
	}

	public void down() {
		++y;
	}

	/**
	 * @param dir 1 is left, 2 is right
	 */
	public boolean checkMove(int dir) {
		return fits(shape, dir == 1 ? x - 1 : x + 1, y);
	}

	public void move(int dir) {
		x += dir == 1 ? -1 : 1;
	}

	public boolean checkRot() {
		return fits(rotate(shape), x, y);
	}

	public void rotBlock() {
		shape = rotate(shape);
	}

	public int getY() {
		return y;
	}

	public void fixBlock() {
		for (int i = 0; i < 16; ++i) {
			if (isSet(shape, i)) {
				map.set(x + i % 4, y + i / 4, type);
			}
		}
	}

	protected void draw(Graphics ds, int s, int t, int px, int py) {
		for (int i = 0; i < 16; ++i) {
			if (isSet(s, i)) {
				ds.drawImage(map.blockimage[t - 1], px + i % 4 * 6, py + i / 4 * 6, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void drawBlock(Graphics ds) {
		draw(ds, shape, type, x * 6, y * 6);
		lastShape = shape;
		lastX = x;
		lastY = y;
	}

	/**
	 * Blanks the cells where the piece was last drawn and draws it where it is now.
	 */
	public void paint(Graphics ds) {
		ds.setColor(0);
		for (int i = 0; i < 16; ++i) {
			if (isSet(lastShape, i)) {
				ds.fillRect((lastX + i % 4) * 6, (lastY + i / 4) * 6, 6, 6);
			}
		}
		drawBlock(ds);
	}

	/**
	 * Draws the next piece under the "Next:" label, right of the well.
	 */
	public void drawNextBlock(Graphics ds) {
		ds.setColor(0);
		ds.fillRect(78, 86, 4 * 6, 4 * 6);
		draw(ds, SHAPES[nextType - 1], nextType, 78, 86);
	}
}
