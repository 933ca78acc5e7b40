package RalvaLin;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode as the phone would, with its thread stopped so
 * that each paint() is one frame.
 */
public class BricksTest {

	protected static BricksMain last;
	protected BricksMain main;
	protected Image screen;

	@Before
	public void start() throws InterruptedException {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/resizable/nokia.xml", "RalvaLin.Bricks"});
		Displayable d;
		while (!((d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) instanceof BricksMain) || d == last) {
			Thread.sleep(10);
		}
		main = last = (BricksMain) d;
		main.thread.interrupt();
		main.thread.join();
		screen = Image.createImage(128, 128);
	}

	protected void frames(int n) {
		for (int i = 0; i < n; ++i) {
			main.paint(screen.getGraphics());
		}
	}

	protected void keys(int keyCode, int n) {
		for (int i = 0; i < n; ++i) {
			main.keyPressed(keyCode);
		}
	}

	protected int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	protected void newGame() {
		frames(1);
		main.keyPressed(-6);
		frames(1);
	}

	/**
	 * Makes the current piece the lying I (type 1), in its box's second line.
	 */
	protected void lyingI() {
		main.block.type = 1;
		main.block.shape = Brick.SHAPES[0];
	}

	/**
	 * Fills the line under the new piece, so that it cannot fall.
	 */
	protected void endGame() {
		for (int x = 2; x < 11; ++x) {
			main.map.set(x, 2, 4);
		}
		lyingI();
		frames(10);
	}

	@Test
	public void startsToSplashThenNewGameWithEmptyWell() {
		frames(1);
		assertEquals(main.GAME_START_DEMO, main.game);
		assertEquals(0x000080, pixel(64, 64));
		main.keyPressed(-6);
		frames(1);
		assertEquals(main.GAME_RUN, main.game);
		for (int y = 0; y < 19; ++y) {
			for (int x = 0; x < 12; ++x) {
				assertEquals(x == 0 || x == 11 || y == 18 ? 8 : 0, main.map.get(x, y));
			}
		}
		// Under the new piece the well is black between grey walls: no label stands in it.
		for (int y = 0; y < 114; ++y) {
			for (int x = 0; x < 72; ++x) {
				if (x < 6 || x >= 66 || y >= 108) {
					assertEquals(0x808080, pixel(x, y));
				} else if (y >= 24) {
					assertEquals(0, pixel(x, y));
				}
			}
		}
	}

	@Test
	public void movesTurnsAndDropsUntilWallsRefuse() {
		newGame();
		lyingI();
		keys(-3, 9);
		assertEquals(1, main.block.x);
		keys(-4, 9);
		assertEquals(7, main.block.x);
		main.keyPressed(-1); // upright in the box's third column
		keys(-4, 2);
		assertEquals(8, main.block.x);
		int upright = main.block.shape;
		main.keyPressed(-1); // lying would take the wall's cell
		assertEquals(upright, main.block.shape);
		keys(-2, 20);
		assertEquals(14, main.block.y);
		frames(1);
		assertEquals(0x00ffff, pixel(10 * 6, 17 * 6));
		assertEquals(0, pixel(5 * 6 + 3, 1 * 6 + 3));
	}

	@Test
	public void timedFallLandsFixesAndBringsTheNext() {
		newGame();
		lyingI();
		main.block.nextType = 2;
		frames(9);
		assertEquals(0, main.block.y);
		frames(1);
		assertEquals(1, main.block.y);
		keys(-2, 20);
		frames(10);
		for (int x = 1; x < 11; ++x) {
			assertEquals(x >= 4 && x < 8 ? 1 : 0, main.map.get(x, 17));
		}
		assertEquals(2, main.block.type);
		assertEquals(0, main.block.y);
	}

	@Test
	public void fullLinesClearDropTheRestAndScore() {
		newGame();
		for (int x = 1; x < 10; ++x) {
			main.map.set(x, 16, 3);
			main.map.set(x, 17, 3);
		}
		main.map.set(1, 15, 5);
		main.map.score = 4800;
		lyingI();
		main.keyPressed(-1);
		keys(-4, 4);
		keys(-2, 20); // upright in column 10, lines 14 to 17
		frames(10);
		assertEquals(5, main.map.get(1, 17));
		assertEquals(0, main.map.get(2, 17));
		assertEquals(1, main.map.get(10, 17));
		assertEquals(1, main.map.get(10, 16));
		assertEquals(0, main.map.get(1, 16));
		assertEquals(0, main.map.get(10, 15));
		assertEquals(5100, main.map.getScore());
		assertEquals(2, main.map.getDelCols());
		assertEquals(9, BricksMain.getSpeed()); // level 2 from 5000 points
		assertEquals(0xff0000, pixel(1 * 6, 17 * 6));
		assertEquals(0, pixel(2 * 6, 17 * 6));
		assertEquals(0, pixel(1 * 6, 15 * 6));
	}

	@Test
	public void gameOverWhenTheNewPieceCannotFall() {
		newGame();
		endGame();
		assertEquals(main.GAME_OVER, main.game);
	}
}
