/*
 * A canvas that runs a falling-brick game as a state machine held in the byte game, drawing each
 * frame into an off-screen image. A background thread calls repaint every 100 ms. Each paint
 * advances the current state (demo splash, new game, running, game over, resume, option screens)
 * and then copies the back buffer to the screen. keyPressed changes that state and moves the Brick
 * on the shared Map. High scores live in a record store as five "name,score,rows" text records:
 * getTop5 reads them into six-slot arrays, and saveTop5 sorts and writes them back.
 */
package RalvaLin;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BricksMain extends FullCanvas implements Runnable{

	protected Bricks ketris;
	/**
	 * Holds one of the GAME_ or OPTION_ constants below; any value at or above OPTION_INIT means
	 * an option screen is shown.
	 */
	protected byte game;
	/**
	 * Saved together with lastpause when the right soft key opens the options, and restored by the
	 * GAME_RESUME step in paint.
	 */
	protected byte lastgame;
	protected Brick block;
	protected Map map;
	protected Thread thread;
	protected int SCREEN_WIDTH, SCREEN_HEIGHT;
	protected Image   m_imgBack;
	protected Graphics m_graphBack;
	protected boolean pause;
	protected boolean lastpause;
	
	/**
	 * Counts paint ticks since the last drop; the brick falls one row when it reaches maxCount.
	 */
	protected int counter;
	/**
	 * Ranges 2..10, and smaller means faster; the level shown is 11-maxCount, so 10 is level 1 and
	 * 2 is level 9. Each new game resets it to 10.
	 */
	protected static int maxCount = 10;

	protected final byte GAME_INIT = 0;
	protected final byte GAME_RUN = 1;
	protected final byte GAME_OVER = 4;
	protected final byte GAME_START_DEMO = 9;
	protected final byte GAME_RESUME = 5;

	protected final byte OPTION_INIT = 10;
	protected final byte OPTION_ABOUT = 11;
	protected final byte OPTION_TOP5 = 12;
	protected final byte OPTION_LEVEL = 13;
	protected final byte OPTION_HELP = 14;
	
	protected boolean startDemoFlag;
	/**
	 * Highlighted menu entry, kept within OPTION_ABOUT..OPTION_HELP; the left soft key copies it
	 * into game.
	 */
	protected byte cmdIndex = OPTION_ABOUT;
	/**
	 * Cursor over the three name letters, kept within 0..2; each letter stays within 'A'..'Z'.
	 */
	protected byte nameIndex = 0;
	protected char [] nameChars = {'A','A','A'};
	
	/**
	 * After getTop5 these hold six slots: 0..4 for stored records and 5 for a new result. They
	 * stay null until getTop5 runs.
	 */
	int [] Top5_id = null;
	String[] Top5_name = null;
	int[] Top5_cols = null;
	int[] Top5_score = null;
	
	/**
	 * Constructor: create an instance of the <code>BricksMain</code>
	 *
	 */
	public BricksMain(Bricks b) {
		
		// init runs before map and block exist, because it only sets the state flags.
		this.ketris = b;
		this.init();
		map = new Map();
		block = new Brick(map);
		
		SCREEN_WIDTH = this.getWidth();
		SCREEN_HEIGHT = this.getHeight();
		m_imgBack = Image.createImage(SCREEN_WIDTH,SCREEN_HEIGHT);
		m_graphBack = m_imgBack.getGraphics();
		
		// The thread starts last, once the back buffer exists, since every paint draws into
		// m_graphBack.
		thread = new Thread(this) ;
		thread.start() ;
	}

	
	protected void init() {
		startDemoFlag = false;
		game = GAME_START_DEMO;
	}

	
	public void run() {
		// Loops until the thread is interrupted; at 100 ms per tick, maxCount 10 drops a brick
		// roughly once a second.
		while (true){
			try{
				Thread.sleep(100);
			}catch (InterruptedException iex){
				return;
			}
			repaint();
		}
	}

	public void paint(Graphics g) {
		if (game == GAME_START_DEMO){
			// The splash image is drawn once per visit to the demo state; the left soft key clears
			// the flag again.
			if(startDemoFlag == false){
				try{
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					m_graphBack.drawImage(Image.createImage("/g.png"),0,0,20);
				}
				catch(Exception e){
					System.out.println("Image Exception! " + e.getMessage());
				}
				startDemoFlag = true;
			}
		} else
			if (game == GAME_INIT){
			map.init();
			map.paint(m_graphBack);
			block.init();
			block.drawBlock(m_graphBack);
			block.drawNextBlock(m_graphBack);
			counter = 0;
			maxCount = 10;
			pause = false;
			game = GAME_RUN;
		} else
			if (game == GAME_RUN){
			// While paused only the label is drawn, so counter stops and the brick does not fall.
			if (pause) {
				m_graphBack.setColor(0, 255, 0);
				m_graphBack.drawString("Pause", 47, 116, 20);
			}else{
				// Blanks the area of the pause label on every unpaused tick.
				m_graphBack.setColor(0);
				m_graphBack.fillRect(47, 116, 30, 16);

				// Above 10000 points the upper board is covered by a notice and counter no longer
				// advances, so play freezes.
				if(map.getScore() > 10000){
					m_graphBack.fillRect(0,0,SCREEN_WIDTH,116);
					m_graphBack.setColor(255,255,255);
					m_graphBack.drawString("Bricks", 45, 20, 20);
					m_graphBack.drawString("Demo Version", 28, 40, 20);
					m_graphBack.drawString("Buy me!", 40, 70, 20);
					m_graphBack.drawString("www.blockworks.example", 16, 100, 20);
				}else{
					counter++;
					if (counter >= maxCount){
						if (block.checkDown(true)) {
							block.down();
							block.paint(m_graphBack);
						} else {
							// A brick that cannot descend while still at row 0 ends the game;
							// otherwise it is fixed into the map, and the map is redrawn if check
							// reports a change at row br.
							int br = block.getY();
							if (br == 0) {
								game = GAME_OVER;
							} else {
								block.fixBlock();
								if (map.check(m_graphBack,br)) {
									map.repaintMap(m_graphBack);
								}
							}
							// A new brick is spawned in both cases, even when game just became
							// GAME_OVER; the next paint covers it with the game-over screen.
							block.init();
							block.drawBlock(m_graphBack);
							block.drawNextBlock(m_graphBack);
						}
						counter = 0;
					} else {
						// Between drops the brick is still repainted, so moves and rotations from
						// keyPressed show at once.
						block.paint(m_graphBack);
					}
				}
			}
		} else
			if (game == GAME_OVER){
			drawGameOver(m_graphBack);
		} else
			if (game == GAME_RESUME){
			// Option screens clear the back buffer, so the board, brick and preview are redrawn in
			// full before the saved state and pause flag return.
			map.paint(m_graphBack);
			map.drawMap(m_graphBack);
			block.drawBlock(m_graphBack);
			block.drawNextBlock(m_graphBack);
			game = lastgame;
			pause = lastpause;
		} else
			if (game >= OPTION_INIT){
			if (game == OPTION_INIT){
				drawInit(m_graphBack);
			} else if (game == OPTION_ABOUT){
				drawAbout(m_graphBack);
			} else if (game == OPTION_TOP5){
				drawTop5(m_graphBack);
			} else if (game == OPTION_LEVEL){
				drawLevel(m_graphBack);
			} else if (game == OPTION_HELP){
				drawHelp(m_graphBack);
			}

			drawCommand(m_graphBack);
		}

		g.drawImage(m_imgBack,0,0,g.TOP | g.LEFT);
	}


	protected synchronized void keyPressed(int keyCode) {
		switch (keyCode) {
		case -4: // right arrow
			// In the playing states this moves the brick; on the game-over screen it moves the
			// name cursor, wrapping from 2 to 0.
			if ((game != GAME_START_DEMO) && (game != GAME_OVER) && (game < OPTION_INIT)){
				if (block.checkMove(2)) {
					block.move(2);
				}
			}else{
				if (game == GAME_OVER){
					nameIndex++;
					if (nameIndex > 2) nameIndex = 0;
				}
			}
			break;
		case -3: // left arrow
			if ((game != GAME_START_DEMO)&&(game != GAME_OVER) && (game < OPTION_INIT)){
				if (block.checkMove(1)) {
					block.move(1);
				}
			}else{
				if (game == GAME_OVER){
					nameIndex--;
					if (nameIndex < 0) nameIndex = 2;
				}
			}
			break;
		case -2: // down arrow
			if ((game != GAME_START_DEMO)&&(game != GAME_OVER) && (game < OPTION_INIT)){
				if (block.checkDown(false)) {
					block.down();
				}
			}else{
				if (game == GAME_OVER){
					// Letters wrap around, so pressing down on 'A' (65) gives 'Z' (90).
					nameChars[nameIndex]--;
					if (nameChars[nameIndex] < 65) nameChars[nameIndex]=90;

				}else if(game == OPTION_INIT){
					// The menu wraps, so moving past Help (14) returns to About (11).
					cmdIndex++;
					if (cmdIndex > OPTION_HELP) cmdIndex = OPTION_ABOUT;
				}else if(game == OPTION_LEVEL){
					// maxCount cycles through 2..10; raising it lowers the level shown, so 10
					// followed by one more press gives 2, which is level 9.
					maxCount++;
					if(maxCount > 10) maxCount = 2;
				}
			}
			break;
		case -1: // up arrow
			if ((game != GAME_START_DEMO)&&(game != GAME_OVER) && (game < OPTION_INIT)){
				if (block.checkRot()) {
					block.rotBlock();
				}
			}else{
				if (game == GAME_OVER){
					nameChars[nameIndex]++;
					if (nameChars[nameIndex] >90) nameChars[nameIndex]=65;
				}else if( game == OPTION_INIT){
					cmdIndex--;
					if (cmdIndex < OPTION_ABOUT) cmdIndex = OPTION_HELP;
				}else if(game == OPTION_LEVEL){
					maxCount--;
					if(maxCount < 2) maxCount = 10;					
				}
			}
			break;
		case -10: // send key toggles pause
			if ((game != GAME_START_DEMO) && (game < OPTION_INIT)){
				if (pause){
					pause = false;
				}else {
					pause = true;
				}
			}
			break;
		case -6: // left soft key
			// From the demo this starts a game. From play or game over it returns to the demo and
			// resets the name to AAA, saving the score first only on game over. On an option
			// screen it opens the highlighted entry.
			if (game < OPTION_INIT){
				if (game == GAME_START_DEMO){
					startDemoFlag = false;
					game = GAME_INIT;
				}else{
					if(game == GAME_OVER){
						saveTop5();
					}
					nameChars[0] = nameChars[1] = nameChars[2]='A';
					nameIndex = 0;
					game = GAME_START_DEMO;
				}
			} else {
				game = cmdIndex;
				if(game == OPTION_TOP5){
					// The store and arrays must be loaded before drawTop5 reads Top5_name and the
					// other arrays.
					createDefRec();
					getTop5();
				}
			}
			break;
		case -7: // right soft key
			if (game < OPTION_INIT){
				if (game == GAME_START_DEMO){
					ketris.destroyApp(false);
					ketris.notifyDestroyed();
				}else if(game == GAME_OVER){
					ketris.destroyApp(false);
					ketris.notifyDestroyed();
				}else{
					// The current state is saved and play is forced into pause before the menu
					// opens.
					lastgame = game;
					lastpause = pause;
					pause = true;
					game = OPTION_INIT;
				}
			} else {
				// From any option screen, back resumes the game through GAME_RESUME.
				game = GAME_RESUME;
			}
			break;
		case -11: // end key
			ketris.destroyApp(false);
			ketris.notifyDestroyed();
		// The end key falls through to the empty default case.
		default:
			break;
		}
	}

	/**
	 * Clamps the value into 2..10; for example, 15 becomes 10 and 0 becomes 2.
	 */
	protected static void setSpeed(int nSpeed){
		if(nSpeed < 2){
			nSpeed = 2;
		}else if(nSpeed > 10){
			nSpeed = 10;
		}
		maxCount = nSpeed;
	}
	
	protected static int getSpeed(){
		return maxCount;
	}
	
	public void drawInit(Graphics g){
		byte y = 25;
		clearScreen(g);
		g.setColor(0, 255, 255);
		g.drawString("Option", 45, 5, 20);
		g.drawLine(0,18,SCREEN_WIDTH,18);
		final String[] CMD_STR = {"About Bricks","View Top 5 Players","Setup Game Level","Help"};
		
		for (byte i=0; i<CMD_STR.length; i++){
			// Entry i is highlighted when i+OPTION_ABOUT equals cmdIndex; rows are 16 px apart,
			// starting at y 25.
			if(i+OPTION_ABOUT == cmdIndex){
				g.fillArc(5,y+1,9,9,0,360);
			}else{
				g.drawArc(5,y+1,9,9,0,360);
			}
			g.drawString(CMD_STR[i], 20, y, 20);
			y += 16;
		}
	}

	public void drawTop5(Graphics g){
		byte y = 25;
		clearScreen(g);
		g.setColor(0, 255, 255);
		g.drawString("Top 5 Players", 30, 5, 20);
		g.drawLine(0,18,SCREEN_WIDTH,18);
		
		// i = 5 draws the header row; slots 4 down to 0 then follow from top to bottom.
		for (byte i=5; i>=0; i--){
			if (i == 5){
				g.drawString("Name", 3, y, 20);
				g.drawString("Rows", 38, y, 20);
				g.drawString("Score", 84, y, 20);
			}else{
				g.drawString(Top5_name[i], 3, y, 20);
				g.drawString(""+Top5_cols[i], 38, y, 20);
				g.drawString(""+Top5_score[i], 84, y, 20);		
			}
			y += 15;
		}
		
	}

	public void drawLevel(Graphics g){
		clearScreen(g);
		g.setColor(0, 255, 255);
		g.drawString("Setup Game Level", 20, 5, 20);
		g.drawLine(0,18,SCREEN_WIDTH,18);

		// For example, maxCount 10 shows "Current level: 1".
		g.drawString("Current level:    "+(11-maxCount), 20, 25, 20);

		g.drawString("Use Up/Down button!", 10, 60, 20);
	}

	public void drawHelp(Graphics g){
		byte y=22;

		clearScreen(g);
		g.setColor(0, 255, 255);
		g.drawString("Help", 50, 5, 20);
		g.drawLine(0,18,SCREEN_WIDTH,18);
		g.drawString("1.Left:    Move brick left", 3, y, 20);
		y += 15;
		g.drawString("2.Right:   Move brick right", 3, y, 20);
		y += 15;
		g.drawString("3.Up:       Rotate brick", 3, y, 20);
		y += 15;
		g.drawString("4.Down: Accelerate fall", 3, y, 20);
	}

	public void drawAbout(Graphics g){
		byte y=22;
		
		clearScreen(g);
		g.setColor(0, 255, 255);
		g.drawString("About Bricks", 35, 5, 20);
		g.drawLine(0,18,SCREEN_WIDTH,18);
		
		g.drawString("Bricks is developped by", 5, y, 20);
		y += 15;
		g.drawString("Blockworks. You can visit", 5, y, 20);
		y += 15;
		g.drawString("www.blockworks.example for", 5, y, 20);
		y += 15;
		g.drawString("more information about", 5, y, 20);
		y += 15;
		g.drawString("it and the other games!", 5, y, 20);
		y += 15;
		g.drawString("Email:info@blockworks.example", 5, y, 20);
	}

	public void drawCommand(Graphics g){
		g.setColor(0, 255, 255);
		g.drawString("OK", 7, 116, 20);
		g.drawString("Back", 100, 116, 20);
	}

	public void clearScreen(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH,SCREEN_HEIGHT);
	}

	public void drawGameOver(Graphics g){
		int x=35;
		clearScreen(g);
		g.setColor(0, 255, 255);
		g.drawString("Game Over", 35, 5, 20);
		g.drawLine(0,18,SCREEN_WIDTH,18);
		
		g.drawString("Level:  "+(11-maxCount), 5, 22, 20);
		g.drawString("Rows: "+map.getDelCols(), 5, 37, 20);
		g.drawString("Score: "+map.getScore(), 5, 52, 20);
		
		g.drawString("Name Entry:", 5, 70, 20);
		// The three letters sit 15 px apart from x 35, with a filled circle under the one at
		// nameIndex.
		for (int i=0; i<nameChars.length; i++){
			g.drawChar(nameChars[i], x, 85, 20);
			if (i == nameIndex){
				g.fillArc(x-1,100,10,10,0,360);
			}else{
				g.drawArc(x-1,100,10,10,0,360);
			}
			x += 15;
		}
		g.drawString("Save", 7, 116, 20);
		g.drawString("Exit", 100, 116, 20);		
	}

	
	/**
	 * Slot 5 holds the new result next to the five stored ones. After sorting, the first five are
	 * written back; a result that ranks renumbers them to record ids 1..5.
	 */
	public void saveTop5(){
		// make sure the score store exists before the first save
		createDefRec();
		getTop5();
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("ralvaLin.ScoreRecord",false);
			// 999 marks the new result so its slot can be tracked through the sort.
			Top5_id[5] = 999;
			Top5_name[5] = String.valueOf(nameChars);
			Top5_score[5] = map.getScore();
			Top5_cols[5] = map.getDelCols();
			// A bubble sort that puts higher scores first and, on equal scores, fewer rows first.
			// For example, scores {50,0,0,0,0,70} end with 70 in slot 0.
			for (int k=5; k>0; k--){
				for(int i=0; i<k; i++){
					if (Top5_score[i] < Top5_score[i+1]){
						sortTop5(i);
					}else if (Top5_score[i] == Top5_score[i+1]){
						if ( Top5_cols[i] > Top5_cols[i+1])
							sortTop5(i);
					}
				}
			}
			
			// If the 999 marker moved out of slot 5, the new result ranks in the top five, and
			// positions 0..4 get ids 1..5. Else the five stored results keep their ids.
			if (Top5_id[5] != 999){
				for(int i=0; i<5; i++){
					Top5_id[i] = i+1;
				}
			}
			
			String data;
			StringBuffer ssr = new StringBuffer(0);
			byte[] bytes;
			for (int i=0; i<5; i++){
				ssr.delete(0,ssr.length());
				ssr.append(Top5_name[i]);
				ssr.append(',');
				ssr.append(Top5_score[i]);
				ssr.append(',');
				ssr.append(Top5_cols[i]);
				data = ssr.toString();
				bytes=data.getBytes();
				// Each entry is written back under the record id held in its slot.
				rs.setRecord(Top5_id[i],bytes,0,bytes.length);
			}
			rs.closeRecordStore();
			rs=null;
			ssr.delete(0,ssr.length());
			ssr=null;
			bytes=null;
		}
		catch(Exception e){
		} finally{
			rs = null;
		}
	}

	/**
	 * Swaps slots k and k+1 in all four arrays, so each name, score, row count and id stay
	 * together.
	 */
	public void sortTop5(int k){
		int tmp = Top5_score[k];
		Top5_score[k] = Top5_score[k+1];
		Top5_score[k+1] = tmp;
		tmp = Top5_cols[k];
		Top5_cols[k] = Top5_cols[k+1];
		Top5_cols[k+1] = tmp;
		tmp = Top5_id[k];
		Top5_id[k] = Top5_id[k+1];
		Top5_id[k+1] = tmp;
		String tmpstr = Top5_name[k];
		Top5_name[k] = Top5_name[k+1];
		Top5_name[k+1] = tmpstr;
	}

	/**
	 * Splits "name,score,rows" at the first two commas. For example, "AAA,000000,00000000" gives
	 * "AAA", "000000" and "00000000"; any later comma stays in ret[2].
	 */
	public String[] procData(byte[] bytes){
		int i = 0;
		String []ret = new String[3];
		String data = new String(bytes);
		i = data.indexOf(',');
		ret[0] = data.substring(0,i);
		data = data.substring(i+1);
		i = data.indexOf(',');
		ret[1] = data.substring(0,i);
		ret[2] = data.substring(i+1);
		return ret;
	}

	
	public void createDefRec(){
		RecordStore rs = null;
		try{
			// Opening without create only tests whether the store exists; the defaults are written
			// only when it is not found.
			rs = RecordStore.openRecordStore("ralvaLin.ScoreRecord",false);
			rs.closeRecordStore();
		}
		catch(RecordStoreNotFoundException e){
			try{
				rs = RecordStore.openRecordStore("ralvaLin.ScoreRecord",true);
				// five default name/score entries
				for (int i=0; i<5; i++){
					// These defaults parse as score 0 and 0 rows.
					String data = "AAA,000000,00000000";
					byte[] bytes=data.getBytes();
					rs.addRecord(bytes,0,bytes.length);
				}
				rs.closeRecordStore();
				rs=null;
			}
			catch(Exception ex){
			}
		}
		catch(Exception e){
		} finally{
			rs = null;
		}
	}
			
	public void getTop5(){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("ralvaLin.ScoreRecord",false);
			// No filter or comparator is given, so records arrive in the enumeration's own order,
			// and slots fill in that order.
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			// The arrays are rebuilt on every call with one spare slot, which saveTop5 fills with
			// the new result.
			Top5_id = new int[6];
			Top5_name = new String[6];
			Top5_cols = new int[6];
			Top5_score = new int[6];
			byte[] data;
			int i = 0;
			String[] ret = new String[3];
			while (re.hasNextElement()){
					Top5_id[i] = re.nextRecordId();
					data = rs.getRecord(Top5_id[i]);
					ret = procData(data);
					Top5_name[i] = ret[0];
					// Zero-padded fields such as "000000" parse to 0.
					Top5_score[i] = Integer.parseInt(ret[1]);
					Top5_cols[i] = Integer.parseInt(ret[2]);
					i++;
			}
			re.destroy();
			rs.closeRecordStore();
			rs = null;
			data=null;
		}
		catch(Exception e){
		} finally{
			rs = null;
		}
	}
		
}
