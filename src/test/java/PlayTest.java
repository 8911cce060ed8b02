/*
 * Plays rock, scissors, paper against the game's canvas in two ways. Some tests press emulator
 * keys on a chosen board; others call playRound directly with both choices set. oddsFor fixes
 * minMove and maxMove so a keyed throw has a known result. throwFor then waits for roundStep 2,
 * and closeResult presses fire while state 6 lasts. The direct tests seed playerScore, roundScore
 * (the bout count), boardId, piecesLeft and phase, then check how points, bouts, best scores,
 * pieces and phase change. Each test gets a fresh start in @Before and stops its game loop in
 * @After.
 */
import static java.awt.event.KeyEvent.VK_5;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_F1;
import static java.awt.event.KeyEvent.VK_F2;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    /**
     * The result codes are those playRound returns, and the choice codes are those written into
     * currentChoice and aiChoice.
     */
    private static final int LOSS = 0, WIN = 1, TIE = 2;
    private static final int ROCK = 0, SCISSORS = 1, PAPER = 2;

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private void playBoard(int board) throws Exception {
        phone.playBoard(board);
        // Board n is reached with n downs in the board list, so boardId must equal the argument.
        assertEquals(board, phone.i("boardId"));
    }

    /** Throws with fire, the phone's odds set for the result, and waits for the result curtain. */
    private void throwFor(int result) throws Exception {
        phone.oddsFor(result);
        phone.press(VK_ENTER);
        phone.awaitInt("roundStep", 2, 5000);
    }

    /** Fire closes the result (and a new best after it) until play goes on. */
    private void closeResult() throws Exception {
        // A new best adds a screen after the result, so one fire may not be enough to leave state
        // 6. The sleep spaces the presses.
        while (phone.i("state") == 6) {
            phone.press(VK_ENTER);
            Thread.sleep(50);
        }
    }

    @Test
    public void roundsThroughTheKeysCountPointsAndBouts() throws Exception {
        // On board 0 a win gives 1 point and 1 bout, then a loss takes the point back and a tie
        // keeps 0. That makes 3 bouts in all, since ties count too.
        playBoard(0);
        throwFor(WIN);
        assertEquals(WIN, phone.i("roundResult"));
        assertEquals(1, phone.i("playerScore"));
        assertEquals(1, bouts());
        closeResult();
        phone.awaitInt("phase", 6, 5000);

        // The right and left presses are moves between throws, so no throw here is the third in a
        // row without a move.
        phone.press(VK_RIGHT);
        throwFor(LOSS);
        assertEquals(LOSS, phone.i("roundResult"));
        assertEquals(0, phone.i("playerScore"));
        closeResult();

        phone.press(VK_LEFT);
        throwFor(TIE);
        assertEquals(TIE, phone.i("roundResult"));
        assertEquals(0, phone.i("playerScore"));
        assertEquals(3, bouts());
        closeResult();
        phone.awaitInt("state", 1, 5000);
        phone.awaitInt("phase", 6, 5000);
    }

    private int bouts() throws Exception {
        // roundScore holds the bouts played, the number the best scores keep.
        return phone.i("roundScore");
    }

    private void setBouts(int bouts) throws Exception {
        Phone.set(phone.canvas, "roundScore", Integer.valueOf(bouts));
    }

    private int[] best() throws Exception {
        return (int[]) Phone.get(phone.canvas, "bestScores");
    }

    /** playRound on the canvas as fire leaves it: the player's and the phone's choices set. */
    private int round(int player, int phoneChoice) throws Exception {
        Phone.set(phone.canvas, "currentChoice", Integer.valueOf(player));
        Phone.set(phone.canvas, "aiChoice", Integer.valueOf(phoneChoice));
        return ((Integer) Phone.call(phone.canvas, "playRound")).intValue();
    }

    @Test
    public void eachPairOfChoicesDecidesTheRound() throws Exception {
        // Rows are the player's choice and columns the phone's: rock beats scissors, scissors beat
        // paper and paper beats rock.
        int[][] results = {
            // phone: rock, scissors, paper
            {TIE, WIN, LOSS},   // player rock
            {LOSS, TIE, WIN},   // player scissors
            {WIN, LOSS, TIE},   // player paper
        };
        for (int player = ROCK; player <= PAPER; player++) {
            for (int reply = ROCK; reply <= PAPER; reply++) {
                // Each of the nine pairs starts from 2 points and 7 bouts. A win makes 3 points, a
                // tie 2 and a loss 1, and every pair, ties included, makes 8 bouts.
                Phone.set(phone.canvas, "playerScore", Integer.valueOf(2));
                setBouts(7);
                int result = round(player, reply);
                assertEquals("player " + player + " phone " + reply, results[player][reply], result);
                assertEquals(result == WIN ? 3 : result == LOSS ? 1 : 2, phone.i("playerScore"));
                assertEquals(8, bouts());
            }
        }
    }

    @Test
    public void aLossTakesAPointDownToZeroAndSetsTheBoardsOdds() throws Exception {
        Phone.set(phone.canvas, "boardId", Integer.valueOf(2));
        // Points do not go below zero. The loss also sets the phone's odds for board 2, which the
        // next fire reads.
        Phone.set(phone.canvas, "playerScore", Integer.valueOf(0));
        assertEquals(LOSS, round(ROCK, PAPER));
        assertEquals(0, phone.i("playerScore"));
        assertEquals(5, phone.i("minMove"));
        assertEquals(7, phone.i("maxMove"));
    }

    @Test
    public void tiersRecordFewerBoutsPausePlayAndTakePieces() throws Exception {
        // Board 1 owns entries 4 to 7. Going from 4 to 5 points with 6 bouts before the round
        // stores 7 in entry 4, since the winning round is itself a bout.
        Phone.set(phone.canvas, "boardId", Integer.valueOf(1));
        Phone.set(phone.canvas, "piecesLeft", Integer.valueOf(4));
        Phone.set(phone.canvas, "phase", Integer.valueOf(6));
        Phone.set(phone.canvas, "playerScore", Integer.valueOf(4));
        setBouts(6);
        assertEquals(WIN, round(ROCK, SCISSORS));
        assertEquals(7, best()[4]);
        assertTrue(((Boolean) Phone.get(phone.canvas, "newHighScore")).booleanValue());
        assertEquals(7, phone.i("phase"));
        assertEquals(3, phone.i("piecesLeft"));

        // More bouts than the stored best: kept as it was, and play still pauses.
        Phone.set(phone.canvas, "newHighScore", Boolean.FALSE);
        Phone.set(phone.canvas, "phase", Integer.valueOf(6));
        // From 9 points the win reaches the 10-point tier, entry 5. Its 8 bouts exceed the seeded
        // 3, so 3 stays, yet phase still becomes 7 and a piece goes.
        best()[5] = 3;
        Phone.set(phone.canvas, "playerScore", Integer.valueOf(9));
        assertEquals(WIN, round(PAPER, ROCK));
        assertEquals(3, best()[5]);
        assertFalse(((Boolean) Phone.get(phone.canvas, "newHighScore")).booleanValue());
        assertEquals(7, phone.i("phase"));
        assertEquals(2, phone.i("piecesLeft"));

        // A tie on a tier neither records nor pauses.
        Phone.set(phone.canvas, "phase", Integer.valueOf(6));
        // A tie at 10 points leaves the score on the tier, so the phase set to 6 stays.
        assertEquals(TIE, round(PAPER, PAPER));
        assertEquals(6, phone.i("phase"));

        // Dropping below a tier pauses, and the pieces are counted again from the points.
        assertEquals(LOSS, round(PAPER, SCISSORS));
        assertEquals(9, phone.i("playerScore"));
        assertEquals(7, phone.i("phase"));
        assertEquals(3, phone.i("piecesLeft"));
    }

    @Test
    public void boutsStopCountingAtTwentyPoints() throws Exception {
        // boardId is left as start-up sets it; entry 3 holds the 20-point tier when boardId is 0.
        // The win from 19 makes 20 points with 41 bouts, and a further win adds no bout.
        Phone.set(phone.canvas, "playerScore", Integer.valueOf(19));
        setBouts(40);
        assertEquals(WIN, round(SCISSORS, PAPER));
        assertEquals(20, phone.i("playerScore"));
        assertEquals(41, best()[3]);
        assertEquals(WIN, round(SCISSORS, PAPER));
        assertEquals(41, bouts());
    }

    @Test
    public void theThirdThrowInARowWithoutAMoveIsLost() throws Exception {
        // No key comes between the three throws, so the third turns into a loss despite the odds
        // set for a win. The score goes 1, 2, then back to 1.
        playBoard(3);
        throwFor(WIN);
        closeResult();
        throwFor(WIN);
        closeResult();
        throwFor(WIN);
        assertEquals(LOSS, phone.i("roundResult"));
        assertEquals(1, phone.i("playerScore"));
    }

    @Test
    public void aTierPausesPlayAndANewBestShowsAfterTheResult() throws Exception {
        // From 4 points the win reaches board 0's 5-point tier. Fire on the result moves to
        // roundStep 4, with entry 0 holding 1 bout.
        playBoard(0);
        Phone.set(phone.canvas, "playerScore", Integer.valueOf(4));
        throwFor(WIN);
        phone.press(VK_ENTER);
        phone.awaitInt("roundStep", 4, 5000);
        assertEquals(1, best()[0]);
        phone.press(VK_ENTER);
        phone.awaitInt("state", 1, 5000);
        // The pause gives the game loop time after state 1 before phase is read.
        Thread.sleep(300);
        assertEquals(7, phone.i("phase"));
        // In phase 7 left is ignored, and 5 returns play to phase 6.
        phone.press(VK_LEFT);
        assertEquals(7, phone.i("phase"));
        phone.press(VK_5);
        assertEquals(6, phone.i("phase"));
    }

    @Test
    public void twentyPointsShowTheFinalScreenThenTheBoardList() throws Exception {
        playBoard(2);
        // From 19 points a win on board 2 reaches 20, and phase 8 follows the result. F1 there
        // leaves for the board list.
        Phone.set(phone.canvas, "playerScore", Integer.valueOf(19));
        throwFor(WIN);
        closeResult();
        phone.awaitInt("phase", 8, 5000);
        assertEquals(20, phone.i("playerScore"));
        phone.press(VK_F1);
        // The board list slides in, as it does from GRAJ, not out.
        final Object boards = Phone.get(phone.canvas, "boardScreen");
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Boolean) Phone.get(boards, "animating")).booleanValue() && !((Boolean) Phone.get(boards, "opening")).booleanValue();
            }
        }, 5000);
        phone.awaitInt("state", 0, 5000);
        phone.awaitMenu("boardScreen");
    }

    @Test
    public void leftSoftKeyShowsThePictureUntilPressedAgainOrFire() throws Exception {
        playBoard(1);
        // F1 sets phase 9, in which right is ignored. F1 again returns to phase 6. After a third
        // F1, fire also returns to 6 and stays in state 1.
        phone.press(VK_F1);
        assertEquals(9, phone.i("phase"));
        phone.press(VK_RIGHT);
        assertEquals(9, phone.i("phase"));
        phone.press(VK_F1);
        assertEquals(6, phone.i("phase"));
        phone.press(VK_F1);
        phone.press(VK_ENTER);
        assertEquals(6, phone.i("phase"));
        assertEquals(1, phone.i("state"));
    }

    @Test
    public void theGamesMenuResumesOpensOptionsAndEndsTheMatch() throws Exception {
        playBoard(0);
        throwFor(WIN);
        closeResult();
        phone.awaitInt("phase", 6, 5000);

        // The game menu's first entry resumes with phase and score kept. Its second opens options,
        // where F2 leads back to the game menu and a further F2 resumes. Its third ends the match
        // for the board list, with score and bouts reset to 0.
        phone.press(VK_F2);
        phone.awaitMenu("gameMenuScreen");
        phone.press(VK_ENTER);
        phone.awaitInt("state", 1, 5000);
        assertEquals(6, phone.i("phase"));
        assertEquals(1, phone.i("playerScore"));

        phone.press(VK_F2);
        phone.awaitMenu("gameMenuScreen");
        phone.press(VK_DOWN, VK_ENTER);
        phone.awaitMenu("optionsScreen");
        phone.press(VK_F2);
        phone.awaitMenu("gameMenuScreen");
        phone.press(VK_F2);
        phone.awaitInt("state", 1, 5000);
        assertEquals(6, phone.i("phase"));

        phone.press(VK_F2);
        phone.awaitMenu("gameMenuScreen");
        phone.press(VK_DOWN, VK_DOWN, VK_ENTER);
        phone.awaitMenu("boardScreen");
        assertEquals(0, phone.i("state"));
        assertEquals(0, phone.i("playerScore"));
        assertEquals(0, bouts());
    }
}
