/*
 * Runs a three-move hand game, in which 0 beats 1, 1 beats 2 and 2 beats 0, on a 128x160
 * full-screen canvas. A worker thread started by the constructor loops about every 100 ms while
 * the canvas is shown. Each pass it advances logo and loading, handles at most one buffered key,
 * runs frame transitions, then repaints and waits for paint, which both draws and steps the
 * animations. The field state selects the screen, and phase, subState, roundStep and scoreState
 * track steps inside play, text pages, round results and the best-score view. Menus and images
 * exist only after setupState has run its loading stages in order. Best bout counts per board and
 * tier, plus two menu toggles, go to a record store through Assets.
 */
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

public class GameCanvas extends Canvas {

    /**
     * Panel geometry. panelX centres panelImage horizontally, topPanelY holds the opponent panel
     * at the top, and panelY holds the player panel at the bottom. loadAllImages and
     * loadBoardImages recompute all three from panelImage's size.
     */
    public static int panelX;
    public static int topPanelY;
    public static int panelY;
    /**
     * Slide amount shared by both panels. The player panel is drawn that much lower and the
     * opponent panel that much higher, so 0 shows both fully and panelHeight hides them. Phase 1
     * counts it down to 0, phase 2 counts it up past panelHeight, and roundStep 1 nudges it up to
     * stepSize.
     */
    public static int scrollOffset;
    /**
     * Replaced by panelImage's height once images load; it is also the distance the panels slide
     * in and out.
     */
    public int panelHeight = 55;
    /**
     * Fifteen x,y pairs, one per playerImages frame, looked up at frameIndex * 2 in
     * paintPlayerPanel. Adding a frame means adding a pair here too.
     */
    public static final int[] playerOffsets = new int[]{8, 2, 9, 1, 6, 0, 4, 1, 4, 2, 7, 4, 4, 3, 2, 2, 1, 1, 2, 1, 7, 1, 5, 1, 5, 1, 7, 2, 11, 2};
    /**
     * Five x,y pairs, one per opponentImages frame, looked up at spriteIdx * 2 in
     * paintOpponentPanel.
     */
    public static final int[] opponentOffsets = new int[]{2, 4, 3, 4, 3, 6, 3, 4, 6, 4};
    /**
     * Four x,y pairs for choiceImages 0..3. Pair 3 (entries 6 and 7) is for the extra-hand image
     * drawn in paintOpponentPanel.
     */
    public static final int[] choiceOffsets = new int[]{16, 5, 10, 4, 11, 3, 16, 4};
    /**
     * Six x,y pairs, one per hand frame of set one. loadSet and loadSetResources point
     * activeOffsets at one of these three tables, and state 6 reads activeOffsets at frameIndex *
     * 2 for frameIndex 0 to 5.
     */
    public static final int[] handSetOneOffsets = new int[]{34, 21, 35, 13, 35, 11, 34, 6, 20, 33, 6, 33};
    public static final int[] handSetTwoOffsets = new int[]{9, 17, 2, 17, 1, 12, 2, 7, 7, 7, 12, 17};
    public static final int[] handSetThreeOffsets = new int[]{2, 19, 6, 17, 7, 22, 7, 20, 6, 21, 7, 21};
    /**
     * Offset table of the hand set currently in handImages. It stays null until the first round
     * calls loadSet or loadSetResources, and state 6 only reads it after that call.
     */
    public static int[] activeOffsets;
    /**
     * Hand set last chosen, 1 to 3. In roundStep 2 the hand animation is shifted left by 50 pixels
     * when it is 1 and by 27 otherwise.
     */
    public static int currentSet = 0;
    /**
     * Per-board piece offsets, indexed [boardId][piece]. Each row needs four entries because
     * paintPieces reads up to piecesLeft (at most 4) of them.
     */
    public static final int[][] pieceOffsetsX = new int[][]{new int[]{37, 83, 0, 77}, new int[]{53, 18, 18, 18}, new int[]{3, 14, 0, 16}, new int[]{6, 12, 4, 0}};
    public static final int[][] pieceOffsetsY = new int[][]{new int[]{103, 52, 39, 46}, new int[]{101, 52, 52, 42}, new int[]{110, 65, 105, 38}, new int[]{105, 43, 70, 33}};
    private int pictureX = 30;
    private int pictureY = 0;
    /**
     * Loading stage. In state 20 the thread increments it once per pass and passes it to
     * setupState. The loading bar is loadProgress * 10 pixels wide, and at 10 the thread leaves
     * state 20 before painting, so the widest bar shown is 90, the full track.
     */
    public static int loadProgress = 0;
    /**
     * Sprite id of the headline on the final screen (phase 8). randomizeHeadline picks it when a
     * board starts.
     */
    public int headlineId = 23;
    /**
     * Assets sequence shown on the text pages, one line per frame. It is 14 for the about entry
     * and 13 for the rules entry.
     */
    public static int textSequence = 14;
    /**
     * Entries shared by the lists built in setupState. activateItem tells them apart by identity,
     * so each must stay a distinct object even where two use the same id. The board and best-score
     * buttons both use 18 to 21, and leaveMatchButton shares 5 with quitButton.
     */
    public static MenuItem startButton;
    public static MenuItem optionsButton;
    public static MenuItem rulesButton;
    public static MenuItem aboutButton;
    public static MenuItem scoresButton;
    public static MenuItem quitButton;
    /**
     * Two-frame toggles. saveScores stores their frames after the 16 scores and loadScores
     * restores them, so a setting such as sound survives restarts.
     */
    public static AnimatedMenuItem playerOneItem;
    public static AnimatedMenuItem soundItem;
    public static MenuItem clearScoresButton;
    public static MenuItem backButton;
    public static MenuItem boardOneButton;
    public static MenuItem boardTwoButton;
    public static MenuItem boardThreeButton;
    public static MenuItem boardFourButton;
    public static MenuItem scoresBoardOneButton;
    public static MenuItem scoresBoardTwoButton;
    public static MenuItem scoresBoardThreeButton;
    public static MenuItem scoresBoardFourButton;
    public static MenuItem continueButton;
    public static MenuItem leaveMatchButton;
    public static MenuItem gameOptionsButton;
    /**
     * currentScreen takes keys and paint calls. previousScreen keeps the list being left, so paint
     * can draw it while it is still animating.
     */
    public MenuList mainScreen;
    public MenuList optionsScreen;
    public MenuList boardScreen;
    public MenuList scoresScreen;
    public MenuList gameMenuScreen;
    public MenuList currentScreen;
    public MenuList previousScreen;
    public boolean soundEnabled = true;
    /**
     * Set while the canvas is hidden. The pass that first finds it clear and the canvas hidden
     * stops the music once. Outside play, the first key afterwards replays track 1.
     */
    public boolean idleFlag = false;
    /**
     * Menu and title origin. State 4 slides menuX left by 15 per frame until it is past -120, and
     * state 3 slides it back from 138 to savedMenuX.
     */
    public static int menuX = 27;
    public static int menuY = 81;
    /**
     * Added to the curtain's y position on the text pages.
     */
    public static int shakeOffset = 0;
    public static int unusedCounter = 5;
    public static int slideOffset = 0;
    public static int menuHeight;
    /**
     * Screen state machine. state picks the screen. phase is the play step: 1 slide in, 2 slide
     * out, 6 choosing, 7 tier message, 8 final screen, 9 picture only. subState is the text-page
     * step: 1 opening, 3 shown, 2 closing. roundStep is the result step: 1 opening, 2 result, 4
     * new best, 3 closing.
     */
    private int state = -1;
    private int phase = -1;
    private int pendingState = -1;
    private int subState = -1;
    private int roundStep = -1;
    public Image unusedImage = null;
    public Image backgroundImage;
    public Image ornamentImage;
    public Image panelImage;
    public Image titleImage;
    /**
     * Three curtain parts for paintCurtain: the top, a middle strip repeated in 10-pixel steps,
     * and the bottom.
     */
    public Image[] curtainImages;
    /**
     * Six frames of the hand animation for the current round, copied or loaded from one of the
     * three hand sets.
     */
    public Image[] handImages;
    public Image[] handSetOneImages;
    public Image[] handSetTwoImages;
    public Image[] handSetThreeImages;
    public static Image[] markerImages;
    public Image[] opponentImages;
    public Image[] playerImages;
    public Image[] choiceImages;
    /**
     * One strip of 13-pixel-wide digits. Digit d is shown by drawing the strip shifted left by d *
     * 13 inside a 13x13 clip.
     */
    public Image digitImages;
    /**
     * Strip of 14-pixel hit-effect frames. The column, 0 to 3, comes from the remaining
     * hitEffectTimers value.
     */
    public Image effectImage;
    public Image[] tempImages;
    public final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Image[] pictureImages;
    public Image[] pieceImages;
    public static final String[] moveNames = new String[]{"Kamien", "Nozyczki", "Papier"};
    /**
     * Player's move, 0 to 2; moveSelectionForward and moveSelectionBack wrap it around. aiChoice
     * is the opponent's move in the same range.
     */
    private int currentChoice;
    private int aiChoice;
    /**
     * True from startRound until roundStep 3 ends the round. While it is set, both panels show
     * still images of the chosen moves instead of the idle animations.
     */
    private boolean choiceMade = false;
    /**
     * Frame offset for the player's move animation. A move change sets it to -5 or 5, and
     * paintPlayerPanel steps it one frame toward 0 per paint.
     */
    private int selectionShift = 0;
    /**
     * Same idea for the opponent's idle animation. randomOpponentMove sets it to -4 or 4, and
     * paintOpponentPanel steps it toward 0.
     */
    private int slideTimer = 0;
    /**
     * Frame counter of the hand animation in roundStep 2. It runs past 20 and then restarts from
     * -2.
     */
    private int animTick = 0;
    /**
     * When set, the opponent panel shows choiceImages[3] instead of its idle frames, and the
     * thread makes no more random opponent moves. It is set by startRound or by chance in
     * randomOpponentMove. Continue, leave and the end of roundStep 3 clear it.
     */
    private boolean hasExtraHand = false;
    /**
     * Last playRound result: 0 means the player lost, 1 the player won, 2 a tie. It also selects
     * the result label and the sound.
     */
    public int roundResult;
    public int lossCount;
    /**
     * Points on the current board. A win adds 1 and a loss takes 1 away, never going below 0.
     */
    public int playerScore;
    private boolean flagSet = false;
    /**
     * Four per-frame countdowns for hit effects. Slots 0 and 1 are drawn on the opponent panel and
     * slots 2 and 3 on the player panel. startRound and randomOpponentMove set them to 4 plus a
     * random value.
     */
    private int[] hitEffectTimers;
    /**
     * Curtain opening in pixels, read by paintCurtain and paintTextPage. Each screen that uses the
     * curtain grows and shrinks it by its own step.
     */
    public int animOffset;
    public int menuSelection;
    /**
     * Loop counter shared by many methods. Because it is a field, a loop over it must not call
     * another method that reuses it inside the loop body.
     */
    public int loopIndex;
    /**
     * Page of the text sequence shown in subState 3, ten lines per page, starting at 0.
     */
    public static int scrollPage = 0;
    public int savedMenuX;
    /**
     * One-slot key buffer. keyPressed stores a key only when the slot is empty, so further presses
     * are dropped until handleKey calls clearKey.
     */
    private boolean keyPendingFlag = false;
    private int pendingKey = 0;
    /**
     * Loop condition of the game thread. Clearing it makes the thread leave its loop and call
     * quit.
     */
    public boolean running = false;
    private Thread gameThread;
    public PKN midlet;
    public Display display;
    /**
     * Start time of the current pass. frameTime is how long the pass took up to the end of
     * painting, and it sets the sleep that follows.
     */
    public long frameStart;
    public long frameTime;
    /**
     * Pieces still drawn on the board, 0 to 4. A new board starts at 4, every pointsPerPiece
     * points removes one, and updatePieces resets it after a loss.
     */
    public int piecesLeft = 4;
    /**
     * Selected board, 0 to 3. It selects the picture resource, the piece offsets, the opponent
     * odds and the row of bestScores.
     */
    public int boardId = 0;
    public int pointsPerPiece = 5;
    /**
     * The list that back leads to, and the entry it selects there: 1 GRAJ, 2 OPCJE, 3 WYNIKI, 4
     * the options entry of the game's menu.
     */
    public int backTarget = 0;
    /**
     * Best bout count per board and tier, at index boardId * 4 + tier. 9999 means nothing recorded
     * yet.
     */
    public int[] bestScores;
    /**
     * Point thresholds. Reaching tier n records a best score in slot n - 1 of the board's row, and
     * tierFour ends the board.
     */
    public static int tierOne = 5;
    public static int tierTwo = 10;
    public static int tierThree = 15;
    public static int tierFour = 20;
    /**
     * Bouts played on the board so far. playRound adds one per round until playerScore reaches
     * tierFour.
     */
    public static int roundScore = 0;
    /**
     * Guards two-press toggles: -6 switches phase 6 and phase 9, and -6 or KEY_NUM5 switches state
     * 7 and state 8.
     */
    public int pressCount = 0;
    /**
     * Set by playRound when a best score improves. Fire in roundStep 2 then goes to roundStep 4 to
     * show it, and the next fire clears it.
     */
    private boolean newHighScore = false;
    /**
     * Opponent bias. On each fire a random targetMove is compared with minMove and maxMove. At or
     * below minMove the opponent takes the move the player beats; above minMove and up to maxMove
     * it copies the player, giving a tie; above maxMove it takes the move that beats the player.
     */
    private int targetMove = 0;
    private int maxMove = 0;
    private int minMove = 0;
    /**
     * Set to 1 while the game's menu is open over a match, so state 0 paints the board behind the
     * list instead of the tiled background.
     */
    public int menuActive = 0;
    /**
     * Step of the best-score screen: 0 opening, 1 shown, 2 closing, 4 closed. The thread turns 4
     * into a return to the best-score list.
     */
    public int scoreState = 0;
    /**
     * Set by playRound on a tie. It stops a tier message from showing that round.
     */
    public boolean tieFlag = false;
    public int stepCounter = 0;
    /**
     * Pixels per frame for panel slides and the result curtain's closing. It is set to 16 in the
     * loading stage that loads the images.
     */
    public int stepSize;
    /**
     * Fires since the player last changed move; moveSelectionForward and moveSelectionBack reset
     * it. The third fire sets targetMove to maxMove + 1, which is always above maxMove, so the
     * opponent takes the winning move. The fourth uses maxMove plus a random value and restarts
     * the count.
     */
    public int comboCount = 0;
    public boolean unusedFlag = false;
    /**
     * True after a lost round. It decides whether playRound checks the tiers reached by a win or
     * the points just below them.
     */
    public boolean lostFlag = false;
    /**
     * Logo passes so far. At 30 the thread starts loading, and any key sets it to 30 to skip
     * ahead.
     */
    public int introTicks = 0;
    public Image logoPicture;
    public boolean unusedFlag2 = false;
    /**
     * Height of one background tile. backgroundImage is drawn in rows of this height, plus one
     * extra row when 160 is not a multiple of it.
     */
    public int tileHeight = 16;
    public static int drawX;
    /**
     * Best-score screen layout: the board title sits at scoreLineY, then four tier lines start at
     * scoreStartY, scoreLineStep pixels apart.
     */
    public static int scoreLineY = 50;
    public static int scoreStartY = 70;
    public static int scoreLineStep = 15;

    /**
     * Maps a raw key code to a menu/game action: 8 fire, 1 up, 6 down, 2 left, 5 right. Both the
     * negative soft/arrow codes and the keypad digit codes are accepted, so KEY_NUM4 and KEY_NUM6
     * steer as well as the arrows do. Unmapped keys give -444, which no caller handles.
     */
    public final int keyToAction(int key) {
        int action = -444;
        switch (key) {
            case -5:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM5:
                action = 8;
                break;
            case -4:
            case KEY_NUM6:
                action = 5;
                break;
            case -3:
            case KEY_NUM4:
                action = 2;
                break;
            case -2:
            // Only KEY_NUM8 and -2 give down. Keypad keys with no case here, such as KEY_NUM7 or
            // KEY_NUM9, fall to the default.
            case KEY_NUM8:
                action = 6;
                break;
            case -1:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
                action = 1;
                break;
            default:
                break;
        }

        return action;
    }

    /**
     * Runs one loading step, chosen by stage 1 to 8. The thread calls it with loadProgress 1 to
     * 10, and stages 9 and 10 match no branch, so they only advance the bar. Later stages rely on
     * earlier ones: stage 6 puts the items of stages 2 to 4 into lists, stage 7 fills the array
     * from stage 4 and sets stage 3's toggles, and stage 8 fills the arrays made in stage 1.
     */
    public void setupState(int stage) {
        if (stage == 1) {
            panelX = 0;
            topPanelY = 0;
            panelY = 84;
            menuSelection = 1;
            animOffset = 0;
            markerImages = new Image[1];
            opponentImages = new Image[5];
            playerImages = new Image[15];
            choiceImages = new Image[4];
            // The panels read hitEffectTimers on every paint, so it must exist before play starts.
            // Board start, continue and resume replace it with a zeroed array.
            hitEffectTimers = new int[4];
            curtainImages = new Image[3];
            handImages = new Image[6];
        } else if (stage == 2) {
            startButton = new MenuItem(0);
            optionsButton = new MenuItem(1);
            rulesButton = new MenuItem(2);
            aboutButton = new MenuItem(3);
            scoresButton = new MenuItem(4);
            quitButton = new MenuItem(5);
        } else if (stage == 3) {
            playerOneItem = new AnimatedMenuItem(8, 1);
            soundItem = new AnimatedMenuItem(7, 1);
            clearScoresButton = new MenuItem(9);
            backButton = new MenuItem(10);
            // Both toggles start on frame 1. loadScores in stage 7 may replace these with the
            // saved frames.
            soundItem.setFrame(1);
            playerOneItem.setFrame(1);
        } else if (stage == 4) {
            boardOneButton = new MenuItem(18);
            boardTwoButton = new MenuItem(19);
            boardThreeButton = new MenuItem(20);
            boardFourButton = new MenuItem(21);
            // Every slot starts at 9999, meaning no record, so any real bout count is lower.
            // loadScores may then overwrite all 16.
            this.bestScores = new int[16];

            for(int i = 0; i < 16; ++i) {
                this.bestScores[i] = 9999;
            }

            scoresBoardOneButton = new MenuItem(18);
            scoresBoardTwoButton = new MenuItem(19);
            scoresBoardThreeButton = new MenuItem(20);
            scoresBoardFourButton = new MenuItem(21);
            continueButton = new MenuItem(28);
            leaveMatchButton = new MenuItem(5);
            gameOptionsButton = new MenuItem(1);
        } else if (stage == 5) {
            // Music is loaded here, well before the end of loading plays track 1.
            this.loadSound();
        } else if (stage == 6) {
            // The main list has no parent. The options, board and best-score lists name it as
            // their parent, and backButton is shared by those three lists.
            this.mainScreen = new MenuList(128, 160, this);
            this.mainScreen.setAnimLimit(6);
            this.mainScreen.setOffset(-4);
            this.mainScreen.addItem(startButton);
            this.mainScreen.addItem(optionsButton);
            this.mainScreen.addItem(rulesButton);
            this.mainScreen.addItem(aboutButton);
            this.mainScreen.addItem(scoresButton);
            this.mainScreen.addItem(quitButton);
            this.mainScreen.layoutItems(20);
            // Keeps the main menu height for layout code that reads menuHeight.
            menuHeight = mainScreen.totalHeight;
            this.optionsScreen = new MenuList(128, 160, this);
            this.optionsScreen.setAnimLimit(5);
            this.optionsScreen.setOffset(0);
            this.optionsScreen.addItem(soundItem);
            this.optionsScreen.addItem(clearScoresButton);
            this.optionsScreen.addItem(backButton);
            this.optionsScreen.parent = this.mainScreen;
            this.optionsScreen.layoutItems(12);
            this.boardScreen = new MenuList(128, 160, this);
            this.boardScreen.setAnimLimit(5);
            this.boardScreen.setOffset(0);
            this.boardScreen.addItem(boardOneButton);
            this.boardScreen.addItem(boardTwoButton);
            this.boardScreen.addItem(boardThreeButton);
            this.boardScreen.addItem(boardFourButton);
            this.boardScreen.addItem(backButton);
            this.boardScreen.prevSelected = 4;
            this.boardScreen.parent = this.mainScreen;
            this.boardScreen.layoutItems(42);
            this.scoresScreen = new MenuList(128, 160, this);
            this.scoresScreen.setAnimLimit(5);
            this.scoresScreen.setOffset(0);
            this.scoresScreen.addItem(scoresBoardOneButton);
            this.scoresScreen.addItem(scoresBoardTwoButton);
            this.scoresScreen.addItem(scoresBoardThreeButton);
            this.scoresScreen.addItem(scoresBoardFourButton);
            this.scoresScreen.addItem(backButton);
            this.scoresScreen.parent = this.mainScreen;
            this.scoresScreen.layoutItems(42);
            // Opened over a running match by -7 in phase 6. It has no parent, and -7 on it resumes
            // play in handleKey.
            this.gameMenuScreen = new MenuList(128, 160, this);
            this.gameMenuScreen.setOffset(10);
            this.gameMenuScreen.setAnimLimit(3);
            this.gameMenuScreen.addItem(continueButton);
            this.gameMenuScreen.addItem(gameOptionsButton);
            this.gameMenuScreen.addItem(leaveMatchButton);
            this.gameMenuScreen.layoutItems(32);
            // The main list starts on its first entry with no list animating out.
            this.currentScreen = this.mainScreen;
            this.currentScreen.selected = 0;
            this.previousScreen = null;
        } else if (stage == 7) {
            // Needs bestScores from stage 4 and both toggles from stage 3.
            this.loadScores();
        } else if (stage == 8) {
            // All shared images load inside this one call, so the bar does not move during it.
            // stepSize is needed by every panel slide.
            this.loadAllImages();
            this.stepSize = 16;
        }
    }

    /**
     * Enters full-screen mode, loads the logo, starts in state 11 and starts the game thread.
     * Images and menus come later from setupState, driven by that thread.
     */
    public GameCanvas(PKN midlet) {
        super();
        this.setFullScreenMode(true);
        loadLogo();
        state = 11;
        this.midlet = midlet;
        display = midlet.display;
        running = true;
        // The anonymous thread owns the game loop and is the only caller of handleKey. Key
        // handling, transitions and the repaint request all run on it in a fixed order each pass.
        gameThread = new Thread() {
            public long lastTime;
            {
                // Time of the last random opponent move, used to keep those moves at least 400 ms
                // apart.
                this.lastTime = System.currentTimeMillis();
            }

            public void run() {
                while (GameCanvas.this.running) {
                    if (GameCanvas.this.isShown()) {
                        if (GameCanvas.this.state == 11) {
                            GameCanvas.this.idleFlag = false;
                            ++GameCanvas.this.introTicks;
                            // Thirty shown passes, at about 100 ms each, keep the logo for roughly
                            // three seconds unless a key skips it.
                            if (GameCanvas.this.introTicks >= 30) {
                                GameCanvas.this.state = 20;
                                // The logo is dropped only after the state has left 11, because
                                // paint in state 11 draws it.
                                GameCanvas.this.clearLogo();
                            }
                        } else if (GameCanvas.this.state == 20) {
                            GameCanvas.this.idleFlag = false;
                            ++GameCanvas.loadProgress;
                            GameCanvas.this.setupState(GameCanvas.loadProgress);
                            // Loading ends in the main menu, state 0, with track 1.
                            if (GameCanvas.loadProgress == 10) {
                                GameCanvas.this.pendingState = 10;
                                GameCanvas.this.state = 0;
                                GameCanvas.this.idleFlag = false;
                                GameCanvas.this.playSound(1);
                            }
                        }

                        GameCanvas.this.frameStart = System.currentTimeMillis();
                        // A buffered key uses the whole pass. The opponent's idle move happens
                        // only on a pass with no key.
                        if (GameCanvas.this.isKeyPending()) {
                            GameCanvas.this.handleKey(GameCanvas.this.takeKey());
                        } else if (GameCanvas.this.state == 1 && GameCanvas.this.phase == 6 && !GameCanvas.this.hasExtraHand && GameCanvas.this.frameStart - this.lastTime > 400L) {
                            GameCanvas.this.randomOpponentMove();
                            this.lastTime = System.currentTimeMillis();
                        }

                        if (GameCanvas.this.state == 1) {
                            // Phase 2 slides the panels out by stepSize each frame. When they have
                            // moved more than panelHeight, control goes back to the board
                            // list.
                            if (GameCanvas.this.phase == 2) {
                                GameCanvas.this.pressCount = 0;
                                GameCanvas.scrollOffset += GameCanvas.this.stepSize;
                                if (GameCanvas.scrollOffset > GameCanvas.this.panelHeight) {
                                    System.out.println("wyjscie z koncowego ekranu");
                                    GameCanvas.this.state = 0;
                                    GameCanvas.backButton.blinkCounter = 0;
                                    // previousScreen keeps the list being left so paint can finish
                                    // drawing its animation. The board list then becomes current
                                    // with its first entry selected.
                                    GameCanvas.this.previousScreen = GameCanvas.this.currentScreen;
                                    GameCanvas.this.previousScreen.open();
                                    GameCanvas.this.currentScreen = GameCanvas.this.boardScreen;
                                    GameCanvas.this.currentScreen.getSelected().blinkCounter = 0;
                                    GameCanvas.this.menuActive = 0;
                                    GameCanvas.this.currentScreen.select(0);
                                    GameCanvas.this.currentScreen.reset();
                                }
                            }
                        } else if (GameCanvas.this.state == 7 && GameCanvas.this.scoreState == 4) {
                            GameCanvas.this.scoreState = 0;
                            GameCanvas.this.backTarget = 1;
                            GameCanvas.this.previousScreen = GameCanvas.this.currentScreen;
                            GameCanvas.this.previousScreen.open();
                            GameCanvas.this.currentScreen = GameCanvas.this.scoresScreen;
                            GameCanvas.this.currentScreen.select(GameCanvas.this.boardId);
                            GameCanvas.this.currentScreen.reset();
                            GameCanvas.this.backTarget = 3;
                            GameCanvas.this.state = 0;
                            GameCanvas.this.phase = -1;
                            GameCanvas.this.scoreState = 0;
                        }

                        // serviceRepaints blocks until the pending paint has run. So frameTime
                        // includes drawing time, and state changes made in paint are done before
                        // the next pass.
                        GameCanvas.this.repaint();
                        GameCanvas.this.serviceRepaints();
                        GameCanvas.this.frameTime = System.currentTimeMillis() - GameCanvas.this.frameStart;
                        // Example: a 30 ms pass sleeps 50 ms, then another 20 ms below, so passes
                        // are about 100 ms apart. Passes of 80 ms or more skip the first sleep.
                        if (GameCanvas.this.frameTime < 80L) {
                            try {
                                Thread.sleep(80L - GameCanvas.this.frameTime);
                                Thread.yield();
                            } catch (InterruptedException e) {
                            }
                        }

                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException e) {
                        }

                        Thread.yield();
                    } else {
                        // On a hidden pass after loading, sound is stopped once. idleFlag then
                        // stays set, and the loop polls every 500 ms until the canvas is shown
                        // again.
                        if (!GameCanvas.this.idleFlag && GameCanvas.this.state != 11 && GameCanvas.this.state != 20) {
                            GameCanvas.this.stopSound();
                        }

                        GameCanvas.this.idleFlag = true;

                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Runs on this thread after running turns false, which the shown code does only in
                // state 9 when quitting is confirmed.
                GameCanvas.this.quit();
            }
        };
        gameThread.start();
    }

    /**
     * Draws the screen for state and also advances several animations, so each call moves them one
     * step. Phase 1 slides the panels in, states 4 and 3 slide the menu, state 5 opens and closes
     * the text curtain, and state 6 runs the round result. The blocks for states 5 and 6 are
     * separate ifs, so a change from state 4 to 5 earlier in the call is drawn in the same frame.
     */
    public void paint(Graphics graphics) {
        if (state == 11) {
            // As an int this is 0xFF000000; setColor uses only the RGB part, so the fill is black.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(logoPicture, (128 - logoPicture.getWidth()) / 2, (160 - logoPicture.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else if (state == 20) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            // Loading bar: a 92x7 frame, a 90x5 dark track inside it, then a fill 10 pixels wide
            // per stage.
            graphics.setColor(10092441);
            graphics.fillRect(17, 89, 92, 7);
            graphics.setColor(0);
            graphics.fillRect(18, 90, 90, 5);
            graphics.setColor(43616);
            graphics.fillRect(18, 90, loadProgress * 10, 5);
            // The x centres sequence 33 on 64. The y moves up from 100 by half the sequence's
            // frame count times frameHeights[0].
            Assets.drawSprite(33, 0, 64 - (Assets.sequenceWidth(33, 0) >> 1), 100 - (Assets.sequences[33].length >> 1) * Assets.frameHeights[0], graphics, -1);
        }

        if (state == 1) {
            // Panels slide in. scrollOffset drops by stepSize after each frame's drawing; from 55
            // with a step of 16 it goes 39, 23, 7, then -9, which clamps to 0 and starts phase 6.
            if (phase == 1) {
                paintPicture(graphics, 0, 0);
                paintPieces(graphics);
                paintPlayerPanel(graphics);
                paintOpponentPanel(graphics);
                scrollOffset -= stepSize;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    phase = 6;
                }
            } else if (phase == 2) {
                paintPicture(graphics, 0, 0);
                paintPieces(graphics);
                paintPlayerPanel(graphics);
                paintOpponentPanel(graphics);
            } else if (phase == 6) {
                paintPicture(graphics, 0, 0);
                paintPieces(graphics);
                paintPlayerPanel(graphics);
                paintOpponentPanel(graphics);
                Assets.drawSprite(32, 0, 128 - Assets.sequenceWidth(32, 0) - 1, 150, graphics, 1);
                Assets.drawSprite(31, 0, 0, 150, graphics, 1);
            } else if (phase == 7) {
                paintPicture(graphics, 0, 0);
                paintPieces(graphics);
                Assets.drawSprite(10, 0, 128 - Assets.sequenceWidth(10, 0) - 2, 150, graphics, 1);
            } else if (phase == 9) {
                paintPicture(graphics, 0, 0);
                paintPieces(graphics);
            } else if (phase == 8) {
                paintPicture(graphics, 0, 0);
                Assets.drawSprite(headlineId, 0, 128 - Assets.sequenceWidth(headlineId, 0) - 4, 106, graphics, 0);
                Assets.drawSprite(27, 0, 128 - Assets.sequenceWidth(27, 0) - 4, 116, graphics, 0);
                Assets.drawText(roundScore + " BOUTS", 128 - Assets.textWidth(roundScore + " BOUTS", 0, 0) - 4, 126, 0, 0, graphics);
                Assets.drawText(playerScore + " PTS", 128 - Assets.textWidth(playerScore + " PTS", 0, 0) - 4, 136, 0, 0, graphics);
            }
        } else if (state == 0) {
            // While the game's menu is open over a match, the board stays visible behind the list.
            if (menuActive != 1) {
                paintBackground(graphics);
            } else {
                paintPicture(graphics, 0, 0);
                paintPieces(graphics);
            }

            graphics.setColor(100, 100, 100);
            graphics.drawImage(titleImage, menuX - 23 - 4, menuY - 20, Graphics.TOP | Graphics.LEFT);
            // The list being left is drawn until its animation ends, then the current list.
            if (previousScreen != null && previousScreen.animating) {
                previousScreen.paint(graphics);
            } else {
                currentScreen.paint(graphics);
            }
        } else if (state == 7) {
            paintScores(graphics);
        } else if (state == 8) {
            paintPicture(graphics, 0, 0);
            paintPieces(graphics);
        } else if (state == 9) {
            // Quit confirmation: title, prompt sprite 30 and both soft-key sprites.
            paintBackground(graphics);
            graphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, menuY - 20, Graphics.TOP | Graphics.LEFT);
            Assets.drawSprite(30, 0, 64 - Assets.sequenceWidth(30, 0) / 2, 95, graphics, 0);
            Assets.drawSprite(12, 0, 128 - Assets.sequenceWidth(12, 0) - 2, 150, graphics, 1);
            Assets.drawSprite(11, 0, 0, 150, graphics, 1);
        } else if (state == 10) {
            // Clear-scores confirmation: prompt sprite 9 followed by " ?".
            paintBackground(graphics);
            graphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, menuY - 20, Graphics.TOP | Graphics.LEFT);
            Assets.drawSprite(9, 0, 64 - Assets.sequenceWidth(9, 0) / 2, 95, graphics, 1);
            Assets.drawText(" ?", 64 + Assets.sequenceWidth(9, 0) / 2, 95, 1, 0, graphics);
            Assets.drawSprite(12, 0, 128 - Assets.sequenceWidth(12, 0) - 2, 150, graphics, 1);
            Assets.drawSprite(11, 0, 0, 150, graphics, 1);
        } else if (state == 4) {
            // The menu slides left 15 pixels per frame until it is past -120. Then menuX is
            // restored from savedMenuX and the next state is picked: play when phase is 1, the
            // text pages when subState is 1.
            if (menuX > -120) {
                this.paintBackground(graphics);
                graphics.setColor(100, 100, 100);
                graphics.drawImage(this.titleImage, menuX - 23, menuY - 20, Graphics.TOP | Graphics.LEFT);
                this.currentScreen.paint(graphics);
                menuX -= 15;
            } else {
                menuX = savedMenuX;
                savedMenuX = 128;
                animOffset = 1;
                if (phase == 1) {
                    state = 1;
                } else if (subState == 1) {
                    state = 5;
                }
            }
        } else if (state == 3) {
            // The menu slides back from 138 by 15 per frame. With savedMenuX 27 it goes 123, 108,
            // 93, 78, 63, 48, 33, 18, then snaps to 27 and shows the main list.
            if (menuX > savedMenuX) {
                menuX -= 15;
            } else {
                menuX = savedMenuX;
                state = 0;
                currentScreen = mainScreen;
            }

            this.paintBackground(graphics);
            graphics.setColor(100, 100, 100);
            graphics.drawImage(titleImage, menuX - 23, menuY - 20, Graphics.TOP | Graphics.LEFT);
            // reset runs once, on the frame the slide ends.
            if (state == 0) {
                currentScreen.reset();
            }
        }

        if (state == 5) {
            // The curtain opens 30 pixels per frame from 0: 30, 60, 90, then 120 passes 107, and
            // the text shows from the next frame.
            if (subState == 1) {
                this.paintBackground(graphics);
                graphics.setColor(100, 100, 100);
                paintCurtain(graphics, menuY + shakeOffset);
                animOffset += 30;
                if (animOffset > 107) {
                    subState = 3;
                }
            } else if (subState == 3) {
                paintCurtain(graphics, menuY + shakeOffset);
                // The translate is undone right after paintTextPage so that later drawing starts
                // from the origin again.
                graphics.translate(3, 64 - animOffset / 2 + slideOffset);
                paintTextPage(graphics);
                graphics.translate(-3, -(64 - animOffset / 2 - slideOffset));
            } else if (subState == 2) {
                this.paintBackground(graphics);
                graphics.setColor(100, 100, 100);
                paintCurtain(graphics, menuY + shakeOffset);
                animOffset -= 30;
                if (animOffset < 0) {
                    animOffset = 0;
                    savedMenuX = menuX;
                    menuX = 138;
                    if (phase == 4) {
                        phase = 6;
                    } else {
                        state = 3;
                    }
                }
            }
        }

        // Round result drawn over the board and panels. roundStep 1 opens the curtain, 2 shows the
        // hand and the result label, 4 shows a new best score, and 3 closes the curtain and
        // returns to play.
        if (state == 6) {
            paintPicture(graphics, 0, 0);
            paintPieces(graphics);
            paintPlayerPanel(graphics);
            paintOpponentPanel(graphics);
            int sw;
            // The curtain opens 10 pixels per frame, so it passes 84 after nine frames, at 90.
            // scrollOffset starts at 1 from startRound and grows by stepSize / 5, 3 for a step of
            // 16, capped at stepSize.
            if (roundStep == 1) {
                this.animOffset += 10;
                if (this.animOffset > 84) {
                    this.roundStep = 2;
                    scrollOffset = this.stepSize;
                }

                scrollOffset += this.stepSize / 5;
                if (scrollOffset > this.stepSize) {
                    scrollOffset = this.stepSize;
                }

                this.paintCurtain(graphics, 76);
            } else if (roundStep == 2) {
                sw = 15;
                int offX = 0;
                int offY = 0;
                int sizeX = 0;
                int sizeY = 0;
                int frameIndex = 0;
                // Frame index is animTick / 2 while animTick is 10 or less, so 7 gives frame 3.
                // Frame 5 then holds until animTick passes 20, and the count restarts at -2. Java
                // division truncates, so -1 / 2 is 0 and the restart still shows frame 0.
                animTick++;
                if (animTick > 10) {
                    frameIndex = 5;
                    if (animTick > 20) {
                        animTick = -2;
                    }
                } else {
                    frameIndex = animTick / 2;
                }

                this.paintCurtain(graphics, 76);
                // No hand is drawn on a tie. The hand frame is placed with activeOffsets, which
                // must belong to the set held in handImages.
                if (roundResult != 2) {
                    offX = 50;
                    offY = 27;
                    sizeX = 30;
                    sizeY = 100;
                    graphics.setClip(0, 0, 128, 160);
                    graphics.translate(64 - (currentSet == 1 ? offX : offY), 80 - sizeX);
                    graphics.drawImage(handImages[frameIndex], activeOffsets[frameIndex * 2], activeOffsets[frameIndex * 2 + 1], Graphics.TOP | Graphics.LEFT);
                    graphics.translate(-(64 - (currentSet == 1 ? offX : offY)), -(80 - sizeX));
                }

                // The result picks the label sprite: 16 for a loss, 15 for a win, 17 for a tie.
                switch (roundResult) {
                    case 0:
                        sw = 16;
                        if (currentSet == 1) {
                            offX = 21;
                            offY = 60;
                            sizeX = 96;
                            sizeY = 60;
                        } else {
                            offX = 96;
                            offY = 60;
                            sizeX = 21;
                            sizeY = 60;
                        }
                        break;
                    case 1:
                        sw = 15;
                        if (currentSet != 1) {
                            offX = 21;
                            offY = 60;
                            sizeX = 96;
                            sizeY = 60;
                        } else {
                            offX = 96;
                            offY = 60;
                            sizeX = 21;
                            sizeY = 60;
                        }
                        break;
                    case 2:
                        sw = 17;
                        offX = 21;
                        offY = 60;
                        sizeX = 96;
                        sizeY = 60;
                }

                int textOffsetY = 25;
                // The tie label is drawn at y 70, the others at 80 - 25 = 55, each centred on x
                // 64.
                if (sw != 17) {
                    graphics.translate(64 - Assets.sequenceWidth(sw, 0) / 2, 80 - textOffsetY);
                    Assets.drawSprite(sw, 0, 0, 0, graphics, 0);
                    graphics.translate(-(64 - Assets.sequenceWidth(sw, 0) / 2), -(80 - textOffsetY));
                } else {
                    graphics.translate(64 - Assets.sequenceWidth(sw, 0) / 2, 70);
                    Assets.drawSprite(sw, 0, 0, 0, graphics, 0);
                    graphics.translate(-(64 - Assets.sequenceWidth(sw, 0) / 2), -55);
                }
            } else if (roundStep == 4) {
                this.paintCurtain(graphics, 76);
                Assets.drawSprite(29, 0, 64 - Assets.sequenceWidth(29, 0) / 2, 80, graphics, 0);
                String text = this.playerScore + " PTS ";
                if (roundScore / 10 == 0) {
                    text = text + "00";
                } else if (roundScore / 10 > 0 && roundScore / 10 < 10) {
                    text = text + "0";
                }

                text = text + roundScore + " BOUTS";
                Assets.drawText(text, 64 - Assets.textWidth(text, 1, 0) / 2, 70, 0, 0, graphics);
            } else {
                // The curtain closes by stepSize per frame. From 90 with a step of 16 it goes 74,
                // 58, 42, 26, and at 34 or less play resumes. Reaching tierFour leads to the final
                // screen with track 3, a pending tier message in phase 7 is kept, and otherwise
                // play returns to phase 6.
                if (roundStep == 3) {
                    scrollOffset -= 5;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    this.paintCurtain(graphics, 76);
                    this.animOffset -= this.stepSize;
                    if (this.animOffset <= 34) {
                        this.state = 1;
                        if (this.playerScore >= tierFour) {
                            this.playSound(3);
                            this.phase = 8;
                        } else if (this.phase != 7) {
                            this.phase = 6;
                        }

                        // The opponent gets a new random move, and the round flags and panel
                        // offset return to their resting values for the next round.
                        this.aiChoice = Assets.nextRandom(2);
                        this.hasExtraHand = false;
                        this.choiceMade = false;
                        scrollOffset = 0;
                        animTick = 0;
                    }
                }

            }
        }
    }

    /**
     * Best-score screen, driven by scoreState. Step 0 opens the curtain 15 pixels per frame and
     * passes 107 on the eighth frame, at 120. Step 1 shows the board title and four tier lines,
     * and step 2 closes the curtain. Reaching 4 hands control back to the thread.
     */
    public void paintScores(Graphics graphics) {
        if (scoreState == 0) {
            paintBackground(graphics);
            paintPicture(graphics, 0, 0);
            paintPieces(graphics);
            Assets.drawSprite(22, 0, 128 - Assets.sequenceWidth(22, 0) - 2, 150, graphics, 1);
            Assets.drawSprite(31, 0, 0, 150, graphics, 1);

            graphics.setColor(100, 100, 100);
            paintCurtain(graphics, menuY + 10);
            animOffset += 15;
            if (animOffset > 107) {
                scoreState = 1;
            }
        } else if (scoreState == 1) {
            paintCurtain(graphics, menuY + 10);

            // Board ids 0 to 3 use title sprites 18 to 21, the same ids as the board buttons.
            switch (boardId) {
                case 0:
                    Assets.drawSprite(18, 0, 64 - Assets.sequenceWidth(18, 0) / 2, scoreLineY, graphics, 0);
                    break;
                case 1:
                    Assets.drawSprite(19, 0, 64 - Assets.sequenceWidth(19, 0) / 2, scoreLineY, graphics, 0);
                    break;
                case 2:
                    Assets.drawSprite(20, 0, 64 - Assets.sequenceWidth(20, 0) / 2, scoreLineY, graphics, 0);
                    break;
                case 3:
                    Assets.drawSprite(21, 0, 64 - Assets.sequenceWidth(21, 0) / 2, scoreLineY, graphics, 0);
            }

            // Tier i needs 5 * i + 5 points (5, 10, 15, 20), matching tierOne to tierFour. Unset
            // tiers print 000 BOUTS, and set ones pad the count to three digits, so 42 prints 042.
            for(int i = 0; i < 4; ++i) {
                String text;
                if (this.bestScores[this.boardId * 4 + i] < 9999) {
                    text = 5 * i + 5 + " PTS ";
                    if (this.bestScores[this.boardId * 4 + i] / 10 == 0) {
                        text = text + "00";
                    } else if (this.bestScores[this.boardId * 4 + i] / 10 > 0 && this.bestScores[this.boardId * 4 + i] / 10 < 10) {
                        text = text + "0";
                    }

                    text = text + this.bestScores[this.boardId * 4 + i] + " BOUTS";
                } else {
                    text = 5 * i + 5 + " PTS 000 BOUTS";
                }

                Assets.drawText(text, 64 - Assets.textWidth(text, 0, 0) / 2, i * scoreLineStep + scoreStartY, 0, 0, graphics);
            }
        } else if (scoreState == 2) {
            paintBackground(graphics);
            paintPicture(graphics, 0, 0);
            paintPieces(graphics);
            graphics.setColor(100, 100, 100);
            paintCurtain(graphics, menuY + 10);
            animOffset -= 15;
            if (animOffset < 0) {
                animOffset = 0;
                scoreState = 4;
            }
        }

    }

    /**
     * Draws a curtain animOffset pixels tall, centred on y. The top part grows to 33 pixels,
     * 10-pixel middle strips fill the space, and the bottom part ends at animOffset. Example at
     * 40: the top is clipped to 20 pixels, no strips are drawn because (40 - 66) / 10 is -2, and
     * the bottom fills 20 to 40. Only the translation is undone at the end; the last clip stays
     * set.
     */
    public void paintCurtain(Graphics graphics, int y) {
        int seg1 = 33;
        int seg2 = 10;

        graphics.translate(4, y - animOffset / 2);

        int height = animOffset < 2 * seg1 ? animOffset / 2 : seg1;
        graphics.setClip(0, 0, 121, height);
        graphics.drawImage(curtainImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        for(int i = 0; i <= (animOffset - 2 * seg1) / seg2; ++i) {
            graphics.setClip(0, seg1 + i * seg2, 121, seg2);
            graphics.drawImage(curtainImages[1], 0, seg1 + i * seg2, Graphics.TOP | Graphics.LEFT);
        }

        height = animOffset < 2 * seg1 ? animOffset / 2 : seg1;
        // Below 66 the bottom part is clipped to the lower half, which gives the curtain's opening
        // effect. At 90 the bottom part fills 57 to 90, over the strips at 33, 43 and 53.
        graphics.setClip(0, animOffset < 2 * seg1 ? animOffset / 2 : animOffset - 33, 121, height);
        graphics.drawImage(curtainImages[2], 0, animOffset - 33, Graphics.TOP | Graphics.LEFT);
        graphics.translate(-4, -(y - animOffset / 2));
    }

    /**
     * Draws the player's panel at the bottom, moved down by scrollOffset. It draws the panel
     * background, the player's hit effects, the move sprite and a four-digit score. Each
     * translation is undone in reverse order before returning.
     */
    public void paintPlayerPanel(Graphics graphics) {
        if (selectionShift > 0) {
            --selectionShift;
        } else if (selectionShift < 0) {
            ++selectionShift;
        }

        // Each move owns five frames of playerImages, at move * 5. Negative sums wrap by 15. After
        // moving forward from 2 to 0, the shift runs -4 up to 0, so the frames go 11, 12, 13, 14,
        // 0.
        int frameIndex = currentChoice * 5 + selectionShift;
        if (frameIndex < 0) {
            frameIndex += 15;
        }

        graphics.setClip(panelX, panelY + scrollOffset, 128, panelHeight);
        graphics.translate(panelX, panelY + scrollOffset);
        graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.translate(33, 7);

        // Timers 2 and 3 belong to this panel, and paintOpponentPanel runs 0 and 1. Each timer
        // counts down per frame, and the effect strip column is 3 minus the remaining time, capped
        // at 3.
        for(loopIndex = 2; loopIndex < 4; ++loopIndex) {
            if (hitEffectTimers[loopIndex] > 0) {
                --hitEffectTimers[loopIndex];
                if (loopIndex % 2 == 0) {
                    drawX = 7;
                } else {
                    drawX = 41;
                }

                graphics.translate(drawX, 4);
                graphics.setClip(0, 0, 14, 14);
                graphics.drawImage(effectImage, -14 * (3 - (hitEffectTimers[loopIndex] < 3 ? hitEffectTimers[loopIndex] : 3)), 0, Graphics.TOP | Graphics.LEFT);
                graphics.translate(-drawX, -4);
            }
        }

        graphics.setClip(0, 0, 60, 30);
        // The move sprite is hidden while the panels slide in or out. After a choice, the chosen
        // move's still image replaces the animation.
        if (phase != 1 && phase != 2) {
            if (!choiceMade) {
                graphics.drawImage(playerImages[frameIndex], playerOffsets[frameIndex * 2], playerOffsets[frameIndex * 2 + 1], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(choiceImages[currentChoice], choiceOffsets[currentChoice * 2], choiceOffsets[currentChoice * 2 + 1], Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.translate(-33, -7);
        graphics.translate(36, -34);
        int digit = 0;
        int remaining = this.playerScore;

        // Four-digit score counter; the leading digit is always zero.
        for(loopIndex = 0; loopIndex < 4; ++loopIndex) {
            switch (loopIndex) {
                case 1:
                    // Example: 17 draws 0, 0, 1, 7.
                    digit = remaining / 100;
                    remaining -= digit * 100;
                    break;
                case 2:
                    digit = remaining / 10;
                    remaining -= digit * 10;
                    break;
                case 3:
                    digit = remaining;
            }

            // Each 13x13 cell shows the digit strip shifted so that the digit's column lands in
            // cell loopIndex.
            graphics.setClip(loopIndex * 13, 0, 13, 13);
            graphics.drawImage(digitImages, -digit * 13 + loopIndex * 13, 0, Graphics.TOP | Graphics.LEFT);
        }

        graphics.translate(-36, 34);
        graphics.translate(-panelX, -panelY - scrollOffset);
    }

    /**
     * Counterpart of paintPlayerPanel for the opponent at the top, moved up by scrollOffset. It
     * uses hit timers 0 and 1 and draws no score.
     */
    public void paintOpponentPanel(Graphics graphics) {
        int spriteIdx = 0;
        if (slideTimer > 0) {
            --slideTimer;
        } else if (slideTimer < 0) {
            ++slideTimer;
        }

        // slideTimer moves toward 0, and negative values map into 1 to 4 by adding 5. After it is
        // set to -4 the frames go 2, 3, 4, 0; after 4 they go 3, 2, 1, 0.
        spriteIdx = slideTimer;
        if (slideTimer < 0) {
            spriteIdx = slideTimer + 5;
        }

        graphics.setClip(panelX, topPanelY - scrollOffset, 128, panelHeight);
        graphics.translate(panelX, topPanelY - scrollOffset);
        graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.translate(33, 7);

        int horizontalShift;
        for(loopIndex = 0; loopIndex < 2; ++loopIndex) {
            if (hitEffectTimers[loopIndex] > 0) {
                --hitEffectTimers[loopIndex];
                if (loopIndex % 2 == 0) {
                    horizontalShift = 7;
                } else {
                    horizontalShift = 41;
                }

                graphics.translate(horizontalShift, 4);
                graphics.setClip(0, 0, 14, 14);
                graphics.drawImage(effectImage, -14 * (3 - (hitEffectTimers[loopIndex] < 3 ? hitEffectTimers[loopIndex] : 3)), 0, Graphics.TOP | Graphics.LEFT);
                graphics.translate(-horizontalShift, -4);
            }
        }

        graphics.setClip(0, 0, 60, 30);
        // Before a choice it shows the idle frames, or the extra-hand image once hasExtraHand is
        // set. After a choice it shows aiChoice's still image.
        if (phase != 1 && phase != 2) {
            if (!choiceMade) {
                graphics.translate(2, -1);
                if (!hasExtraHand) {
                    graphics.drawImage(opponentImages[spriteIdx], opponentOffsets[spriteIdx * 2], opponentOffsets[spriteIdx * 2 + 1], Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(choiceImages[3], choiceOffsets[6], choiceOffsets[7], Graphics.TOP | Graphics.LEFT);
                }

                graphics.translate(-2, 1);
            } else {
                graphics.drawImage(choiceImages[aiChoice], choiceOffsets[aiChoice * 2], choiceOffsets[aiChoice * 2 + 1], Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.translate(-33, -7);
        graphics.translate(-panelX, -topPanelY + scrollOffset);
    }

    /**
     * Tiles backgroundImage down the screen: with a tile height of 16 that is 10 rows, plus a
     * partial extra row when 160 is not a multiple. The ornament, if loaded, is centred on (64,
     * 26).
     */
    public void paintBackground(Graphics graphics) {
        int row = 0;

        graphics.setClip(0, 0, 128, 160);
        while(row < 160 / tileHeight) {
            graphics.drawImage(backgroundImage, 0, row * tileHeight, Graphics.TOP | Graphics.LEFT);
            row++;
        }

        if (160 % tileHeight != 0) {
            row = 160 / tileHeight;
            graphics.drawImage(backgroundImage, 0, row * tileHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (ornamentImage != null) {
            graphics.drawImage(this.ornamentImage, 64, 26, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Fills the background, then draws the board's picture bottom-aligned. It also stores
     * pictureX/pictureY, which paintPieces uses, so it must run first in the same frame.
     */
    public void paintPicture(Graphics graphics, int x, int y) {
        int row = 0;

        // pictureY makes the picture sit flush with the bottom edge. x and y only shift the
        // drawing, not the stored pictureX and pictureY.
        pictureX = (128 - pictureImages[0].getWidth()) / 2;
        pictureY = 160 - pictureImages[0].getHeight();

        graphics.setClip(0, 0, 128, 160);
        // White fill first, so any area the tiles leave uncovered is white.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 160);

        while(row < 160 / tileHeight) {
            graphics.drawImage(backgroundImage, 0, row * tileHeight, Graphics.TOP | Graphics.LEFT);
            row++;
        }

        if (160 % tileHeight != 0) {
            row = 160 / tileHeight;
            graphics.drawImage(backgroundImage, 0, row * tileHeight, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(pictureImages[0], pictureX + x, pictureY + y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws pieces 1..piecesLeft at the current board's offsets. piecesLeft must stay between 0
     * and 4 to fit the offset tables and pieceImages.
     */
    public void paintPieces(Graphics graphics) {
        int piece = 1;
        while(piece <= piecesLeft) {
            // Piece n uses pieceImages[n - 1]. Its offsets are relative to the picture's top-left,
            // so pieces move with the picture.
            graphics.drawImage(pieceImages[piece - 1], pieceOffsetsX[boardId][piece - 1] + pictureX, pieceOffsetsY[boardId][piece - 1] + pictureY, Graphics.TOP | Graphics.LEFT);
            ++piece;
        }

    }

    /**
     * Takes one off piecesLeft for each tier already recorded on this board. Callers reset
     * piecesLeft to 4 first, otherwise the count goes down twice.
     */
    public void removeRecordedPieces() {
        int i = 0;

        while(i < 4) {
            if (bestScores[boardId * 4 + i] < 9999) {
                --piecesLeft;
            }

            ++i;
        }
    }

    /**
     * The key slot is read and written by keyPressed on the UI thread and by these methods on the
     * game thread, so all of them lock the canvas.
     */
    public synchronized boolean isKeyPending() {
        return keyPendingFlag;
    }

    public synchronized void clearKey() {
        keyPendingFlag = false;
        pendingKey = 0;
    }

    public synchronized void keyPressed(int key) {
        if (!keyPendingFlag) {
            keyPendingFlag = true;
            pendingKey = key;
        }

    }

    /**
     * Leaves the slot full; handleKey calls clearKey when it has finished.
     */
    public synchronized int takeKey() {
        return pendingKey;
    }

    /**
     * Dispatches the buffered key by state, and in play by phase. During the logo it skips ahead.
     * During loading, the result curtain's moves and the panel slide-in, it drops the key. Every
     * path reaches clearKey, so the next keyPressed is accepted.
     */
    public void handleKey(int key) {
        int action = -888;

        if (state == 11) {
            introTicks = 30;
            clearKey();
        } else if (state == 20) {
            clearKey();
        } else if (state == 6 && (roundStep == 1 || roundStep == 3)) {
            clearKey();
        } else if (state == 1 && phase == 1) {
            clearKey();
        } else {
            if (state != 1 && state != 6) {
                if (idleFlag) {
                    playSound(1);
                    idleFlag = false;
                }
            }

            // Outside play, -6 counts as fire. In play it has its own uses: it toggles the
            // picture-only view and writes the top-tier best score.
            if (key == -6 && state != 1) {
                action = 8;
            } else {
                action = keyToAction(key);
            }

            if (state == 1) {
                // Fire, KEY_NUM5 or -6 leaves the picture-only view and resets the press counter.
                if ((key == -6 || key == KEY_NUM5 || key == -5) && phase == 9) {
                    phase = 6;
                    pressCount = 0;
                } else if (key == -6 && phase == 6) {
                    // At the top tier, -6 also stores roundScore as this board's last-tier best
                    // when it is lower.
                    if (playerScore == tierFour && roundScore < bestScores[boardId * 4 + 3]) {
                        bestScores[boardId * 4 + 3] = roundScore;
                    }

                    if (pressCount == 0) {
                        phase = 9;
                        ++pressCount;
                    } else {
                        phase = 6;
                        pressCount = 0;
                    }
                } else if (phase == 6) {
                    // Left and right change the player's move, and fire plays the round.
                    switch (action) {
                        case 2:
                            moveSelectionBack(true);
                            break;
                        case 5:
                            moveSelectionForward(true);
                            break;
                        case 8:
                            System.out.println("fire");
                            // Example on board 0 after a loss (minMove 6, maxMove 8): targetMove 5
                            // gives the move the player beats, 7 a tie, 9 the move that beats the
                            // player. Before the first loss both limits are 0, so any targetMove
                            // above 0 is a loss.
                            targetMove = Assets.nextRandom(11);
                            ++comboCount;
                            if (comboCount > 2 && comboCount < 4) {
                                targetMove = maxMove + 1;
                            }

                            if (comboCount >= 4) {
                                targetMove = maxMove + Assets.nextRandom(2);
                                comboCount = 0;
                            }

                            if (targetMove <= minMove) {
                                switch (currentChoice) {
                                    case 0:
                                        aiChoice = 1;
                                        break;
                                    case 1:
                                        aiChoice = 2;
                                        break;
                                    case 2:
                                        aiChoice = 0;
                                }
                            } else if (targetMove > minMove && targetMove <= maxMove) {
                                aiChoice = currentChoice;
                            } else {
                                switch (currentChoice) {
                                    case 0:
                                        aiChoice = 2;
                                        break;
                                    case 1:
                                        aiChoice = 0;
                                        break;
                                    case 2:
                                        aiChoice = 1;
                                }
                            }

                            startRound();
                    }

                    // Key -7 leaves play. Below the top tier it opens the game's menu (continue,
                    // options, leave). At the top tier it goes back through the main menu,
                    // selecting the entry that matches backTarget.
                    if (key == KEY_NUM1 && phase == 7) {
                        phase = 7;
                    } else if (key == -7 && phase != 9) {
                        System.out.println("proba21");
                        if (playerScore < tierFour) {
                            System.out.println("spelnil pierwszy warunek");
                            backTarget = 1;
                            currentScreen = gameMenuScreen;
                            currentScreen.select(0);
                            currentScreen.reset();
                            state = 0;
                            phase = -1;
                            menuActive = 1;
                        } else {
                            System.out.println("spelnil drugi warunek");
                            backButton.blinkCounter = 0;
                            previousScreen = currentScreen;
                            previousScreen.open();
                            currentScreen.getSelected().blinkCounter = 0;
                            currentScreen = mainScreen;
                            if (backTarget == 1) {
                                menuActive = 0;
                                currentScreen.select(0);
                            }

                            if (backTarget == 2) {
                                currentScreen.select(1);
                            }

                            if (backTarget == 3) {
                                currentScreen.select(4);
                            }

                            if (backTarget == 4) {
                                currentScreen = gameMenuScreen;
                                currentScreen.select(1);
                            }

                            gameMenuScreen.prevSelected = 4;
                            backButton.startBlink();
                            currentScreen.reset();
                        }
                    }
                } else if (phase == 7) {
                    // The tier message closes with KEY_NUM5, -7 or -5.
                    if (key == KEY_NUM5 || key == -7 || key == -5) {
                        phase = 6;
                    }
                } else if (phase == 8) {
                    // These keys play track 1 and start phase 2. In state 1 the thread then slides
                    // the panels out and returns to the board list.
                    if (key == KEY_NUM5 || key == -5 || key == -6 || key == -7) {
                        playSound(1);
                        phase = 2;
                    }
                }
            } else if (state == 6) {
                // Fire advances the result. From roundStep 2 it goes to 4 if a best score was set,
                // otherwise to 3; from 4 it goes to 3.
                if (action == 8) {
                    if (roundStep == 4) {
                        roundStep = 3;
                        newHighScore = false;
                    } else if (roundStep == 2) {
                        if (this.newHighScore) {
                            roundStep = 4;
                        } else {
                            roundStep = 3;
                            this.newHighScore = false;
                        }
                    }
                }
            } else if (state == 7 && (key == -7 || key == -5)) {
                if (scoreState == 1) {
                    scoreState = 2;
                }
            } else if (state == 10) {
                // -6 resets all 16 best scores to 9999 and saves them with the toggles. -7
                // cancels. Both return to the menu.
                if (key == -6) {
                    for(int i = 0; i < 16; ++i) {
                        bestScores[i] = 9999;
                    }

                    saveScores();
                    state = 0;
                } else if (key == -7) {
                    state = 0;
                }
            } else if (state == 7 && (key == -6 || key == KEY_NUM5)) {
                // -6 or KEY_NUM5 shows the board alone in state 8. A press there returns to state
                // 7.
                if (pressCount == 0) {
                    state = 8;
                    ++pressCount;
                    scoreState = 0;
                    animOffset = 0;
                }
            } else if (state == 8) {
                if (key == -6 || key == KEY_NUM5 || key == -5) {
                    state = 7;
                    pressCount = 0;
                }
            } else if (state == 9) {
                // Confirming stops the game loop, which then calls quit. -7 returns to the menu.
                if (key == -6 || key == KEY_NUM5 || key == -5) {
                    this.running = false;
                    pressCount = 0;
                } else if (key == -7) {
                    System.out.println("fire333333");
                    state = 0;
                }
            } else if (state == 0) {
                if (key == -7) {
                    // On the game's menu, -7 acts like continue: it restores the board and resumes
                    // play without resetting the score.
                    if (currentScreen == gameMenuScreen) {
                        this.stopSound();
                        this.hasExtraHand = false;
                        this.choiceMade = false;
                        this.hitEffectTimers = new int[4];
                        this.state = 1;
                        this.phase = 6;
                        this.clearKey();
                        this.loadBoardImages();
                    } else if (currentScreen != mainScreen) {
                        backButton.blinkCounter = 0;
                        this.previousScreen = this.currentScreen;
                        this.previousScreen.open();
                        this.currentScreen.getSelected().blinkCounter = 0;
                        this.currentScreen = this.mainScreen;
                        if (backTarget == 1) {
                            menuActive = 0;
                            this.currentScreen.select(0);
                        }

                        if (backTarget == 2) {
                            this.currentScreen.select(1);
                        }

                        if (backTarget == 3) {
                            this.currentScreen.select(4);
                        }

                        if (backTarget == 4) {
                            this.currentScreen = this.gameMenuScreen;
                            this.currentScreen.select(1);
                        }

                        this.gameMenuScreen.prevSelected = 4;
                        backButton.startBlink();
                        this.currentScreen.reset();
                    }
                } else {
                    // Other keys move within the list, and fire also activates the selected entry.
                    this.currentScreen.navigate(action);
                    if (action == 8) {
                        this.activateItem(action);
                    }
                }
            } else if (state == 5) {
                if (subState == 3) {
                    // Fire keys close the pages. Down and right turn a page and close after the
                    // last. Up and left go back, stopping at page 0.
                    switch (key) {
                        case -7:
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            scrollPage = 0;
                            subState = 2;
                            break;
                        case -4:
                        case -2:
                        case KEY_NUM6:
                        case KEY_NUM8:
                            ++scrollPage;
                            int extraPage;
                            // The page count is lines / 10 rounded up. With 23 lines that is 3
                            // pages, 0 to 2, so paging forward from page 2 closes the text.
                            if (Assets.sequences[textSequence].length % 10 > 0) {
                                extraPage = 1;
                            } else {
                                extraPage = 0;
                            }

                            if (scrollPage >= Assets.sequences[textSequence].length / 10 + extraPage) {
                                scrollPage = 0;
                                subState = 2;
                            }
                            break;
                        case -3:
                        case -1:
                        case KEY_NUM2:
                        case KEY_NUM4:
                            // Clamped so that page 0 stays at 0 after the decrement.
                            if (scrollPage < 1) {
                                scrollPage = 1;
                            }

                            --scrollPage;
                    }
                }
            }

            clearKey();
        }
    }

    /**
     * Scores one round from currentChoice and aiChoice and returns 1 for a player win, 0 for a
     * loss, 2 for a tie. It also prepares the hand set for the animation, counts the bout and
     * updates score and pieces. It records best scores at each tier and sets phase 7 when a tier
     * message is due.
     */
    public int playRound() {
        int result = 2;
        switch (currentChoice) {
            case 0:
                if (aiChoice == 2) {
                    result = 0;
                    // Each winning pair has its own hand set. loadSet points at preloaded frames,
                    // while loadSetResources reads them again from a resource.
                    loadSet(1);
                }

                if (aiChoice == 1) {
                    result = 1;
                    loadSet(2);
                }
                break;
            case 1:
                if (aiChoice == 2) {
                    result = 1;
                    loadSetResources(3);
                }

                if (aiChoice == 0) {
                    result = 0;
                    loadSet(2);
                }
                break;
            case 2:
                if (aiChoice == 0) {
                    result = 1;
                    loadSet(1);
                }

                if (aiChoice == 1) {
                    result = 0;
                    loadSet(3);
                }
        }

        if (result == 2) {
            lostFlag = false;
            tieFlag = true;
        } else {
            tieFlag = false;
        }

        // Bouts stop counting once the top tier is reached.
        if (playerScore < tierFour) {
            ++roundScore;
        }

        // A loss costs a point, never going below 0. It then recomputes how many pieces remain
        // and switches the AI odds to this board's values.
        if (result == 0) {
            ++lossCount;
            --playerScore;
            lostFlag = true;
            if (playerScore < 0) {
                playerScore = 0;
            }

            updatePieces();
            setRoundParams();
        }

        if (result == 1) {
            ++playerScore;
            lostFlag = false;
            // Every pointsPerPiece points (5, 10, 15, ...) one piece is removed, never going below
            // 0.
            if (playerScore % pointsPerPiece == 0 && playerScore != 0) {
                --piecesLeft;
                if (piecesLeft < 0) {
                    piecesLeft = 0;
                }
            }
        }

        if (result == 2) {
            // A tie shows hand set 1, read again from its resource.
            loadSetResources(1);
        }

        // Reaching a tier without a loss stores roundScore as that tier's best when it is lower,
        // and flags it. For example, first reaching 10 on board 1 after 14 bouts stores 14 in
        // bestScores[5]. The first three tiers also show the tier message unless the round was a
        // tie.
        if (playerScore == tierOne && !lostFlag) {
            if (roundScore < this.bestScores[boardId * 4 + 0]) {
                this.bestScores[boardId * 4 + 0] = roundScore;
                newHighScore = true;
            }

            if (!tieFlag) {
                phase = 7;
            }
        } else if (playerScore == tierTwo && !lostFlag) {
            if (roundScore < this.bestScores[boardId * 4 + 1]) {
                this.bestScores[boardId * 4 + 1] = roundScore;
                newHighScore = true;
            }

            if (!tieFlag) {
                phase = 7;
            }
        } else if (playerScore == tierThree && !lostFlag) {
            if (roundScore < this.bestScores[boardId * 4 + 2]) {
                this.bestScores[boardId * 4 + 2] = roundScore;
                newHighScore = true;
            }

            if (!tieFlag) {
                phase = 7;
            }
        } else if (playerScore == tierFour && !lostFlag) {
            if (roundScore < this.bestScores[boardId * 4 + 3]) {
                this.bestScores[boardId * 4 + 3] = roundScore;
                newHighScore = true;
            }
        }

        // A loss that lands one point below a tier, such as 10 down to 9, also shows the tier
        // message.
        if (lostFlag && playerScore == tierOne - 1) {
            if (!tieFlag) {
                phase = 7;
            }
        } else if (lostFlag && playerScore == tierTwo - 1) {
            if (!tieFlag) {
                phase = 7;
            }
        } else if (lostFlag && playerScore == tierThree - 1) {
            if (!tieFlag) {
                phase = 7;
            }
        } else if (lostFlag && playerScore == tierFour - 1) {
            if (!tieFlag) {
                phase = 7;
            }
        }

        return result;
    }

    /**
     * Points handImages and activeOffsets at preloaded set 1, 2 or 3. Any other value leaves
     * handImages empty and activeOffsets unchanged, although currentSet still takes the value.
     */
    public void loadSet(int set) {
        loopIndex = 0;

        while(loopIndex < 6) {
            handImages[loopIndex] = null;
            ++loopIndex;
        }

        currentSet = set;
        switch (set) {
            case 1:
                activeOffsets = handSetOneOffsets;
                break;
            case 2:
                activeOffsets = handSetTwoOffsets;
                break;
            case 3:
                activeOffsets = handSetThreeOffsets;
        }

        for(int i = 0; i < 6; ++i) {
            switch (set) {
                case 1:
                    handImages[i] = handSetOneImages[i];
                    break;
                case 2:
                    handImages[i] = handSetTwoImages[i];
                    break;
                case 3:
                    handImages[i] = handSetThreeImages[i];
            }
        }

    }

    /**
     * Like loadSet, but reads the six frames from resource "a" + set, with garbage collection
     * before and after. Frames that fail to load stay null.
     */
    public void loadSetResources(int set) {
        loopIndex = 0;

        while(loopIndex < 6) {
            handImages[loopIndex] = null;
            ++loopIndex;
        }

        System.gc();
        currentSet = set;
        switch (set) {
            case 1:
                activeOffsets = handSetOneOffsets;
                break;
            case 2:
                activeOffsets = handSetTwoOffsets;
                break;
            case 3:
                activeOffsets = handSetThreeOffsets;
        }

        if (set > 0 && set < 4) {
            try {
                loadImages("a" + set, handImages, 6);
            } catch (Exception e) {
            }
        }

        System.gc();
    }

    /**
     * Loads the current board's picture and piece images. Failures are ignored and leave those
     * arrays empty. The panel geometry is then recomputed from panelImage, which must already be
     * loaded.
     */
    public void loadBoardImages() {
        pictureImages = null;
        System.gc();

        try {
            pictureImages = new Image[1];
            pictureImages[0] = Image.createImage("/pani" + this.boardId + ".png");
            pieceImages = null;
            pieceImages = new Image[4];
            loadImages(this.boardId + "p", pieceImages, 4);
        } catch (Exception e) {
        }

        panelX = (128 - panelImage.getWidth()) / 2;
        topPanelY = 0;
        panelY = 160 - panelImage.getHeight();
        panelHeight = panelImage.getHeight();
        System.gc();
    }

    /**
     * Idle opponent animation. One random value slides the sprite back, another slides it forward,
     * and the rest do nothing; the opponent's move itself is unchanged. One value out of 40
     * switches to the extra-hand image with hit effects on the opponent panel, which also ends
     * these idle moves.
     */
    public void randomOpponentMove() {
        switch (Assets.nextRandom(6)) {
            case 0:
                moveSelectionBack(false);
                break;
            case 1:
                moveSelectionForward(false);
        }

        if (Assets.nextRandom(40) == 1) {
            hasExtraHand = true;
            hitEffectTimers[0] = 4 + Assets.nextRandom(2);
            hitEffectTimers[1] = 4 + Assets.nextRandom(2);
        }

    }

    /**
     * Locks in the player's move and opens the result screen. Hit timers start for the player
     * panel, and also for the opponent panel unless the extra-hand effect is already running.
     * hasExtraHand is set before playRound. The result then plays track 4 for a loss, 5 for a win
     * or 6 for a tie.
     */
    public void startRound() {
        choiceMade = true;
        state = 6;
        roundStep = 1;
        scrollOffset = 1;
        animOffset = 0;
        loopIndex = hasExtraHand ? 2 : 0;

        while(loopIndex < 4) {
            hitEffectTimers[loopIndex] = 4 + Assets.nextRandom(2);
            ++loopIndex;
        }

        hasExtraHand = true;
        roundResult = playRound();
        playSound(roundResult + 4);
    }

    /**
     * A player move steps 0 to 1 to 2 to 0 with click track 2, starts the panel's frame shift and
     * resets comboCount. For the opponent only the idle animation moves.
     */
    public void moveSelectionForward(boolean byPlayer) {
        if (byPlayer) {
            ++currentChoice;
            playSound(2);
            selectionShift = -5;
            this.comboCount = 0;
            if (currentChoice == 3) {
                currentChoice = 0;
            }
        } else {
            slideTimer = -4;
        }

    }

    /**
     * Mirror of moveSelectionForward, stepping 0 to 2 to 1 to 0 with the shift starting at 5; the
     * opponent's slideTimer starts at 4.
     */
    public void moveSelectionBack(boolean byPlayer) {
        if (byPlayer) {
            playSound(2);
            --currentChoice;
            selectionShift = 5;
            this.comboCount = 0;
            if (currentChoice == -1) {
                currentChoice = 2;
            }
        } else {
            slideTimer = 4;
        }

    }

    /**
     * Record layout: 16 ints of best scores, then soundItem.frame, then playerOneItem.frame.
     * loadScores reads the same order, so both must change together.
     */
    public void saveScores() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            for(int i = 0; i < 16; ++i) {
                dataOutputStream.writeInt(this.bestScores[i]);
            }

            dataOutputStream.writeInt(soundItem.frame);
            dataOutputStream.writeInt(playerOneItem.frame);
            // Write errors are ignored, and whatever bytes were written before the error are still
            // saved.
            dataOutputStream.close();
        } catch (Exception e) {
        }

        Assets.saveRecord(byteArrayOutputStream.toByteArray(), "PKNScores");
    }

    /**
     * Reads back the layout that saveScores writes. If reading fails part way, the values not yet
     * read keep what they had, which on a first start are 9999 and frame 1.
     */
    public void loadScores() {
        byte[] recordBytes = Assets.loadRecord("PKNScores");
        DataInputStream dataInputStream = null;

        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(recordBytes));

            for(int i = 0; i < 16; ++i) {
                this.bestScores[i] = dataInputStream.readInt();
            }

            soundItem.frame = dataInputStream.readInt();
            playerOneItem.frame = dataInputStream.readInt();
            dataInputStream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Acts on the selected entry once the current list has finished animating. Entries are
     * compared by identity. Opening a sub-list records backTarget so that back can reselect the
     * entry it came from.
     */
    public void activateItem(int i) {
        if (!this.currentScreen.animating) {
            MenuItem s = this.currentScreen.getSelected();
            s.startPulse();
            if (s.active) {
                if (s == startButton) {
                    backTarget = 1;
                    previousScreen = currentScreen;
                    previousScreen.open();
                    currentScreen = boardScreen;
                    currentScreen.select(0);
                    currentScreen.reset();
                } else if (s != optionsButton && s != gameOptionsButton) {
                    // About and rules open text sequences 14 and 13. State 4 slides the menu away,
                    // then subState 1 opens the curtain.
                    if (s == aboutButton) {
                        savedMenuX = menuX;
                        animOffset = 0;
                        textSequence = 14;
                        state = 4;
                        currentScreen.open();
                        subState = 1;
                    } else if (s == rulesButton) {
                        savedMenuX = menuX;
                        animOffset = 0;
                        textSequence = 13;
                        currentScreen.open();
                        state = 4;
                        subState = 1;
                    } else if (s == scoresButton) {
                        backTarget = 3;
                        previousScreen = currentScreen;
                        previousScreen.open();
                        currentScreen = scoresScreen;
                        currentScreen.select(0);
                        currentScreen.reset();
                    } else if (s == quitButton) {
                        state = 9;
                    } else if (s == backButton) {
                        backButton.blinkCounter = 0;
                        previousScreen = currentScreen;
                        previousScreen.open();
                        currentScreen.getSelected().blinkCounter = 0;
                        currentScreen = mainScreen;
                        if (backTarget == 1) {
                            currentScreen.select(0);
                        }

                        if (backTarget == 2) {
                            currentScreen.select(1);
                        }

                        if (backTarget == 3) {
                            currentScreen.select(4);
                        }

                        if (backTarget == 4) {
                            currentScreen = gameMenuScreen;
                            currentScreen.select(1);
                        }

                        gameMenuScreen.prevSelected = 4;
                        backButton.startBlink();
                        currentScreen.reset();
                    } else if (s == clearScoresButton) {
                        state = 10;
                    } else if (s != boardFourButton && s != boardTwoButton && s != boardThreeButton && s != boardOneButton) {
                        if (s != scoresBoardOneButton && s != scoresBoardTwoButton && s != scoresBoardThreeButton && s != scoresBoardFourButton) {
                            if (s == continueButton) {
                                this.stopSound();
                                this.hasExtraHand = false;
                                this.choiceMade = false;
                                this.hitEffectTimers = new int[4];
                                this.state = 1;
                                this.phase = 6;
                                this.clearKey();
                                this.loadBoardImages();
                            } else if (s == leaveMatchButton) {
                                // Leaving a match clears score and bouts and saves the record. It
                                // then makes the board list current with this board selected.
                                this.hasExtraHand = false;
                                this.choiceMade = false;
                                this.playSound(1);
                                this.backTarget = 1;
                                this.menuActive = 0;
                                roundScore = 0;
                                this.playerScore = 0;
                                this.saveScores();
                                scrollOffset = 1;
                                this.phase = 2;
                                this.currentScreen = this.boardScreen;
                                this.currentScreen.selected = this.boardId;
                                leaveMatchButton.blinkCounter = 0;
                                leaveMatchButton.startBlink();
                            }
                        } else {
                            // Best-score board buttons pick a board, reset piecesLeft before
                            // removeRecordedPieces, and open the best-score screen.
                            this.piecesLeft = 4;
                            if (s == scoresBoardOneButton) {
                                this.boardId = 0;
                            } else if (s == scoresBoardTwoButton) {
                                this.boardId = 1;
                            } else if (s == scoresBoardThreeButton) {
                                this.boardId = 2;
                            } else if (s == scoresBoardFourButton) {
                                this.boardId = 3;
                            }

                            this.state = 7;
                            // loadBoardImages reloads the picture and pieces for the chosen board
                            // before the best-score screen first paints.
                            this.loadBoardImages();
                            this.removeRecordedPieces();
                        }
                    } else {
                        // Board buttons start a fresh game on the chosen board. Score, bouts and
                        // combo are cleared, and the panels start off-screen (scrollOffset =
                        // panelHeight) to slide in during phase 1.
                        this.piecesLeft = 4;
                        if (s == boardFourButton) {
                            this.boardId = 3;
                        } else if (s == boardTwoButton) {
                            this.boardId = 1;
                        } else if (s == boardOneButton) {
                            this.boardId = 0;
                        } else if (s == boardThreeButton) {
                            this.boardId = 2;
                        }

                        this.choiceMade = false;
                        this.hitEffectTimers = new int[4];
                        this.playerScore = 0;
                        roundScore = 0;
                        this.comboCount = 0;
                        this.clearKey();
                        // loadBoardImages also resizes the panels, so scrollOffset is taken from
                        // panelHeight only after it has run.
                        this.loadBoardImages();
                        this.randomizeHeadline();
                        this.state = 1;
                        this.phase = 1;
                        scrollOffset = this.panelHeight;
                        // The opponent starts with a random move.
                        this.aiChoice = Assets.nextRandom(2);
                        this.stopSound();
                    }
                } else {
                    // Both options entries open the same options list. backTarget records which
                    // one to return to.
                    if (s == optionsButton) {
                        this.backTarget = 2;
                    }

                    if (s == gameOptionsButton) {
                        this.backTarget = 4;
                    }

                    this.previousScreen = this.currentScreen;
                    this.previousScreen.open();
                    this.currentScreen = this.optionsScreen;
                    this.currentScreen.select(0);
                    this.currentScreen.reset();
                }

            }
        }
    }

    /**
     * Draws page scrollPage of the text sequence textSequence, ten centred lines per page. Lines
     * past the end of the sequence are skipped.
     */
    public void paintTextPage(Graphics graphics) {
        loopIndex = 0;

        while(loopIndex < 10) {
            if (loopIndex + scrollPage * 10 < Assets.sequences[textSequence].length) {
                int x = 64 - Assets.sequenceWidth(textSequence, loopIndex + scrollPage * 10) / 2;
                // Line n is drawn at menuY - animOffset / 2 + 5 + (n + 1) * frameHeights[0], so
                // the text follows the curtain's top as it moves.
                Assets.drawSprite(textSequence, loopIndex + scrollPage * 10, x - 3, menuY - animOffset / 2 + 5 + Assets.frameHeights[0] * (loopIndex + 1), graphics, 0);
            }

            ++loopIndex;
        }

    }

    /**
     * Drops image references so they can be collected before exit; the arrays themselves stay
     * allocated. Needs the arrays created in setupState stage 1.
     */
    public void releaseImages() {
        backgroundImage = null;
        titleImage = null;
        effectImage = null;

        for(loopIndex = 0; loopIndex < 1; ++loopIndex) {
            markerImages[loopIndex] = null;
        }

        for(loopIndex = 0; loopIndex < 15; ++loopIndex) {
            playerImages[loopIndex] = null;
        }

        for(loopIndex = 0; loopIndex < 5; ++loopIndex) {
            opponentImages[loopIndex] = null;
        }

        for(loopIndex = 0; loopIndex < 4; ++loopIndex) {
            choiceImages[loopIndex] = null;
        }

        for(loopIndex = 0; loopIndex < 3; ++loopIndex) {
            curtainImages[loopIndex] = null;
        }

        for(loopIndex = 0; loopIndex < 6; ++loopIndex) {
            handImages[loopIndex] = null;
        }

        System.gc();
    }

    /**
     * Shutdown order: stop sound, save scores and toggles, stop the loop, free images, then end
     * the MIDlet.
     */
    public void quit() {
        this.stopSound();
        this.saveScores();
        this.running = false;
        this.releaseImages();
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * Sets the piece count from the score after a loss: below 5 gives 4, below 10 gives 3, below
     * 15 gives 2, below 20 gives 1. At 20 or more it is left unchanged.
     */
    public void updatePieces() {
        if (playerScore < tierOne) {
            piecesLeft = 4;
        } else if (playerScore < tierTwo) {
            piecesLeft = 3;
        } else if (playerScore < tierThree) {
            piecesLeft = 2;
        } else if (playerScore < tierFour) {
            piecesLeft = 1;
        }
    }

    /**
     * Each value from Assets.nextRandom(3) maps to a headline sprite starting at 23. Any other
     * value keeps the previous headline.
     */
    public void randomizeHeadline() {
        switch (Assets.nextRandom(3)) {
            case 0:
                headlineId = 23;
                break;
            case 1:
                headlineId = 24;
                break;
            case 2:
                headlineId = 25;
                break;
            case 3:
                headlineId = 26;
                break;
        }

    }

    /**
     * Sets the opponent's odds window for the current board; handleKey uses it on fire. It is
     * called only after a loss, so a new board keeps the previous values until its first loss.
     */
    public void setRoundParams() {
        switch (boardId) {
            case 0:
                minMove = 6;
                maxMove = 8;
                break;
            case 1:
                minMove = 5;
                maxMove = 8;
                break;
            case 2:
                minMove = 5;
                maxMove = 7;
                break;
            case 3:
                minMove = 4;
                maxMove = 7;
        }

    }

    /**
     * Reads a resource of length-prefixed images. Each entry is an int byte count followed by that
     * many bytes of encoded image, decoded into imageArray[index]. A count of 0 or less leaves
     * that slot empty but still advances the index. Reading stops at end of stream or on any
     * error, and the count of entries handled is returned. The array must hold every entry,
     * because the loop runs until the stream ends.
     */
    public int loadImages(String prefix, Image[] imageArray, int maxCount) {
        InputStream inStream = this.getClass().getResourceAsStream("/" + prefix);
        DataInputStream dataIn = new DataInputStream(inStream);
        int bufferSize = 0;
        int index = 0;
        boolean done = false;

        try {
            while(!done) {
                bufferSize = dataIn.readInt();
                if (bufferSize > 0) {
                    byte[] buffer = new byte[bufferSize];

                    for(int i = 0; i < bufferSize; ++i) {
                        buffer[i] = dataIn.readByte();
                    }

                    imageArray[index] = Image.createImage(buffer, 0, buffer.length);

                    while(imageArray[index] == null) {
                    }
                }

                ++index;
            }
        } catch (EOFException e) {
            try {
                dataIn.close();
            } catch (Exception closeError) {
            }
        } catch (Exception e) {
            try {
                dataIn.close();
            } catch (Exception closeError) {
            }
        }

        return index;
    }

    /**
     * Loads every shared image: title and background ("t"), curtain ("m"), panel parts ("e"),
     * opponent, selection and choice frames, and the three hand sets. Each group catches its own
     * errors, so a bad resource only leaves its slots null. panelImage must be loaded by the end,
     * because the panel geometry is taken from it.
     */
    public void loadAllImages() {
        try {
            // tempImages is reused for "t" and "e", so the three images from "t" are taken out
            // before "e" overwrites the slots.
            tempImages = new Image[3];
            this.loadImages("t", tempImages, 3);
            titleImage = tempImages[1];
            backgroundImage = tempImages[0];
            ornamentImage = tempImages[2];

            for(loopIndex = 0; loopIndex < 3; ++loopIndex) {
                tempImages[loopIndex] = null;
            }

            loadImages("m", curtainImages, 10);

            try {
                markerImages = new Image[1];
                this.loadImages("l", markerImages, 1);
            } catch (Exception e) {
                System.out.println("problem0");
            }
        } catch (Exception e) {
            System.out.println("problem1");
        }

        try {
            // From "e" the order is effect strip, panel background, then digit strip.
            this.loadImages("e", tempImages, 3);
            effectImage = tempImages[0];
            panelImage = tempImages[1];
            digitImages = tempImages[2];
            this.loadImages("z", opponentImages, 5);

            try {
                this.loadImages("r", playerImages, 15);
            } catch (Exception e) {
                System.out.println("Error: Failed to load images of r!");
            }

            this.loadImages("o", choiceImages, 4);
        } catch (Exception e) {
            System.out.println("problem2");
        }

        handSetOneImages = new Image[6];
        handSetTwoImages = new Image[6];
        handSetThreeImages = new Image[6];

        try {
            loadImages("a1", handSetOneImages, 6);
            loadImages("a2", handSetTwoImages, 6);
            loadImages("a3", handSetThreeImages, 6);
        } catch (Exception e) {
            System.out.println("problem3");
        }

        panelX = (128 - panelImage.getWidth()) / 2;
        topPanelY = 0;
        panelY = 160 - panelImage.getHeight();
        panelHeight = panelImage.getHeight();
    }

    public void loadLogo() {
        try {
            // A missing logo leaves logoPicture null.
            logoPicture = Image.createImage("/logo.png");
        } catch (IOException e) {
        }

    }

    public void clearLogo() {
        logoPicture = null;
    }

    public void loadSound() {
        Assets.loadMusic(this.midlet);
    }

    public void playSound(int id) {
        // Tracks play only while soundItem is on frame 1. That frame is saved with the scores.
        if (soundItem.getFrame() == 1) {
            Assets.playTrack(this.midlet, id);
        }

    }

    public void stopSound() {
        soundEnabled = false;
        Assets.stopMusic();
    }

}
