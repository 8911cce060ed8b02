/*
 * Runs a rock-paper-scissors game on a 128 by 128 full-screen canvas, driven by a background
 * thread. Each pass of the thread advances the logo and loading screens, handles at most one
 * queued key and runs round animations, then repaints and waits until at least 80 ms have passed,
 * plus 20 ms more. The integer fields screenState, roundState, roundPhase, transitionState and
 * scoreboardState choose what paint draws and how handleKey reacts. paint also moves several of
 * these state machines forward as it draws. Menus are Scenes of Buttons that handleSelect acts on;
 * resolveRound updates the score and per-board records, which saveScores and loadScores keep under
 * "PKNScores".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas so the game owns the whole display; every layout constant below
 * assumes a 128 by 128 area.
 */
public class RockPaperScissorsCanvas extends FullCanvas {

	/**
	 * Panel geometry shared by the two board panels: panelTopY anchors the top (opponent) panel
	 * and panelBottomY the bottom (player) panel. Both are recomputed from boardImage in
	 * loadGameImages.
	 */
	public static int panelX;
	public static int panelTopY;
	public static int panelBottomY;
	/**
	 * Distance the panels are pushed off their anchors: the top panel moves up and the bottom
	 * panel moves down by this amount, so 0 means fully shown.
	 */
	public static int scrollOffset;
	/**
	 * Starts at 55 and is replaced by the board image height once game images load; sliding out
	 * ends when scrollOffset exceeds it.
	 */
	public int panelHeight = 55;

	/**
	 * Fifteen x,y pairs, one per cardImages frame, read at index*2 and index*2+1 when
	 * paintHandAnim draws the rolling card.
	 */
	public static final int[] cardOffsets = { 8, 2, 9, 1, 6, 0, 4, 1, 4, 2, 7, 4, 4, 3, 2, 2, 1, 1, 2, 1, 7, 1, 5, 1, 5, 1, 7, 2, 11, 2 };
	public static final int[] frameOffsets = { 2, 4, 3, 4, 3, 6, 3, 4, 6, 4 };
	/**
	 * Four x,y pairs for handImages; the pair at positions 6 and 7 places the resting hand shown
	 * on the opponent panel.
	 */
	public static final int[] handOffsets = { 16, 5, 10, 4, 11, 3, 16, 4 };
	/**
	 * Six x,y pairs, one per result animation frame; loadAnimation points activeOffsets at the
	 * table that matches the strip it loads.
	 */
	public static final int[] rockOffsets = { 34, 21, 35, 13, 35, 11, 34, 6, 20, 33, 6, 33 };
	public static final int[] paperOffsets = { 9, 17, 2, 17, 1, 12, 2, 7, 7, 7, 12, 17 };
	public static final int[] scissorsOffsets = { 2, 19, 6, 17, 7, 22, 7, 20, 6, 21, 7, 21 };
	public static int[] activeOffsets;
	/**
	 * Set by loadAnimation to the animation type 1 to 3. In the result overlay a value of 1 shifts
	 * the animation 50 pixels left of centre instead of 27.
	 */
	public static int difficulty = 0;
	/**
	 * Rows are indexed by boardIndex and columns by palette piece; each value is added to originX
	 * (layoutY to originY), so pieces stay fixed relative to the board background.
	 */
	public static final int[][] layoutX = { 
		{31,70,0,64},
		{42,14,14,14},
		{3,11,0,13},
		{8,13,3,0},
	};
	public static final int[][] layoutY = { 
		{87,43,33,39},
		{70,42,42,33},
		{90,53,87,33},
		{89,37,59,28},
	};

	/**
	 * Top-left of the board background, recomputed by paintTiledBackground; paintChoices reuses
	 * these values, so it has to run after that method in the same paint.
	 */
	private int originX = 30, originY = 0;
	/**
	 * Loading step counter: the thread adds one per frame and passes it to setStage, and the bar
	 * is loadProgress*10 pixels wide. At step 9 the bar fills all 90 pixels; step 10 leaves the
	 * loading screen before the next paint.
	 */
	public static int loadProgress = 0;
	
	public int titleTextId = 23;
	
	/**
	 * Sprites text block shown in the info panel: 14 from the play button, 13 from the level
	 * button.
	 */
	public static int textId = 14;
	/**
	 * Created in setStage steps 2 to 4 and told apart by identity in handleSelect. backButton
	 * belongs to three scenes, so its frame is reset whenever any of them is left.
	 */
	public static Button menuStartButton, menuOptionButton, menuLevelButton, menuPlayButton, menuScoreButton, menuExitButton;
	/**
	 * Both counters are stored with the records; roundCounter's value 1 is the one playEffect
	 * checks before playing any sound.
	 */
	public static Counter boutCounter, roundCounter;
	public static Button textButtonA, backButton;
	public static Button pickButtonA, pickButtonB, pickButtonC, pickButtonD;
	public static Button boardButtonA, boardButtonB, boardButtonC, boardButtonD;
	public static Button continueButton, newGameButton, retryButton;

	/**
	 * previousScene holds the scene being hidden, so paint can draw it until its hide animation
	 * finishes.
	 */
	public Scene mainScene, versusScene, endScene, scoresScene, closingScene, currentScene, previousScene;
	
	public boolean soundEnabled = true;
	public boolean paused = false;

	/**
	 * Title image position. slideX is moved to slide the title off and back on, and slideY also
	 * sets the height of the sliding panel.
	 */
	public static int slideX = 27;
	public static int slideY = 64;
	public static int initialFrame;

	/**
	 * screenState picks the screen: 11 logo, 20 loading, 0 menus, 1 board, 3 and 4 title slide in
	 * and out, 5 info panel, 6 round result, 7 and 8 scoreboard, 9 exit prompt, 10 reset prompt.
	 */
	private int screenState = -1;
	/**
	 * Board sub-state while screenState is 1: 1 panels sliding in, 2 sliding out, 6 waiting for a
	 * pick, 7 stage message, 8 final result, 9 panels hidden.
	 */
	private int roundState = -1;
	private int pendingIndex = -1;
	/**
	 * Info panel sub-state: 1 opening, 3 showing text, 2 closing.
	 */
	private int transitionState = -1;
	/**
	 * Result overlay sub-state: 1 opening, 2 showing the outcome, 4 showing a new record, 3
	 * closing.
	 */
	private int roundPhase = -1;
	public Image frameImage = null;
	public Image tileImage, logoImage, tipImage, slideImage, boardImage, titleImage; 

	/**
	 * slideImages holds the top, middle and bottom strips of the sliding panel loaded from "m";
	 * frameImages holds the six frames of the current result animation.
	 */
	public Image[] slideImages, frameImages;
	public static Image[] loadingImages;
	public Image[] cardImages, handImages;
	public Image digitImage, effectImage;
	public Image[] tempImages;
	public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	public Image[] backgroundImages, paletteImages;

	public static final String[] optionNames = { "Kamien", "Nozyczki", "Papier" };
	/**
	 * Both range over 0 to 2, and resolveRound makes choice c beat choice (c+1)%3: 0 beats 1, 1
	 * beats 2 and 2 beats 0.
	 */
	private int playerChoice, cpuChoice;

	private boolean roundActive = false;
	/**
	 * Card roll counter set to plus or minus 5 by a move and stepped one toward zero on each
	 * paint; added to playerChoice*5, it picks one of the 15 card frames.
	 */
	private int choiceShift = 0; 
	/**
	 * Same kind of counter for the opponent panel; moves with cpuMove false set it to plus or
	 * minus 4.
	 */
	private int shiftOffset = 0; 
	/**
	 * Frame counter of the outcome animation; it is reset to -2 after 20 to loop.
	 */
	private int phaseTicks = 0; 
	/**
	 * Set when random hit effects start on the top panel or a round starts; while true the thread
	 * makes no more random events, and startRound leaves the top effects running.
	 */
	private boolean bonusHit = false;
	/**
	 * score is the player's points (capped at maxRounds by the end checks) and winCount counts
	 * rounds the computer took.
	 */
	public int roundOutcome, winCount, score;
	private boolean tiedFlag = false;
	/**
	 * Four hit-effect countdowns. Slots 0 and 1 sit on the top panel (paintSideAnim) and slots 2
	 * and 3 on the bottom panel (paintHandAnim).
	 */
	private int[] hitTicks;
	
	/**
	 * loopIndex is a shared field used as the loop counter by painting and loading methods instead
	 * of a local; two uses must not overlap.
	 */
	public int animOffset, stageIndex, loopIndex;
	/**
	 * Page of the info text being shown, seven lines per page.
	 */
	public static int scrollIndex = 0;
	public int slideTargetX;
	/**
	 * One-slot key queue shared by the UI thread (keyPressed) and the game thread (handleKey).
	 */
	private boolean keyPending = false;
	private int pendingKey = 0;
	public boolean running = false;
	private Thread gameThread;
	public PKN midlet;
	public Display display;
	
	public long frameStart;
	public long frameTime;
	
	/**
	 * How many palette pieces paintChoices draws, from 4 down to 0.
	 */
	public int visibleSlots = 4;
	/**
	 * Selected board 0 to 3. It picks "/pani<n>.png", the "<n>p" palette strip, the layout row,
	 * the opponent limits and a block of four bestScores entries.
	 */
	public int boardIndex = 0;
	/**
	 * Each win that lands the score on a multiple of 5 removes one palette piece.
	 */
	public int winInterval = 5;
	/**
	 * Remembers which menu opened the current submenu so Back reselects it: 1 start, 2 option, 3
	 * scores, 4 retry in closingScene.
	 */
	public int stage = 0;

	/**
	 * Sixteen entries, four per board: the fewest bouts taken to reach 5, 10, 15 and 20 points.
	 * 9999 means no record yet.
	 */
	public int[] bestScores;
	public static int stageOneLimit = 5;
	public static int stageTwoLimit = 10;
	public static int stageThreeLimit = 15;
	public static int maxRounds = 20;
	
	public static int boutCount = 0;
	/**
	 * Makes some keys act on alternate presses, for example -6 on the board toggling roundState
	 * between 6 and 9.
	 */
	public int pressCount = 0;
	private boolean newRecord = false;
	/**
	 * opponentPick is compared with limitB and limitA to choose the computer's hand; both limits
	 * start at 0 and are only set by setRoundParams after a loss.
	 */
	private int opponentPick = 0;
	private int limitA = 0;
	private int limitB = 0;

	public int resultShown = 0;
	public int scoreboardState = 0;
	public boolean drawFlag = false;
	public int pendingTicks = 0;
	/**
	 * Panel slide step in pixels per frame, set to 12 in loading step 8.
	 */
	public int scrollSpeed;
	
	/**
	 * Counts consecutive FIREs without moving; the third and later presses bias the computer
	 * against the player.
	 */
	public int streak = 0;
	public boolean lockFlag = false;
	public boolean wasWin = false;
	public int idleTicks = 0;

	public Image splashImage;
	public boolean unusedFlag = false;

	/**
	 * With 16-pixel tiles, 128/16 gives 8 copies and no remainder, so the extra partial tile is
	 * skipped.
	 */
	public int tileSize = 16;
	public static int tempSlot;
	
	/**
	 * Maps raw key codes to game actions: -5, #, * and 5 give FIRE, -4 and 6 RIGHT, -3 and 4 LEFT,
	 * -2 and 8 DOWN, -1, 1, 2 and 3 UP. Anything else goes to getGameAction.
	 */
	public final int mapKeyCode(int keyCode) {
		int mapped;
		
		switch (keyCode) {
			case -5: 
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR: 
			case Canvas.KEY_NUM5: 
				mapped = Canvas.FIRE; 
				break;

			case -4: 
			case Canvas.KEY_NUM6: 
				mapped = Canvas.RIGHT; 
				break;

			case -3: 
			case Canvas.KEY_NUM4: 
				mapped = Canvas.LEFT; 
				break;

			case -2: 
			case Canvas.KEY_NUM8: 
				mapped = Canvas.DOWN; 
				break;

			case -1: 
			case Canvas.KEY_NUM1: 
			case Canvas.KEY_NUM2: 
			case Canvas.KEY_NUM3: 
				mapped = Canvas.UP; 
				break;

			default:
				mapped = getGameAction(keyCode);
				break;
		}
		return mapped;
	}
	
	/**
	 * Runs one loading step per call; the thread calls it with 1 to 10, and steps 9 and 10 do
	 * nothing. The order matters: buttons from steps 2 to 4 must exist before step 6 builds
	 * scenes, step 4 fills bestScores with defaults before step 7 overwrites them from storage,
	 * and step 1 allocates the arrays that step 8 fills.
	 */
	public void setStage(int s) {	
		if (s == 1) {
			panelX = 0;
			panelTopY = 0;
			panelBottomY = 84;
			stageIndex = 1;
			animOffset = 0;
			loadingImages = new Image[1];
			cardImages = new Image[15];
			handImages = new Image[4];	
			hitTicks = new int[4];
			slideImages = new Image[3];
			frameImages = new Image[6];
		}
		
		else
			if (s == 2) {
				menuStartButton  = new Button(0);
				menuOptionButton  = new Button(1);
				menuLevelButton  = new Button(2);
				menuPlayButton  = new Button(3);
				menuScoreButton  = new Button(4);
				menuExitButton  = new Button(5);
		}
		
		else
			if (s == 3) {
				boutCounter  = new Counter(8,1);
				roundCounter  = new Counter(7,1);
				textButtonA  = new Button(9);
				backButton  = new Button(10);
				// A value of 1 turns sound on until loadScores replaces it with the stored value.
				roundCounter.setValue(1);
				boutCounter.setValue(1);
		}
		
		else
			if (s == 4) {
				pickButtonA  = new Button(18);
				pickButtonB  = new Button(19);
				pickButtonC  = new Button(20);
				pickButtonD  = new Button(21);
				// 9999 marks a threshold not yet reached, so any real bout count is lower and
				// replaces it.
				bestScores = new int[16];
				for (int i = 0; i < 16; i++)
					bestScores[i] = (9999);
				// The scoreboard buttons use the same ids as the pick buttons but are separate
				// objects, so handleSelect can tell the two menus apart.
				boardButtonA = new Button(18);
				boardButtonB  = new Button(19);
				boardButtonC  = new Button(20);
				boardButtonD  = new Button(21);
				continueButton  = new Button(28);
				newGameButton  = new Button(5);
				retryButton  = new Button(1);
		}
		
		else
			if (s == 5) {
				noop();
		}
		
		else
			if (s == 6) {
				// Main menu with the six menu buttons in order; the index of each button is what
				// the stage-based reselect uses (0 start, 1 option, 4 scores).
				mainScene = new Scene(128, 128, this);
				mainScene.setRows(6);
				mainScene.setOffset(-4);
				mainScene.add(menuStartButton);
				mainScene.add(menuOptionButton);
				mainScene.add(menuLevelButton);
				mainScene.add(menuPlayButton);
				mainScene.add(menuScoreButton);
				mainScene.add(menuExitButton);
				mainScene.setTop(20);
				initialFrame = mainScene.top;
				versusScene = new Scene(128, 128, this);
				versusScene.setRows(5);
				versusScene.setOffset(0);
				versusScene.add(roundCounter);
				versusScene.add(textButtonA);
				versusScene.add(backButton);
				// Parent links point back to the main menu for the three submenus.
				versusScene.parent = mainScene;
				versusScene.setTop(12);
				endScene = new Scene(128, 128, this);
				endScene.setRows(5);
				endScene.setOffset(0);
				endScene.add(pickButtonA);
				endScene.add(pickButtonB);
				endScene.add(pickButtonC);
				endScene.add(pickButtonD);
				endScene.add(backButton);
				endScene.mode = 4;
				endScene.parent = mainScene;
				endScene.setTop(42);
				scoresScene = new Scene(128, 128, this);
				scoresScene.setRows(5);
				scoresScene.setOffset(0);
				scoresScene.add(boardButtonA);
				scoresScene.add(boardButtonB);
				scoresScene.add(boardButtonC);
				scoresScene.add(boardButtonD);
				scoresScene.add(backButton);
				scoresScene.parent = mainScene;
				scoresScene.setTop(42);
				// Shown when leaving a game unfinished: continue, retry and new game.
				closingScene = new Scene(128, 128, this);
				closingScene.setOffset(10);
				closingScene.setRows(3);
				closingScene.add(continueButton);
				closingScene.add(retryButton);
				closingScene.add(newGameButton);
				closingScene.setTop(32);
				// Starts on the main menu; a null previousScene makes paint draw currentScene.
				currentScene = mainScene;
				currentScene.selected = (0);
				previousScene = null;		
		}
		
		else
			if (s == 7) {		
				// Runs after steps 3 and 4, because it writes into bestScores and both counters.
				loadScores();	
		}
		
		else
			if (s == 8) {
				// Needs the image arrays from step 1, and sets the slide step the panel animations
				// use.
				loadMainImages();
				scrollSpeed = 12;
		}
	}
	

	/**
	 * Loads the splash image first, starts on the logo screen and launches the game thread, which
	 * keeps running until running is set false and then calls exitGame.
	 */
	public RockPaperScissorsCanvas(PKN pkn) {	
		loadLogo();
		screenState = 11;
		
		this.midlet = pkn;
		this.display = pkn.display;
		
		running = true;

		gameThread = new Thread() {

            // Time of the last random event, so the opponent panel fidgets at most every 400 ms.
            private long lastRun = System.currentTimeMillis();

			public void run() {
				while (running) {
					// While the canvas is hidden, the thread only sleeps in 500 ms steps. Sound is
					// stopped on the first hidden pass outside the logo and loading screens, and
					// paused is set so the next key resumes.
					if (!RockPaperScissorsCanvas.this.isShown()) {
					
					  if (!paused && screenState != 11 && screenState != 20) {
					    stopSound();
					  }
					  paused = true;
					
					  try { Thread.sleep(500); } catch (InterruptedException ie) {}
					  continue;
					}					          	
			
					// 11: logo screen, 20: loading screen
					if (screenState == 11) {
						// The logo stays for 30 frames; a key press sets idleTicks to 30 so it
						// ends on the next frame.
						paused = false;
						idleTicks++;
						if (idleTicks >= 30) {
							screenState = 20;
							clearLogo();
						}
					}
					else if (screenState == 20) {						
						paused = false;
						// One loading step per frame; after step 10 the menu appears and sound
						// effect 1 plays.
						loadProgress++;
						setStage(loadProgress);
						if (loadProgress == 10) {			
							pendingIndex = 10;
							screenState = 0;
							paused = false;
							playEffect(1);
						}
					}
					frameStart = System.currentTimeMillis();		
					// At most one key is handled per frame, and random events only happen in
					// frames without a key.
					if (hasPendingKey()) {			
						handleKey(getPendingKey());
					}
					else {
						int pause = 400;		
						// Random events run only while the board waits for a pick and no hit
						// effect has been triggered this round.
						if (screenState == 1 && roundState == 6 && !bonusHit && frameStart - lastRun > pause) {											
							randomEvent();				
							lastRun = System.currentTimeMillis();						
						}			
					}				
			
					if (screenState == 1) {
						// Slides the panels off by scrollSpeed per frame; from 1 with step 12 and
						// height 55 it passes 55 after five frames. Then the board selection scene
						// opens and menu images reload.
						if (roundState == 2) {
							pressCount = 0;
							scrollOffset += scrollSpeed;
							if (scrollOffset > panelHeight) {
								System.out.println("wyjscie z koncowego ekranu");
								screenState = 0;
								backButton.frame = 0;
								previousScene = currentScene;				
								previousScene.hide();							
								currentScene = endScene;
								currentScene.getSelected().frame = 0;			
								resultShown = 0;
								currentScene.select(resultShown);
								currentScene.show();
							}
					
							if (screenState == 0) {
								loadMainImages();					
							}
						}
					}
			
					else {
						// scoreboardState 4 means paintScoreboard finished closing. The scoreboard
						// menu returns with the viewed board selected, and the board images are
						// dropped.
						if (screenState == 7 && scoreboardState == 4) {
							scoreboardState = 0;
							stage = 1;
							previousScene = currentScene;				
							previousScene.hide();							
							currentScene = scoresScene;
			
							currentScene.select(boardIndex);
							currentScene.show();
	
							// Stage 3 makes Back return to the scores item of the main menu.
							stage = 3;
					
							screenState = 0;
							roundState = -1;
							loadMainImages();
				
							scoreboardState = 0;
							clearResultImages();					
						}
					}			

					// serviceRepaints waits for paint to finish, so state changes made while
					// painting are seen by the next pass of this loop.
					repaint();						
					serviceRepaints();			
					frameTime = System.currentTimeMillis() - frameStart;
					// Sleeps what is left of 80 ms, then 20 ms more, so a frame takes at least
					// about 100 ms.
					if (frameTime < 80L) {
						try {					
							Thread.sleep(80L - frameTime);
							yield();
						} catch (InterruptedException ie) {	}	
					}
		
					try { Thread.sleep(1 * 20);	} catch (InterruptedException ie) {	}	
					yield();					
				}
		
				// Reached once running becomes false, which the exit prompt sets.
				exitGame();				
			}  
		};
		
		gameThread.start();
	}
		

	/**
	 * Draws the screen chosen by screenState. Several branches also move animations forward and
	 * change states, so the paint rate sets the speed of transitions.
	 */
	public void paint(Graphics g) {
		
	if (screenState == 11) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 128);
		
		if (splashImage != null) {
			g.drawImage(splashImage, (128 - splashImage.getWidth()) / 2, (128 - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	else if (screenState == 20) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 128);

		g.setColor(0x99FF99);
		g.fillRect(17, 73, 92, 7);

		g.setColor(0x000000);
		g.fillRect(18, 74, 90, 5);

		g.setColor(0x00AA60);
		// Fill width is loadProgress*10 inside the 90-pixel track.
		g.fillRect(18, 74, loadProgress * 10, 5); 
				
		// Text 33 is centred horizontally and raised by half its line count times the line height.
		Sprites.drawText(33, 0, 64 - (Sprites.textWidth(33, 0) >> 1), 84 - (Sprites.texts[33].length >> 1) * Sprites.lineHeights[0], g, -1);
	}
		
		
		if (screenState == 1) {
		// Panels slide in: scrollOffset drops by scrollSpeed each paint and is clamped at 0, then
		// the board waits for a pick. From 55 with step 12 this takes five frames.
		if (roundState == 1) {
				paintTiledBackground(g, 0, 0);
				paintChoices(g);
				paintHandAnim(g);
				paintSideAnim(g);
		
				scrollOffset -= scrollSpeed;
			if (scrollOffset < 0) {
				scrollOffset = 0;
				roundState = 6;
				}
		}
		
		else if (roundState == 2) {		
			paintTiledBackground(g, 0, 0);
			paintChoices(g);
			paintHandAnim(g);
			paintSideAnim(g);
	}
		
			else if (roundState == 6) {
				paintTiledBackground(g, 0, 0);
				paintChoices(g);
				paintHandAnim(g);
				paintSideAnim(g);	
				
				// Soft key labels in the bottom corners while waiting for a pick.
				Sprites.drawText(32, 0, 128 - Sprites.textWidth(32, 0) - 1, 118, g, 1);
				Sprites.drawText(31, 0, 0, 118, g, 1);
			}

			else if (roundState == 7) {
				paintTiledBackground(g, 0, 0);
				paintChoices(g);
				// Stage message: the panels are hidden and only text 10 shows at the bottom right.
				Sprites.drawText(10, 0, 128 - Sprites.textWidth(10, 0) - 2, 118, g, 1);	
			}
			
		else if (roundState == 9) {
				paintTiledBackground(g, 0, 0);
				paintChoices(g);		
		}
		
		else if (roundState == 8) {
				// Final result: title text, text 27, bout count and points, all right-aligned 4
				// pixels from the edge.
				if (boardIndex != 1) {	
					paintTiledBackground(g, 0, 0);
					Sprites.drawText(titleTextId, 0, 128 - Sprites.textWidth(titleTextId, 0) - 4, 85, g, 0);
					Sprites.drawText(27, 0, 128 - Sprites.textWidth(27, 0) - 4, 95, g, 0);
					String bouts = boutCount + " BOUTS";
					Sprites.drawString(bouts, 128 - Sprites.stringWidth(bouts, 0, 0) - 4, 105, 0, 0, g);
				    String score = this.score + " PTS";
					Sprites.drawString(score, 128 - Sprites.stringWidth(score, 0, 0) - 4, 115, 0, 0, g);
				}
				else {
					paintTiledBackground(g, 0, 0);
					Sprites.drawText(titleTextId, 0, 128 - Sprites.textWidth(titleTextId, 0) - 4, 85, g, 0);
					Sprites.drawText(27, 0, 128 - Sprites.textWidth(27, 0) - 4, 95, g, 0);
					String bouts = boutCount + " BOUTS";
					Sprites.drawString(bouts, 128 - Sprites.stringWidth(bouts, 0, 0) - 4, 105, 0, 0, g);
				    String score = this.score + " PTS";
					Sprites.drawString(score, 128 - Sprites.stringWidth(score, 0, 0) - 4, 115, 0, 0, g);
				}
			}
			
	}
	
	else
		if (screenState == 0) {
			// resultShown 1 means the menu opened over an unfinished game, so the board stays
			// behind it.
			if (resultShown != 1)
				paintBackground(g);
			else {
				paintTiledBackground(g, 0, 0);
				paintChoices(g);
			}
			
			g.setColor(100, 100, 100);
			
			// With slideX at its starting value 27, the title is drawn at x 0.
			if (titleImage != null) 
				g.drawImage(titleImage, slideX - 23 - 4, slideY - 20, Graphics.TOP | Graphics.LEFT);
			// While the previous scene plays its hide animation it is drawn instead of the new
			// one.
			if (previousScene != null && previousScene.hiding)
				previousScene.paint(g);
			else
				currentScene.paint(g);
		}
		
		else
			if (screenState == 7)
				paintScoreboard(g);
			else
				if (screenState == 8) {				
					paintTiledBackground(g, 0, 0);
					paintChoices(g);
				}
			else
				if (screenState == 9) {				
					paintBackground(g);
					
					if (titleImage != null) 
						g.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, slideY - 20, Graphics.TOP | Graphics.LEFT);
					
					Sprites.drawText(30, 0, 64 - Sprites.textWidth(30, 0) / 2, 79, g, 0);
					Sprites.drawText(12, 0, 128 - Sprites.textWidth(12, 0) - 2, 118, g, 1);
					Sprites.drawText(11, 0, 0, 118, g, 1);
			}
				else
					if (screenState == 10) {
						paintBackground(g);
						
						if (titleImage != null) 
						g.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, slideY - 20, Graphics.TOP | Graphics.LEFT);
					
					Sprites.drawText(9, 0, 64 - Sprites.textWidth(9, 0) / 2, 79, g, 1);
					Sprites.drawString(" ?", 64 + Sprites.textWidth(9, 0) / 2, 79, 1, 0, g);
					Sprites.drawText(12, 0, 128 - Sprites.textWidth(12, 0) - 2, 118, g, 1);
					Sprites.drawText(11, 0, 0, 118, g, 1);
			}
			
			else
			if (screenState == 4) {		
				
				// Slides the title left 15 pixels per frame; from 27 it passes -120 after ten
				// frames. It then restores slideX from the saved slideTargetX and goes to the info
				// panel when transitionState is 1.
				if (slideX > -120) {
					paintBackground(g); 
					g.setColor(100, 100, 100);
					g.drawImage(titleImage, slideX - 23, slideY - 20, Graphics.TOP | Graphics.LEFT);
					currentScene.paint(g);
					slideX -= 15;
				}	
				else {
					slideX = slideTargetX;
					slideTargetX = 128;
					
					animOffset = 1;
					if (roundState == 1)
						screenState = 1;
					else if (transitionState == 1)
							screenState = 5;
				}
			}
			
			else
			if (screenState == 3) {		
				// Slides the title back in 15 pixels per frame from 138 until it reaches the saved
				// slideTargetX, then returns to the main menu and shows it.
				if (slideX > slideTargetX ) {
					slideX -= 15;
				}	
				else {
					slideX = slideTargetX;
					screenState = 0;
					currentScene = mainScene;
				}
				
				paintBackground(g);
				g.setColor(100, 100, 100);
				g.drawImage(titleImage, slideX - 23, slideY - 20, Graphics.TOP | Graphics.LEFT);
				
				if (screenState == 0)
				currentScene.show();
			}		
		
		if (screenState == 5) {
			
			// Info panel opens 30 pixels per frame; from 1 it reaches 91, past 86, on the third
			// frame and the text becomes visible.
			if (transitionState == 1) {	
			paintBackground(g);
			g.setColor(100, 100, 100);
			paintSlideAnim(g, slideY + 17);
				animOffset += 30;
				if (animOffset > 86)
					transitionState = 3;	
			}
		
			else
			if (transitionState == 3) {
			// The background is not redrawn here; the text list is shifted up by half the panel
			// height to follow the panel.
			paintSlideAnim(g, slideY + 17);	
			
				g.translate(3, (64 - animOffset / 2) + 0);
			paintScoreList(g);
				g.translate(-3, -(64 - animOffset / 2 - 0));
			}
			
			else if (transitionState == 2) {		
			// Closing step of 30 pixels. Once below zero, the title is set up to slide in from x
			// 138 back to where it was.
			paintBackground(g);
			g.setColor(100, 100, 100);
			paintSlideAnim(g, slideY + 17);	
			
				animOffset -= 30;
				if (animOffset < 0) {
					animOffset = 0; 
					slideTargetX = slideX;
					slideX = 128 + 10;
					if (roundState == 4) {
						roundState = 6;
					}
				else
						screenState = 3;
				}
			}
		}		
			
		// Round result overlay drawn over the board.
		if (screenState == 6) {
			paintTiledBackground(g, 0, 0);
			paintChoices(g);
			paintHandAnim(g);
			paintSideAnim(g);
		
			// The overlay opens 10 pixels per frame and the panels spread by scrollSpeed/5 (2 for
			// step 12) up to scrollSpeed. From 0 it passes 68 after seven frames.
			if (roundPhase == 1) {							
			animOffset += 10;
				if (animOffset > 68) {
					roundPhase = 2;
					
					scrollOffset = scrollSpeed;
				}
			scrollOffset += scrollSpeed / 5;
				if (scrollOffset > scrollSpeed)
					scrollOffset = scrollSpeed;	

				paintSlideAnim(g, 60);
			}
		
		else
			if (roundPhase == 2) {
					
			int id = 15; 
			int pwin = 0, computerImgIndex = 0, ploss = 0, computerHandIndex = 0;
			// Frames 1 to 10 show image phaseTicks/2 and 11 to 20 hold frame 5. The reset to -2
			// then restarts at -1, and -1/2 truncates to 0.
			phaseTicks++;
			int imgIndex;
			if (phaseTicks > 10) {
				imgIndex = 5;
				if (phaseTicks > 20)
					phaseTicks = -2;
			}
			else
				imgIndex = phaseTicks / 2;
			
			paintSlideAnim(g, 60);
			
			// A tie (outcome 2) shows no animation; each frame's position comes from
			// activeOffsets.
			if (roundOutcome != 2) {
					int OFFSET1 = 50;
					int OFFSET2 = 27;
					int OFFSET3 = 30;
					
					int TIP_OFFSET_1 = 100;
					int TIP_OFFSET_2 = 51;

				g.setClip(0, 0, 128, 128);
				// The animation origin is x 14 when difficulty is 1, otherwise x 37, and y 34 in
				// both cases.
				g.translate(64 - (difficulty == 1 ? OFFSET1 : OFFSET2), 64 - OFFSET3);
				
				if (frameImages[imgIndex] != null)
					g.drawImage(frameImages[imgIndex], activeOffsets[(imgIndex * 2) + 0], activeOffsets[(imgIndex * 2) + 1], Graphics.TOP | Graphics.LEFT);
				g.translate(-(64 - (difficulty == 1 ? OFFSET1 : OFFSET2)), -(64 - OFFSET3));
			}
			
				// Picks the label: text 16 for a loss, 15 for a win, 17 for a tie.
				switch (roundOutcome) {
					case 0: 
						id = 16;
						if (difficulty == 1) {
					computerHandIndex = 21;
					ploss = 44;
					pwin = 96;
					computerImgIndex = 44;
						}
						else {
					computerHandIndex = 96;
					ploss = 44;
					pwin = 21;
					computerImgIndex = 44;
						}
					break;
					  
					case 1:
						if (difficulty == 1) {
					computerHandIndex = 96;
					ploss = 44;
					pwin = 21;
					computerImgIndex = 44;
					}
					else {
					computerHandIndex = 21;
					ploss = 44;
					pwin = 96;
					computerImgIndex = 44;
					}
					
					id = 15;
						break;

					case 2:
						computerHandIndex = 21;
						ploss = 44;
						pwin = 96;
						computerImgIndex = 44;
						id = 17;
						break;
				}
		
			int yPos = 25;
			// The win or loss label goes at y 39 and the tie label at y 54.
			if (id != 17) {	
				g.translate(64 - Sprites.textWidth(id, 0) / 2, 64 - yPos);
				Sprites.drawText(id, 0, 0, 0, g, 0);
				g.translate(-(64 - Sprites.textWidth(id, 0) / 2), -39);
			}
			else{
				g.translate(64 - Sprites.textWidth(id, 0) / 2, 54);
				Sprites.drawText(id, 0, 0, 0, g, 0);
				g.translate(-(64 - Sprites.textWidth(id, 0) / 2), -39);
			}
				if (newRecord) {
				}
					} 
			
			else if (roundPhase == 4) {
				paintSlideAnim(g, 60);
				
					Sprites.drawText(29, 0, 64 - Sprites.textWidth(29, 0) / 2, 64, g, 0);
				String s = score + " PTS ";
				// Pads the bout count to three digits: 7 gives " 007" and 42 gives " 042".
				if	(boutCount / 10 == 0)
					s += " 00";
				else
					if (boutCount / 10 > 0 && boutCount / 10 < 10)
						s += " 0"; 
				s += boutCount + " BOUTS";
				Sprites.drawString(s, 64 - Sprites.stringWidth(s, 1, 0) / 2, 54, 0, 0, g);
			}		
			else if (roundPhase == 3) {

				// Closing: scrollOffset shrinks by 5 and animOffset by scrollSpeed each frame. At
				// 34 or below the board returns: the final result if score reached maxRounds, else
				// the stage message or waiting. Round flags are then cleared.
				scrollOffset -= 5;
				if (scrollOffset < 0)
					scrollOffset = 0;

				paintSlideAnim(g, 60);

				animOffset -= scrollSpeed;
					if (animOffset <= 34) {
					screenState = 1;						
					if (score >= maxRounds) {
						playEffect(3);
						roundState = 8;
				}
				else
						if (roundState != 7)
						roundState = 6;
					
					// Draws a new computer hand for the next round.
					cpuChoice = Sprites.random(2);
					
					bonusHit = false;
					roundActive = false;
					scrollOffset = 0;
					phaseTicks = 0;
					}
				}
		}
		}
	
	
	/**
	 * Scoreboard panel: state 0 opens 15 pixels per frame past 86, state 1 shows the rows, state 2
	 * closes below 0 and sets 4, which the game thread then picks up.
	 */
	public void paintScoreboard(Graphics g) {
		if (scoreboardState == 0) {
			
			paintBackground(g); 
		
				paintTiledBackground(g, 0, 0);
				paintChoices(g);
				Sprites.drawText(22, 0, 128 - Sprites.textWidth(22, 0) - 2, 118, g, 1);
				Sprites.drawText(31, 0, 0, 118, g, 1);
			
			g.setColor(100, 100, 100);
			paintSlideAnim(g, slideY + 10);
			animOffset += 15;
			if (animOffset > 86)
				scoreboardState = 1;			
		}
		else if (scoreboardState == 1) {
			paintSlideAnim(g, slideY + 10);
			g.translate(3, (64 - animOffset / 2));
			g.translate(-3, -(64 - animOffset / 2));	
					
			// Heading text 18 to 21 for boards 0 to 3.
			switch (boardIndex) {
				case 0:
					Sprites.drawText(18, 0, 64 - Sprites.textWidth(18, 0) / 2, 40, g, 0);
					break;
				
				case 1:
					Sprites.drawText(19, 0, 64 - Sprites.textWidth(19, 0) / 2, 40, g, 0);
					break;
					
			case 2:
					Sprites.drawText(20, 0, 64 - Sprites.textWidth(20, 0) / 2, 40, g, 0);
				break;
					
			case 3:
				Sprites.drawText(21, 0, 64 - Sprites.textWidth(21, 0) / 2, 40, g, 0);
				break;
			}
			
				// One row per threshold (5, 10, 15, 20 points). A record of 12 bouts on the second
				// row reads "10 PTS  012 BOUTS", and an unset row reads "000 BOUTS".
				for (int i = 0; i < 4; i++) {
				String s;
				if (bestScores[boardIndex * 4 + i] < 9999) {
					int j = 5 * i + 5;
					s = j + " PTS ";
					if	(bestScores[boardIndex * 4 + i] / 10 == 0)
							s += " 00";
				else
						if (bestScores[boardIndex * 4 + i] / 10 > 0 && bestScores[boardIndex * 4 + i] / 10 < 10)
							s += " 0";
						s += bestScores[boardIndex * 4 + i] + " BOUTS";			
				} 
				else
					s = (5 * i + 5) + " PTS 000 BOUTS";		
					Sprites.drawString(s, 64 - Sprites.stringWidth(s, 0, 0) / 2, 60 + i * 10, 0, 0, g);
						}
			
		} 
		else if (scoreboardState == 2) {
			paintBackground(g);  
			
				paintTiledBackground(g, 0, 0);
					paintChoices(g);
				
			g.setColor(100, 100, 100);
			paintSlideAnim(g, slideY + 10);
			animOffset -= 15;
				if (animOffset < 0) {
				animOffset = 0; 
				scoreboardState = 4;
				}
	}
	}
	
	/**
	 * Draws the sliding panel at height animOffset, centred on y by moving up animOffset/2. Below
	 * 66 (twice the 33-pixel strip) the top and bottom strips each show animOffset/2 rows; above
	 * it, the bottom strip sits at the end and middle strips fill the gap.
	 */
	public void paintSlideAnim(Graphics g, int y) {
		int OFFSET = 0;
		int IMG_HEIGHT =  33;
		int IMG_MID_HEIGHT = 10;
	
		// The result overlay uses only the top and bottom strips, each offset by 4 pixels.
		if (screenState == 6) {
			g.translate(4, y - animOffset / 2);
			
			 g.setClip(0, 0, 128 - 7, animOffset < 2 * IMG_HEIGHT ? animOffset / 2 : IMG_HEIGHT + 4);
		       
						if (slideImages[0] != null)
			g.drawImage(slideImages[0], 0, 4, Graphics.TOP | Graphics.LEFT);
			
			g.setClip(0, animOffset < 2 * IMG_HEIGHT ? animOffset / 2 : animOffset - IMG_HEIGHT, 128 - 7, 
				animOffset < 2 * IMG_HEIGHT ? animOffset / 2 : IMG_HEIGHT);
	
			if (slideImages[2] != null)
				g.drawImage(slideImages[2], 0, animOffset - IMG_HEIGHT - 4, Graphics.TOP | Graphics.LEFT);
			
			g.translate(-4, -(y - animOffset / 2));
	}
	
		else {
			g.translate(4, y - animOffset / 2);
	
			g.setClip(0, 0, 128 - 7, animOffset < 2 * IMG_HEIGHT ? animOffset / 2 : IMG_HEIGHT);
		if (slideImages[0] != null)
			g.drawImage(slideImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// middle strips fill the space between top and bottom parts
		for (int i = 0; i <= (animOffset - (2 * IMG_HEIGHT)) / IMG_MID_HEIGHT; i++) {
			 g.setClip(0, IMG_HEIGHT + i * IMG_MID_HEIGHT, 128 - 7, IMG_MID_HEIGHT);
			if (slideImages[1] != null)
				g.drawImage(slideImages[1], 0, IMG_HEIGHT + i * IMG_MID_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}
		
		// The clip keeps the bottom strip inside the lower half while growing, then inside its
		// last 33 rows.
		g.setClip(0, animOffset < 2 * IMG_HEIGHT ? animOffset / 2 : animOffset - IMG_HEIGHT, 128 - 7, 
				animOffset < 2 * IMG_HEIGHT ? animOffset / 2 : IMG_HEIGHT);
		
		if (slideImages[1] != null)
			g.drawImage(slideImages[2], 0, animOffset - IMG_HEIGHT, Graphics.TOP | Graphics.LEFT);
		
			g.translate(-4, -(y - animOffset / 2));
		}
	}
	
	
	/**
	 * Draws the player's panel below its anchor by scrollOffset: board image, hit effects, card or
	 * hand, and score digits. After moving from 0 to 1, the shift starts at -5 and is stepped to
	 * -4 first, so frames 1, 2, 3, 4 and 5 play.
	 */
	public void paintHandAnim(Graphics g) {
		if (choiceShift > 0)
			choiceShift--;
		else
			if (choiceShift < 0)
				choiceShift++;
			
		int index = playerChoice * 5 + choiceShift;
		// Negative indices wrap by 15: moving right from 2 to 0 plays frames 11 to 14 and then 0.
		if (index < 0)
			index += 15;
		
		g.setClip(panelX, panelBottomY + scrollOffset, 128, panelHeight);
		g.translate(panelX, panelBottomY + scrollOffset);
		if (boardImage != null)
			g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.translate(33, 7);
		
		for (loopIndex = 2; loopIndex < 4; loopIndex++) {
			if (hitTicks[loopIndex] > 0) {
				hitTicks[loopIndex]--;
				
				// Slots 2 and 3 sit 7 and 41 pixels into the card area.
				if (loopIndex % 2 == 0)
					tempSlot = 7;
				else
					tempSlot = 41;
				g.translate(tempSlot, 4);	
				g.setClip(0, 0, 14, 14);
				
				// The 14 by 14 clip picks one frame of effectImage: ticks of 3 or more show frame
				// 0, then 2, 1 and 0 show frames 1, 2 and 3.
				if (effectImage != null) 
					g.drawImage(effectImage, -14 * (3 - (hitTicks[loopIndex] < 3 ? hitTicks[loopIndex] : 3)), 0, Graphics.TOP | Graphics.LEFT);	
				
				g.translate(-tempSlot, -4);
			}
		}	
		g.setClip(0, 0, 60, 30);	

		// No card is drawn while the panels slide; before a round the rolling card shows, during a
		// round the chosen hand.
		if (roundState != 1 && roundState != 2) {
			if (!roundActive) {
				if (cardImages[index] != null)
					g.drawImage(cardImages[index], cardOffsets[(index * 2) + 0], cardOffsets[(index * 2) + 1], Graphics.TOP | Graphics.LEFT);
			}
			else {
				if (cardImages[playerChoice] != null)
					g.drawImage(handImages[playerChoice], handOffsets[(playerChoice * 2) + 0], handOffsets[(playerChoice * 2) + 1], Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g.translate(-33, -7);
		
		g.translate(36, -22);
		// Four 13-pixel digit cells: the first stays 0, then hundreds, tens and units, so a score
		// of 17 shows 0, 0, 1, 7. Each cell shifts digitImage left by digit*13.
		int digit = 0, offset = 0, rest = score;
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			switch (loopIndex) {
				case 1: 
					digit = rest / 100;
					rest -= (digit) * 100;
					break;

				case 2: 
					digit = rest / 10;
					rest -= (digit) * 10;
					break;

				case 3: 
					digit = rest;
					break;
			}					
			
			g.setClip(loopIndex * 13 + offset, 0, 13, 13);
			if (digitImage != null)
				g.drawImage(digitImage, -digit * 13 + loopIndex * 13 + offset, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.translate(-36, 22);
		
		g.translate(-panelX, -panelBottomY - scrollOffset);
	}
	
	
	/**
	 * Draws the opponent panel above its anchor by scrollOffset, with the resting hand before a
	 * round and the cpuChoice hand during one. Hit-effect slots 0 and 1 use the same frame timing
	 * as the player panel.
	 */
	public void paintSideAnim(Graphics g) {
		if (shiftOffset > 0)
			shiftOffset--;
		else
			if (shiftOffset < 0)
				shiftOffset++;
			
		int index = shiftOffset;
			if (index < 0)
				index += 5;
			
			g.setClip(panelX, panelTopY - scrollOffset, 128, panelHeight);
			g.translate(panelX, panelTopY - scrollOffset);
		 	if (boardImage != null)
			g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.translate(33, 7);
			
			for (loopIndex = 0; loopIndex < 2; loopIndex++) {
			if (hitTicks[loopIndex] > 0) {
				hitTicks[loopIndex]--;
				
				int slot;
				if (loopIndex % 2 == 0)
					slot = 7;
				else
					slot = 41;
				g.translate(slot, 4);	

				g.setClip(0, 0, 14, 14);
				if (effectImage != null)
					g.drawImage(effectImage, -14 * (3 - (hitTicks[loopIndex] < 3 ? hitTicks[loopIndex] : 3)), 0, Graphics.TOP | Graphics.LEFT);
				g.translate(-slot, -4);
			}
		}		
			
		g.setClip(0, 0, 60, 30);	
		
		if (roundState != 1 && roundState != 2) {
		if (!roundActive) {
			g.translate(2, -1);
			if (bonusHit == false) {
				if (handImages[3] != null)				
					g.drawImage(handImages[3], handOffsets[(6)], handOffsets[(6 + 1)], Graphics.TOP | Graphics.LEFT);	
			}
			else {
				if (handImages[3] != null)
					g.drawImage(handImages[3], handOffsets[(6)], handOffsets[(6 + 1)], Graphics.TOP | Graphics.LEFT);
			}	
		g.translate(-2, 1);
		}
		else {
			if (handImages[cpuChoice] != null)
				g.drawImage(handImages[cpuChoice], handOffsets[(cpuChoice * 2) + 0], handOffsets[(cpuChoice * 2) + 1], Graphics.TOP | Graphics.LEFT);
		}
		}
		g.translate(-33, -7);
		
		g.translate(36, 42);
		int digit = 0, rest = winCount;
		
		g.translate(-36, -42);
		
		g.translate(-panelX, -panelTopY + scrollOffset);
	}
	
	/**
	 * Stacks tileImage down the left edge every tileSize rows, adds a partial row when 128 is not
	 * a multiple of it, then centres the logo at (64, 21).
	 */
	public void paintBackground(Graphics g) {
		g.setClip(0, 0, 128, 128);
		
		if (tileImage != null) {
		
		for (int i = 0; i < 128 / tileSize; i++)
				g.drawImage(tileImage, 0, i * tileSize, Graphics.TOP | Graphics.LEFT);
		   
		if (128 % tileSize != 0)
				g.drawImage(tileImage, 0, (128/tileSize) * tileSize, Graphics.TOP | Graphics.LEFT);
	}		
		
		if (logoImage != null)
			g.drawImage(logoImage, 64, 21, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * Fills white, tiles, then centres the board background horizontally and aligns it to the
	 * bottom. Call it only after loadGameImages has filled backgroundImages[0], since its size is
	 * read first.
	 */
	public void paintTiledBackground(Graphics g, int x, int y) {
		originX = (128 - backgroundImages[0].getWidth()) / 2;
		originY = 128 - backgroundImages[0].getHeight();
	
		g.setClip(0, 0, 128, 128);
		
		if (tileImage != null) {
			g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 128); 
			for (int i = 0; i < 128 / tileSize; i++)
			g.drawImage(tileImage, 0, i * tileSize, Graphics.TOP | Graphics.LEFT);
			if (128 % tileSize != 0)
				g.drawImage(tileImage, 0, (128/tileSize) * tileSize, Graphics.TOP | Graphics.LEFT);
	}
		
		if (backgroundImages[0] != null)
			g.drawImage(backgroundImages[0], originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the first visibleSlots palette pieces at the current board's layout positions; 0 draws
	 * none.
	 */
	public void paintChoices(Graphics g) {
		for (int i = 1; i <= visibleSlots; i++)
			if (paletteImages[i - 1] != null)
				g.drawImage(paletteImages[i - 1], layoutX[boardIndex][i - 1] + originX, layoutY[boardIndex][i - 1] + originY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Takes one slot away for each threshold this board has a record for, so call it right after
	 * setting visibleSlots to 4.
	 */
	public void countRemainingSlots() {
		for (int index = 0; index < 4; index++) {
			if (bestScores[boardIndex * 4 + index] < 9999)
			visibleSlots--;
		}
	}
	
	public synchronized boolean hasPendingKey() {
		return keyPending;
	}
	
	public synchronized void clearPendingKey() {
		keyPending = false;
		pendingKey = 0;
	}
	
	/**
	 * Only the first press is kept until clearPendingKey, so presses made while one waits are
	 * dropped.
	 */
	public synchronized void keyPressed(int keyCode) {
		if (!keyPending) {
			keyPending = true;
			pendingKey = keyCode;
		}
	}
	
	public synchronized int getPendingKey() {
		return pendingKey;
	}
	
	/**
	 * Acts on one key according to the current screen. Logo, loading and animating states swallow
	 * the key, and every path clears the slot so the next press can be queued.
	 */
	public void handleKey(int keyCode) {
		int index = -888;
		
		if (screenState == 11) {
			idleTicks = 30;
			clearPendingKey();
			return;
		}
		
		if (screenState == 20) {
			clearPendingKey();
			return;
		}
		
		if (screenState == 6 && (roundPhase == 1 || roundPhase == 3)) {
			clearPendingKey();
			return;
		}
		
		if (screenState == 1 && roundState == 1) {
			clearPendingKey();
			return;
		}
		
		// On screens other than the board and result, the first key after a pause resumes the game
		// and plays effect 1.
		if (screenState != 1 && screenState != 6 && paused) {
			playEffect(1);
			paused = false;
		}
		
		// Outside the board, -6 acts as FIRE; on the board it is read raw as the hide/show key.
		int key = keyCode == -6 && screenState != 1 ? Canvas.FIRE : mapKeyCode(keyCode);		
	
		if (screenState == 1) {
			if ((keyCode == -6 || keyCode == 53 || keyCode == -5) && roundState == 9) {
				roundState = 6;
				pressCount = 0;
			}
			
			else if ((keyCode == -6) && roundState == 6) {
				if (score == maxRounds) {
					if (boutCount < bestScores[boardIndex])
						bestScores[boardIndex] = boutCount;
				}
				if (pressCount == 0) {
					roundState = 9;
					pressCount++;
				}
				else {
					roundState = 6;
					pressCount = 0;
				}
			}
			
			else
				if (roundState == 6) {
					// LEFT and RIGHT change the player's choice; FIRE picks the computer's hand
					// and plays the round.
					switch (key) {
						case Canvas.LEFT: moveLeft(true); break;
						case Canvas.RIGHT: moveRight(true); break;

						case Canvas.FIRE:
							System.out.println("fire");
							opponentPick = Sprites.random(11);
						// The third FIRE in a row forces limitA+1, a player loss; from the fourth
						// on the pick is limitA plus Sprites.random(2), and the streak resets.
						streak++;
						if (streak > 2 && streak < 4)
							opponentPick = limitA + 1;
						
						if (streak >= 4) {
							int bonus = Sprites.random(2);
							opponentPick = limitA + bonus;
							streak = 0;
						}
						
						// the computer's pick is biased by the board's limits
						if (opponentPick <= limitB) {
							switch (playerChoice) {
								case 0: cpuChoice = 1; break;
								case 1: cpuChoice = 2; break;
								case 2: cpuChoice = 0; break;
							}
								}
						else
							if (opponentPick > limitB && opponentPick <= limitA) {
							cpuChoice = playerChoice; 
									}
						else {
							switch (playerChoice) {
								case 0: cpuChoice = 2; break;
								case 1: cpuChoice = 0; break;
								case 2: cpuChoice = 1; break;
						}
					}
						startRound();
							break;
					}
							
					if (keyCode == Canvas.KEY_NUM1 && roundState == 7) {
						roundState = 7;
					}
					else
						if (keyCode == -7 && roundState != 9) {
							System.out.println("proba21");
							if (score < maxRounds) {
								System.out.println("spelnil pierwszy warunek");
								stage = 1;
								currentScene = closingScene;
								currentScene.select(0);
							currentScene.show();		
							screenState = 0;						
							roundState = -1;
							
							if (screenState == 0)
								loadMainImages();
							
							// Keeps the board drawn behind the closing menu.
							resultShown = 1;
						}
							
						else {
								System.out.println("spelnil drugi warunek");
								backButton.frame = 0;
								previousScene = currentScene;				
								previousScene.hide();							
								currentScene.getSelected().frame = 0;
								currentScene = mainScene;	
								if (stage == 1) {
									resultShown = 0;
									currentScene.select(resultShown);
								}					
								if (stage == 2)
									currentScene.select(1);
								if (stage == 3)
									currentScene.select(4);
								if (stage == 4) {
									currentScene = closingScene;
									currentScene.select(1);
						}
								
								closingScene.mode = 4;	
						backButton.reset();
							currentScene.show();					
					}
				}
			}
					else
				if (roundState == 7 && (keyCode == 53 || keyCode == -7 || keyCode == -5)) {
					roundState = 6;
			}
					else
				if (roundState == 8 && (keyCode == 53 || keyCode == -5 || keyCode == -6 || keyCode == -7)) {
				playEffect(1);
					roundState = 2;
			}
		}
				else
					if (screenState == 6) {			
				// FIRE on the outcome goes to the record screen when one was set, else straight to
				// closing.
				if (key == Canvas.FIRE) {
					if (roundPhase == 4) {
					roundPhase = 3;
						newRecord = false;
					}
					
					else
						if (roundPhase == 2) {
							if (newRecord)
							roundPhase = 4;
							else {
							roundPhase = 3;
							newRecord = false;
						}
					}
				}
			}
			
			else
			if (screenState == 7 && (keyCode == -7 || keyCode == -5)) {
				if (scoreboardState == 1)
					scoreboardState = 2;
		}
				else
					if (screenState == 10 && keyCode == -6) {
				
				for (int i = 0; i < 16; i++)
					bestScores[i] = (9999);
				saveScores();
				screenState = 0;
					}
					
			else if (screenState == 10 && keyCode == -7)
				screenState = 0;	
					
			else if (screenState == 7 && (keyCode == -6 || keyCode == 53)) {
						
				// pressCount stops repeats while the board view (state 8) is open; state 8 returns
				// to 7 on the next of these keys.
				if (pressCount == 0) {
						screenState = 8;
						pressCount++;
						scoreboardState = 0;
						animOffset = 0;
				}			
		}
				
			else 
				if (screenState == 8 && (keyCode == -6 || keyCode == 53 || keyCode == -5)) {
					screenState = 7;
					pressCount = 0;
			}
					else
				if (screenState == 9 && (keyCode == -6 || keyCode == 53 || keyCode == -5)) {
					// Ends the game loop, which then calls exitGame.
					running = false;
					pressCount = 0;				
			}
								
				else
					if (screenState == 9 && keyCode == -7) {
						System.out.println("fire333333");
						screenState = 0;			
			}				
					else
						if (screenState == 0 && keyCode == -7) {
							// -7 on the closing menu resumes the game like the continue button; in
							// other submenus it returns to the main menu with the item chosen by
							// stage.
							if (currentScene == closingScene) {
								stopSound();
								bonusHit = false;
								roundActive = false;
								hitTicks = new int[4];
								screenState = 1;
								roundState = 6;
								clearPendingKey();
								loadGameImages();
				}
			
							else
								if (currentScene != mainScene) {
								backButton.frame = 0;
								previousScene = currentScene;				
								previousScene.hide();							
								currentScene.getSelected().frame = 0;
								currentScene = mainScene;					
								if (stage == 1) {
									resultShown = 0;
									currentScene.select(resultShown);
						}
							
								if (stage == 2)
								currentScene.select(1);
								if (stage == 3)
								currentScene.select(4);
								if (stage == 4) {
								currentScene = closingScene;
								currentScene.select(1);
				}
							
								closingScene.mode = 4;	
						backButton.reset();				
						currentScene.show();		
				}
			}
				
			else
				if (screenState == 0 && keyCode != -7) {
				// Other keys move through the scene, and FIRE also activates the selected button.
				currentScene.handleKey(key);
								
				if (key == Canvas.FIRE)					 
					handleSelect(key);
			}
				else
					if (screenState == 5 && transitionState == 3) {
					switch (keyCode) {
						case -7:   
						case -6:  
						case -5:  
						case Canvas.KEY_NUM5: 
							scrollIndex = 0;
							transitionState = 2;
							break;
							
						case -4:  
						case -2:
						case Canvas.KEY_NUM6: 
						case Canvas.KEY_NUM8: 
							scrollIndex++;
							int bonus = 0;
							if ((Sprites.texts[textId].length % 7) > 0)
								bonus = 1;
							
							if (scrollIndex >= Sprites.texts[textId].length / 7 + bonus) {
								scrollIndex = 0;
								transitionState = 2;
								break;
							}
							
							if (scrollIndex < Sprites.texts[textId].length / 7 + 1 + 1) {
								
							}		
							break;
							
						case -3:  
						case -1: 
						case Canvas.KEY_NUM2: 
						case Canvas.KEY_NUM4: 
							// Raising 0 to 1 before the decrement keeps the page from going below
							// 0.
							if (scrollIndex < 1)
								scrollIndex = 1;
							
							scrollIndex--;
							break;
					}			
				}
			
			// Frees the key slot for the next press.
			clearPendingKey();
			}
	
	// returns 0 when the player lost, 1 when the player won, 2 on a tie
	public int resolveRound() {
			// Starts as a tie. Each pair of choices loads one animation type whichever side won: 0
			// with 2 uses type 1, 0 with 1 type 2, 1 with 2 type 3.
			int index = 2;
		switch (playerChoice) {
			case 0:	
				if (cpuChoice == 2) { index = 0; loadAnimation(1); }
				if (cpuChoice == 1) { index = 1; loadAnimation(2); }
				break;

			case 1:	
				if (cpuChoice == 2) { index = 1; loadAnimation(3); }
				if (cpuChoice == 0) { index = 0; loadAnimation(2); }
				break;

			case 2:
				if (cpuChoice == 0) { index = 1; loadAnimation(1); }
				if (cpuChoice == 1) { index = 0; loadAnimation(3); }
				break;
		}
		
		if (index == 2) {
			wasWin = false;
			drawFlag = true;
		}
		else
			drawFlag = false;		
		
		// Bouts stop counting once the score reaches maxRounds.
		if (score < maxRounds)
			++boutCount;
		
		// A loss lowers the score by one (not below 0), counts a computer win, resets visible
		// pieces for the new score and sets this board's opponent limits.
		if (index == 0) {
			++winCount;
			--score;	
			wasWin = true;
			
			if (score < 0) 
				score = 0;
			
			updateSlots();
			setRoundParams();
		}
		
		// A win raises the score; landing on a multiple of winInterval, such as 4 to 5, removes
		// one palette piece.
		if (index == 1) {
				++score;
			wasWin = false;
			if (score % winInterval == 0 && score != 0) { 
				--visibleSlots;

					if (visibleSlots < 0)
					visibleSlots = 0;
				}
		}
		
			if (index == 2)
			loadAnimation(1);
		
		 // A win that reaches 5, 10, 15 or 20 records the bout count when it beats the stored one
		 // and flags a new record; the first three also show the stage message.
		 if (score == stageOneLimit && !wasWin) {    
		  if (boutCount < bestScores[boardIndex * 4 + 0]) {
				bestScores[boardIndex * 4 + 0] = boutCount;
				newRecord = true;
		        }
		  
		  if (!drawFlag)
				roundState = 7;	
		 }
		
		 else
			 if (score == stageTwoLimit && !wasWin) {
			  if (boutCount < bestScores[(boardIndex * 4) + 1]) {
					bestScores[boardIndex * 4 + 1] = boutCount;
					newRecord = true;
			        }
			  
			  if (!drawFlag)
					roundState = 7;
			 }
			
			else
				if (score == stageThreeLimit && !wasWin) {
				  if (boutCount < bestScores[boardIndex * 4 + 2]) {
						bestScores[boardIndex * 4 + 2] = boutCount;
						newRecord = true;
				        }
				  
					if (!drawFlag)
						roundState = 7;
				}
				
					else
						if (score == maxRounds && !wasWin) {
						if (boutCount < bestScores[(boardIndex * 4) + 3]) {
							bestScores[(boardIndex * 4) + 3] = boutCount;
							newRecord = true;
						}
					}
		
			// A loss that drops the score to one below a threshold, such as 5 to 4, also shows the
			// stage message.
			if (wasWin && score == stageOneLimit - 1) {
			if (!drawFlag)
					roundState = 7;
			}
			
			else
				if (wasWin && score == stageTwoLimit - 1) {
				if (!drawFlag)
					roundState = 7;
				}
			
				else
					if (wasWin && score == stageThreeLimit - 1) {
						if (!drawFlag)
							roundState = 7;
										}
					
						else
						if (wasWin && score == maxRounds - 1) {
						if (!drawFlag)
							roundState = 7;
						}
		
			return index;
		}
	
	/**
	 * Drops the previous frames, sets difficulty and the matching offset table, then loads the
	 * six-frame strip "a1", "a2" or "a3". A failed load leaves frames null, which the painter
	 * skips.
	 */
	public void loadAnimation(int type) {	   
		for (loopIndex = 0; loopIndex < 6; loopIndex++)
			frameImages[loopIndex] = null;
		System.gc();
		difficulty = type;
		
		switch (type) {
			case 1: activeOffsets = rockOffsets; break;	
			case 2: activeOffsets = paperOffsets; break;
			case 3: activeOffsets = scissorsOffsets; break;
		}
		
		if (type > 0 && type < 4) { 
			try {
				loadImageStrip("a" + type, frameImages, 6);
			} catch (Exception e) {}
		}
	
		System.gc();
	}
	
	/**
	 * Frees the game images, then loads the menu set: strip "t" gives tile, title and logo at
	 * indices 0, 1 and 2, "m" the three panel strips, and "l" the loading image. Load errors are
	 * ignored.
	 */
	public void loadMainImages() {	
		boardImage = null;
		digitImage = null;
		effectImage = null;
		tipImage = null;
		slideImage = null;
		
			for (loopIndex = 0; loopIndex < 15; loopIndex++)
				cardImages[loopIndex] = null;
	
			for (loopIndex = 0; loopIndex < 4; loopIndex++)
				handImages[loopIndex] = null;
	
			for (loopIndex = 0; loopIndex < 6; loopIndex++)
				frameImages[loopIndex] = null;
	
			System.gc();	
		try {
			tempImages = new Image[3];		
			loadImageStrip("t", tempImages, 3);		
			titleImage = tempImages[1];
			tileImage = tempImages[0];
			logoImage = tempImages[2];
			
		for (loopIndex = 0; loopIndex < 3; loopIndex++)
				tempImages[loopIndex] = null;
			
			loadImageStrip("m", slideImages, 3);
			
				try {
				loadImageStrip("l", loadingImages, 1);		
				} catch (Exception e) {}
			} catch (Exception e) {}
	
			System.gc();
	}
	 
	/**
	 * Frees the menu images, keeping the panel middle strip when opening from the scoreboard
	 * (state 7), which still draws it. Then it loads this board's background, strip "e" (effect,
	 * board panel, digits), 15 card frames, 4 hands and 4 palette pieces.
	 */
	public void loadGameImages() {
			if (screenState != 7) {
			slideImages[1] = null;
		}
		
			titleImage = null;
			logoImage = null;
		
			for (loopIndex = 0; loopIndex < 3; loopIndex++)
				tempImages[loopIndex] = null;
			
			for (loopIndex = 0; loopIndex < 1; loopIndex++)
				loadingImages[loopIndex] = null;
	
			backgroundImages = null;
			System.gc();
		try {	
			backgroundImages = new Image[1];
			
					backgroundImages[0] = Image.createImage("/pani" + boardIndex + ".png");
				loadImageStrip("e", tempImages, 3);
			
				effectImage = tempImages[0];
			boardImage = tempImages[1];		
			digitImage = tempImages[2];
			
				tempImages[0] = null;
			tempImages[1] = null;
			tempImages[2] = null;
			
				try {
					loadImageStrip("r", cardImages, 15);
				} catch (Exception e) {}
			
			loadImageStrip("o", handImages, 4);
			
			paletteImages = null;
				paletteImages = new Image[4];
				loadImageStrip(boardIndex + "p", paletteImages, 4);
		
	} catch (Exception e) {}
			
		 // Panel geometry follows the board image, so this needs boardImage loaded: a 120 by 44
		 // image gives panelX 4, panelBottomY 84 and panelHeight 44.
		 panelX = (128 - boardImage.getWidth()) / 2;
		 panelTopY = 0;
		 panelBottomY = 128 - boardImage.getHeight();
		 panelHeight = boardImage.getHeight();
		 
			System.gc();
	}
	 
	  /**
	   * Sprites.random(6) returning 0 or 1 nudges the opponent panel, and moves with false only
	   * animate. Sprites.random(40) returning 1 starts both top hit effects and sets bonusHit,
	   * which stops further events this round.
	   */
	  public void randomEvent() {
		switch (Sprites.random(6)) {
			case 0: 
				moveLeft(false);
				break;

			case 1: 
				moveRight(false);
				break;
		}

		if (Sprites.random(40) == 1) {
			bonusHit = true;
			hitTicks[0] = 4 + Sprites.random(2);
			hitTicks[1] = 4 + Sprites.random(2);
		}
	}
	  
	  /**
	   * Switches to the result overlay, starts hit effects on all four slots (only the bottom two
	   * if the top ones already run), resolves the round, and plays sound 4, 5 or 6 for loss, win
	   * or tie.
	   */
	  public void startRound() {
		  roundActive = true;
			screenState = 6;
			roundPhase = 1;
			
			scrollOffset = 1;
			animOffset = 0;
	
			loopIndex = bonusHit ? 2 : 0;
			while (loopIndex < 4) {
				hitTicks[loopIndex] = 4 + Sprites.random(2);
				loopIndex++;
			}
			
			bonusHit = true;
			roundOutcome = resolveRound();
			
			playEffect(roundOutcome + 4);
	}
	  
	  /**
	   * When cpuMove is true, the player's choice moves forward 0, 1, 2, 0 with a card roll, a
	   * sound and a streak reset; when false, only the opponent panel is nudged.
	   */
	  public void moveRight(boolean cpuMove) {
		if (cpuMove) {
			playerChoice++;
			playEffect(2);
			choiceShift = -5;
			streak = 0;
			if (playerChoice == 3)
				playerChoice = 0;
		}else
			shiftOffset = -4;
	}
		
		/**
		 * Mirror of moveRight: the choice moves backward 0, 2, 1, 0, and the nudge goes the other
		 * way.
		 */
		public void moveLeft(boolean cpuMove) {
			if (cpuMove) {
				playEffect(2);
				playerChoice--;
				choiceShift = 5;
				streak = 0;
		
				if (playerChoice == -1)
				playerChoice = 2;
			}
			else
			shiftOffset = 4;
		}
	
		/**
		 * Record layout: 16 ints of bestScores, then roundCounter and boutCounter values, as
		 * big-endian ints from DataOutputStream. loadScores reads the same order, so both must
		 * change together.
		 */
		public void saveScores() {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos); 
		try {
			for (int i = 0; i < 16; i++)
				dos.writeInt(bestScores[i]);	
			dos.writeInt(roundCounter.value); 
			dos.writeInt(boutCounter.value); 
			dos.close();
		} catch (Exception e) {}
		Sprites.saveRecord(baos.toByteArray(), "PKNScores");
		}
		
		/**
		 * Any read failure is swallowed, so entries not yet read keep their previous values, such
		 * as the 9999 defaults.
		 */
		public void loadScores() {
	    byte[] scoreData = Sprites.loadRecord("PKNScores");
	    try {
	        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(scoreData));
	        for (int i = 0; i < 16; i++) {
	            bestScores[i] = dis.readInt();
	        }
	        roundCounter.value = dis.readInt();
	        boutCounter.value = dis.readInt();
	        dis.close();
	        } catch (Exception e) {}
		}
		
		/**
		 * Ignores the press while the scene is hiding, and acts only when the button reports it
		 * activated after press.
		 */
		public void handleSelect(int key) {	
			if (currentScene.hiding)
				return;
			
			Button button = currentScene.getSelected();
			button.press();
		
			if (!button.activated)
					return;
			
			if (button == menuStartButton) {
				stage = 1;
				previousScene = currentScene;	
				previousScene.hide();
				currentScene = endScene;
				currentScene.select(0);
				currentScene.show();
			}	
			
				else
					if (button == menuOptionButton || button == retryButton) {
					if (button == menuOptionButton)
						stage = 2;

					if (button == retryButton)
						stage = 4;
		
					previousScene = currentScene;	
					previousScene.hide();
					currentScene = versusScene;
					currentScene.select(0);
					currentScene.show();
			}
		
				else
						if (button == menuPlayButton) {
							// Play and level both save the title position, slide the title out
							// (state 4) and open the info panel with text 14 or 13.
							slideTargetX = slideX;
						animOffset = 0;
						textId = 14;
						screenState = 4;
						currentScene.hide();
						transitionState = 1;
					}
		
				else
					if (button == menuLevelButton) {
						slideTargetX = slideX;
						animOffset = 0;
					textId = 13;
					currentScene.hide();
					screenState = 4;
					transitionState = 1;
			}
				else
			if (button == menuScoreButton) {
						stage = 3;
						previousScene = currentScene;
						previousScene.hide();
						currentScene = scoresScene;
						currentScene.select(0);
						currentScene.show();
			}
				else
					if (button == menuExitButton) {
						screenState = 9;
					}
		
				else
					if (button == backButton) {
					backButton.frame = 0;
					previousScene = currentScene;				
					previousScene.hide();							
					currentScene.getSelected().frame = 0;
					currentScene = mainScene;	
					if (stage == 1)
					currentScene.select(0);
				
					if (stage == 2)
						currentScene.select(1);
			
					if (stage == 3)
						currentScene.select(4);
			
					if (stage == 4) {
						currentScene = closingScene;
						currentScene.select(1);
				}
	
			closingScene.mode = 4;	
			backButton.reset();
				currentScene.show();
				}
			else
				if (button == textButtonA) {
					screenState = 10;
					}
			
			else
				if (button == pickButtonA || button == pickButtonB || button == pickButtonC || button == pickButtonD) {
				// Starts a new game on the picked board: resets the score, bouts and effects,
				// loads board images, picks a title and slides the panels in from panelHeight.
				visibleSlots = 4;
				if (button == pickButtonD)
					boardIndex = 3;
				else if (button == pickButtonB)
					boardIndex = 1;
				else if (button == pickButtonA)
					boardIndex = 0;
				else if (button == pickButtonC)
						boardIndex = 2;
				
				roundActive = false;
				hitTicks = new int[4];
					score = 0;
				boutCount = 0;
				streak = 0;
				clearPendingKey();
				loadGameImages();
				pickTitleId();
			
				screenState = 1;
				roundState = 1;
				scrollOffset = panelHeight;
			
				cpuChoice = Sprites.random(2);
				stopSound();
			}
			
			else
				if (button == boardButtonA || button == boardButtonB || button == boardButtonC || button == boardButtonD) {
						visibleSlots = 4;
					if (button == boardButtonA)
					boardIndex = 0;
					else if (button == boardButtonB)
						boardIndex = 1;
					else if (button == boardButtonC)
						boardIndex = 2;
					else if (button == boardButtonD)
						boardIndex = 3;
					
					screenState = 7;
					loadGameImages();
					countRemainingSlots();
		}
		
			else
				if (button == continueButton) {
					stopSound();
				bonusHit = false;
				roundActive = false;
					hitTicks = new int[4];
				screenState = 1;
				roundState = 6;
				clearPendingKey();
					loadGameImages();
			}
				
					else
				if (button == newGameButton) {
					// Clears the score and bouts, saves the records, and returns to board
					// selection with the last board highlighted.
					bonusHit = false;
					roundActive = false;
						playEffect(1);
					stage = 1;
					resultShown = 0;
					boutCount = 0;
					score = 0;
					saveScores();
					scrollOffset = 1;
					roundState = 2;
					currentScene = endScene;
					currentScene.selected = boardIndex;
					newGameButton.frame = 0;
					newGameButton.reset();
				}
		}
		
		public void paintScoreList(Graphics g) {
			for (loopIndex = 0; loopIndex < 7; loopIndex++)
				if (loopIndex + scrollIndex * 7 < Sprites.texts[textId].length) {
				int x = 64 - Sprites.textWidth(textId, loopIndex + scrollIndex * 7) / 2;
					Sprites.drawText(textId, loopIndex + scrollIndex * 7, x - 3, slideY - animOffset / 2 + 5 + Sprites.lineHeights[0] * (loopIndex + 1), g, 0);
			}
		}	
		
		/**
		 * Drops image references so they can be collected before exit.
		 */
		public void releaseImages() {
			tileImage = null;
			titleImage = null;
			effectImage = null;
			
			for (int i = 0; i < 1; i++)
				loadingImages[i] = null;
			
			for (int i = 0; i < 15; i++)
			cardImages[i] = null;
			
			for (int i = 0; i < 4; i++)
			handImages[i] = null;
			
			for (int i = 0; i < 3; i++)
				slideImages[i] = null;
		
			for (int i = 0; i < 6; i++)
			frameImages[i] = null;
				
			System.gc();
		}
		/**
		 * Stops sound and saves records before releasing images and ending the MIDlet.
		 */
		public void exitGame() {	
			stopSound();
			saveScores();
			running = false;
			
			releaseImages();
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}

		/**
		 * Sets visible pieces from the score: 0 to 4 gives 4, 5 to 9 gives 3, 10 to 14 gives 2, 15
		 * to 19 gives 1. At 20 or more it is left unchanged.
		 */
		public void updateSlots() {	
			if (score < stageOneLimit)
				visibleSlots = 4;
			else if (score < stageTwoLimit)	
				visibleSlots = 3;
			else if (score < stageThreeLimit) 
				visibleSlots = 2;
			else if (score < maxRounds) 
				visibleSlots = 1;
		}
		
		 /**
		  * Picks the title text shown on the final result screen.
		  */
		 public void pickTitleId() {	
			int i = Sprites.random(3);
			switch (i) {
				case 0:
					titleTextId = 23;
					break;
				case 1:
					titleTextId = 24;
					break;
				case 2:
					titleTextId = 25;
					break;
				case 3:
					titleTextId = 26;
				break;
			}	
		}
		
		/**
		 * Sets the opponent limits for the board: a pick up to limitB lets the player win and one
		 * up to limitA ties. Board 3 (4 and 7) gives the player the narrowest win range.
		 */
		public void setRoundParams() {	
			switch (boardIndex) {
				case 0:
					limitB = 6;
					limitA = 8;
					break;
				case 1:
					limitB = 5;
					limitA = 8;
					break;
				case 2:
					limitB = 5;
					limitA = 7;
					break;
				case 3:
					limitB = 4;
					limitA = 7;
					break;
			}
		}
	
	// reads length-prefixed images from a resource until the end of the stream
	public int loadImageStrip(String file, Image[] tempImages, int count) { 
	
	// The resource holds repeated entries of a 4-byte big-endian length followed by that many
	// image bytes. index counts every entry read, zero-length ones included, which leave their
	// slot untouched.
	InputStream InputStream = this.getClass().getResourceAsStream("/" + file);
		DataInputStream DataInputStream = new DataInputStream(InputStream);
		int index = 0, bytesRead = 0, i = 0;    
		boolean EndOfFile = false; 
		
		try {
			while (!EndOfFile) {
			bytesRead = DataInputStream.readInt();
			
			if (bytesRead > 0) {
				 byte[] bytes = new byte[bytesRead];
				 for (i = 0; i < bytesRead; i++)
					 bytes[i] = DataInputStream.readByte();		
				 // Image.createImage throws on bad data rather than returning null, which ends the
				 // strip through the outer catch.
				 tempImages[index] = Image.createImage(bytes, 0, bytes.length);
				 while (tempImages[index] == null) {
				 }
			}
			 index++;
			}  		
		} catch (EOFException eof) {
			try { 
				DataInputStream.close(); 
			}catch(Exception e) {
			}
		} catch (Exception e) {}
		
		// Number of entries consumed before the stream ended or failed.
		return index;
	}
	
		/**
		 * If logo.png cannot be read, splashImage stays null and the logo screen is plain black.
		 */
		public void loadLogo() {
			try {
			splashImage = Image.createImage("/logo.png");
			} catch (IOException e) {
			}
		}
		
		public void clearLogo() {
			splashImage = null;
		}
		
	public void noop() {
	}	
	
	/**
	 * Sound effects play only while roundCounter holds 1.
	 */
	public void playEffect(int index) {
		if (roundCounter.getValue() == 1)
			Sprites.playSound(index);
	}

	public void stopSound() {
		// Marks sound off, then stops the current sound through Sprites.
		soundEnabled = false;
		Sprites.stopSound();
	}
	
	/**
	 * Called when the scoreboard closes, to drop the board background and palette pieces.
	 */
	public void clearResultImages() {		 	
		backgroundImages[0] = null;	 	
			
		for (int i = 0; i < 4; i++)
			paletteImages[i] = null;
	}
}
