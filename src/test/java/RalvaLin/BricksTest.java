/*
 * Drives the game through MicroEmulator's headless runner and checks it by state and by pixels.
 * start() launches the MIDlet, waits for a new BricksMain canvas and stops its thread, so only
 * frames() and keys() move the game on, and each paint() into a 128x128 image counts as one tick.
 * Tests set up the well and the piece straight through the map and block fields, then read back
 * cells, score, game state and colours. With RMS kept in memory, the score test's records carry
 * across the games it plays.
 */
package RalvaLin;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode as the phone would, with its thread stopped so
 * that each paint() is one frame.
 */
public class BricksTest {

	/**
	 * Holds the previous test's canvas, so the wait loop in start() skips a BricksMain left
	 * current from an earlier run.
	 */
	protected static BricksMain last;
	protected BricksMain main;
	protected Image screen;

	@Before
	public void start() throws InterruptedException {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/resizable/nokia.xml", "RalvaLin.Bricks"});
		Displayable d;
		// The canvas may become current only after Headless.main returns, so this polls until a
		// BricksMain other than last is shown.
		while (!((d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) instanceof BricksMain) || d == last) {
			Thread.sleep(10);
		}
		main = last = (BricksMain) d;
		// Bricks.destroyApp relies on the same interrupt ending run(); joining makes sure no timed
		// tick races the test's own frames() calls.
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
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	protected boolean shows(int rgb, int x, int y, int w, int h) {
		int[] area = new int[w * h];
		// Reads the w by h area row by row, w pixels to a row.
		screen.getRGB(area, 0, w, x, y, w, h);
		for (int i = 0; i < area.length; ++i) {
			if ((area[i] & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}

	protected void newGame() {
		frames(1);
		// -6 leaves the splash for a new game; the next frame draws it.
		main.keyPressed(-6);
		frames(1);
	}

	/**
	 * Makes the current piece the lying I (type 1), in its box's second line.
	 */
	protected void lyingI() {
		// type picks the value fixBlock stores and the image draw uses, shape picks the cells;
		// 0x0F00 is the whole of the box's row 1.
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
				// A well of 12 columns by 19 lines: walls at x 0 and 11 and the floor at y 18 hold
				// 8, everything else 0.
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
		// rotate sends row 1 to box column 2, so x 8 puts it in column 10 and a third move would
		// hit the wall.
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
			// Landing straight down from x 4 fills columns 4 to 7 of the floor line.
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
		// Clearing two lines here adds 300.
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

	@Test
	public void nameEntrySavesToTop5InOrder() throws Exception {
		newGame();
		main.map.score = 700;
		main.map.totalCol = 7;
		endGame();
		main.keyPressed(-4);
		main.keyPressed(-1); // B
		keys(-3, 2); // wraps to the third letter
		main.keyPressed(-2); // A wraps to Z
		main.keyPressed(-1); // Z wraps to A
		// Back to Z, giving ABZ.
		main.keyPressed(-2);
		main.keyPressed(-6);
		assertEquals(main.GAME_START_DEMO, main.game);
		RecordStore rs = RecordStore.openRecordStore("ralvaLin.ScoreRecord", false);
		// The store always holds five records.
		assertEquals(5, rs.getNumRecords());
		assertEquals("ABZ,700,7", new String(rs.getRecord(1)));
		rs.closeRecordStore();

		newGame();
		main.map.score = 700;
		// Same score, fewer lines, default name AAA.
		main.map.totalCol = 3;
		endGame();
		main.keyPressed(-6);

		// A result that does not reach the top five leaves the stored five as they are.
		newGame();
		endGame();
		main.keyPressed(-1); // B
		main.keyPressed(-6);
		rs = RecordStore.openRecordStore("ralvaLin.ScoreRecord", false);
		// Record 5 still holds a zero entry, so the 0-point game with B was not written.
		assertEquals("AAA,0,0", new String(rs.getRecord(5)));
		rs.closeRecordStore();
		newGame();
		// One step down from the first option opens the Top 5 screen.
		main.keyPressed(-7);
		main.keyPressed(-2);
		main.keyPressed(-6);
		assertEquals(main.OPTION_TOP5, main.game);
		// The screen lists index 4 first.
		assertEquals("AAA", main.Top5_name[4]);
		assertEquals(3, main.Top5_cols[4]);
		assertEquals("ABZ", main.Top5_name[3]);
		assertEquals(700, main.Top5_score[3]);
		assertEquals(0, main.Top5_score[2]);
	}

	@Test
	public void optionMenuPausesCyclesAndResumes() {
		newGame();
		main.keyPressed(-7);
		assertEquals(main.OPTION_INIT, main.game);
		assertTrue(main.pause);
		main.keyPressed(-1);
		assertEquals(main.OPTION_HELP, main.cmdIndex);
		main.keyPressed(-2);
		assertEquals(main.OPTION_ABOUT, main.cmdIndex);
		main.keyPressed(-6);
		frames(20);
		assertEquals(main.OPTION_ABOUT, main.game);
		// While the menu is open, twenty frames bring no fall.
		assertEquals(0, main.block.y);
		main.keyPressed(-7);
		frames(1);
		assertEquals(main.GAME_RUN, main.game);
		assertFalse(main.pause);
		assertEquals(0x808080, pixel(0, 0));
	}

	@Test
	public void levelSetupWrapsAndSetsTheFall() {
		newGame();
		main.keyPressed(-7);
		keys(-2, 2);
		main.keyPressed(-6);
		assertEquals(main.OPTION_LEVEL, main.game);
		main.keyPressed(-2);
		assertEquals(2, BricksMain.getSpeed());
		main.keyPressed(-1);
		assertEquals(10, BricksMain.getSpeed());
		keys(-1, 5);
		main.keyPressed(-7);
		frames(5);
		// After these level changes the piece falls on the sixth frame.
		assertEquals(0, main.block.y);
		frames(1);
		assertEquals(1, main.block.y);
	}

	@Test
	public void sendPausesAndResumes() {
		newGame();
		main.keyPressed(-10);
		frames(30);
		assertEquals(0, main.block.y);
		// The pause shows green text in the status line under the well.
		assertTrue(shows(0x00ff00, 47, 116, 30, 12));
		main.keyPressed(-10);
		frames(10);
		assertEquals(1, main.block.y);
	}

	@Test
	public void trialStopsThePiecePast10000Points() {
		newGame();
		main.map.score = 10001;
		frames(20);
		assertEquals(0, main.block.y);
		// Past 10000 points the trial screen draws white above the status line and the piece stays
		// put.
		assertTrue(shows(0xffffff, 0, 0, 128, 116));
	}

	protected void assertExited() {
		// Once the MIDlet exits, MIDletBridge no longer returns it.
		assertNotSame(main.ketris, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void exitsFromSplashGameOverAndWithEnd() throws InterruptedException {
		main.keyPressed(-7);
		assertExited();
		// Each exit ends the run, so a fresh start() is needed.
		start();
		newGame();
		endGame();
		main.keyPressed(-7);
		assertExited();
		start();
		newGame();
		main.keyPressed(-11);
		assertExited();
	}
}
