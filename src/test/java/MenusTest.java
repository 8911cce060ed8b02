/*
 * Drives PKN's menus in MicroEmulator through Phone. Each test starts the game, presses emulator
 * keys and checks canvas fields, which Phone reads by reflection, and the PKNScores record that
 * Assets loads. The helpers read the live best-score array, a list's selected index, the sound
 * item's frame and the menu tune. The tune is held statically in Assets, as the MIDlet's own class
 * loader loaded it. Tests cover a board's best-score view and its drawn lines, the text pages, and
 * the options that switch the sound and empty the scores. Others cover saving scores and sound on
 * quit or on the host's destroyApp.
 */
import static java.awt.event.KeyEvent.VK_5;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_F1;
import static java.awt.event.KeyEvent.VK_F2;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

public class MenusTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Phone.stop ends the game loop only while the MIDlet still holds its canvas, so a test
        // that has already destroyed the MIDlet leaves nothing to stop.
        phone.stop();
    }

    private int[] best() throws Exception {
        // This is the canvas's own array, so writes into it seed best scores that the game later
        // shows and saves.
        return (int[]) Phone.get(phone.canvas, "bestScores");
    }

    private Object selectedOf(String list) throws Exception {
        return Phone.get(Phone.get(phone.canvas, list), "selected");
    }

    private int soundItemFrame() throws Exception {
        return ((Integer) Phone.get(Phone.get(phone.canvas, "soundItem"), "frame")).intValue();
    }

    private Player menuTune() throws Exception {
        // Assets is looked up through the MIDlet's class loader, so this is the tune the running
        // game plays.
        return (Player) Phone.get(phone.type("Assets"), "menuPlayer");
    }

    /** The record that the game keeps in PKNScores: 16 best scores, then the sound item's frame. */
    private int[] record() throws Exception {
        byte[] bytes = Assets.loadRecord("PKNScores");
        // Entries 0 to 15 are the best scores and entry 16 the sound frame. Each readInt takes
        // four bytes, so the record must hold 68 bytes or readInt throws EOFException.
        int[] values = new int[17];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * Whether the screen shows the line in the plain font centred on x 64 at y, as the game draws
     * its score lines: the pixels in the font's colour are those that the line's glyphs ink.
     */
    private boolean showsLine(Image screen, String line, int y) {
        // The expected strip is one glyph height tall on white, and the line is centred as x = 64
        // minus half its width. A 60-pixel line starts at x 34.
        int height = Assets.frameHeights[0];
        Image expected = Image.createImage(128, height);
        Graphics g = expected.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, height);
        Assets.drawText(line, 64 - Assets.textWidth(line, 0, 0) / 2, 0, 0, 0, g);
        int[] want = new int[128 * height];
        int[] shown = new int[128 * height];
        expected.getRGB(want, 0, 128, 0, 0, 128, height);
        screen.getRGB(shown, 0, 128, 0, y, 128, height);
        // The ink colour is that of the last non-white pixel in the expected strip. A line that
        // inks nothing leaves it at -1, which no masked pixel equals, so then any screen matches.
        int ink = -1;
        for (int pixel : want) {
            if ((pixel & 0xFFFFFF) != 0xFFFFFF) {
                ink = pixel & 0xFFFFFF;
            }
        }
        for (int i = 0; i < want.length; i++) {
            // A pixel passes only when being inked in the expected strip agrees with having
            // exactly the ink colour on screen. Any other non-white colour on screen counts as not
            // inked, so a missing glyph pixel fails.
            if (((want[i] & 0xFFFFFF) != 0xFFFFFF) != ((shown[i] & 0xFFFFFF) == ink)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void bestScoresShowEachTierOfABoardAndItsPicture() throws Exception {
        phone = Phone.start();
        // Fills the Assets of the test's own class path, whose glyph tables showsLine measures and
        // draws with.
        Assets.loadResources(phone.midlet, "PL", true);
        // The second board's view shows entries 4 to 7 as its 5, 10, 15 and 20 point lines, so
        // entries 4 and 6 become its first and third lines.
        best()[4] = 12;
        best()[6] = 7;
        phone.press(VK_UP, VK_UP, VK_ENTER);
        phone.awaitMenu("scoresScreen");
        phone.press(VK_DOWN, VK_ENTER);
        phone.awaitInt("scoreState", 1, 5000);
        assertEquals(7, phone.i("state"));
        assertEquals(2, phone.i("piecesLeft"));
        Image screen = Image.createImage(128, 160);
        // paint draws into a fresh 128x160 image, the screen size Phone.start gives the emulator,
        // so the check reads pixels without the emulator's display.
        Phone.call(phone.canvas, "paint", screen.getGraphics());
        // Bouts print with three digits, so 12 shows as 012 and an unseeded entry as 000. The
        // lines are checked 15 pixels apart from y 70: at 70, 85, 100 and 115.
        String[] lines = {"5 PTS 012 BOUTS", "10 PTS 000 BOUTS", "15 PTS 007 BOUTS", "20 PTS 000 BOUTS"};
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], showsLine(screen, lines[i], 70 + 15 * i));
        }

        // F1 moves to state 8, and 5 brings the view back to scoreState 1. A second 5 is then
        // followed by state 8 again, and F1 returns to the view.
        phone.press(VK_F1);
        assertEquals(8, phone.i("state"));
        phone.press(VK_5);
        phone.awaitInt("scoreState", 1, 5000);
        phone.press(VK_5);
        assertEquals(8, phone.i("state"));
        phone.press(VK_F1);
        phone.awaitInt("scoreState", 1, 5000);
        // Leaving the view with F2 returns to the scores list with index 1, the board it opened,
        // still selected.
        phone.press(VK_F2);
        phone.awaitInt("state", 0, 5000);
        phone.awaitMenu("scoresScreen");
        assertEquals(1, selectedOf("scoresScreen"));

        // Three downs from index 1 select index 4, whose entry leads back to the main list.
        phone.press(VK_DOWN, VK_DOWN, VK_DOWN, VK_ENTER);
        phone.awaitMenu("mainScreen");
        assertEquals(4, selectedOf("mainScreen"));
    }

    @Test
    public void textPagesTurnTenLinesAtATimeAndClose() throws Exception {
        phone = Phone.start();
        // This entry opens text sequence 13 in state 5. The wait for subState 3 comes before any
        // page key is pressed.
        phone.press(VK_DOWN, VK_DOWN, VK_ENTER);
        phone.awaitInt("subState", 3, 5000);
        assertEquals(5, phone.i("state"));
        assertEquals(13, phone.i("textSequence"));
        // Up on page 0 keeps scrollPage at 0, so paging does not go below the first page.
        phone.press(VK_UP);
        assertEquals(0, phone.i("scrollPage"));
        phone.press(VK_DOWN);
        assertEquals(1, phone.i("scrollPage"));
        phone.press(VK_LEFT);
        assertEquals(0, phone.i("scrollPage"));
        // The second right goes past the last page and starts closing (subState 2), so sequence 13
        // fills two pages.
        phone.press(VK_RIGHT, VK_RIGHT);
        assertEquals(2, phone.i("subState"));
        phone.awaitInt("state", 0, 5000);
        phone.awaitMenu("mainScreen");

        // The main list comes back on the entry it opened, so one down reaches the next text,
        // sequence 14, and F1 closes it at once.
        phone.press(VK_DOWN, VK_ENTER);
        phone.awaitInt("subState", 3, 5000);
        assertEquals(14, phone.i("textSequence"));
        phone.press(VK_F1);
        phone.awaitInt("state", 0, 5000);
        phone.awaitMenu("mainScreen");
    }

    @Test
    public void optionsSwitchTheSoundAndEmptyTheBestScores() throws Exception {
        phone = Phone.start();
        assertEquals(Player.STARTED, menuTune().getState());
        phone.press(VK_DOWN, VK_ENTER);
        phone.awaitMenu("optionsScreen");
        // Right turns the sound item off (frame 0) and stops the tune, and fire turns it back on
        // and restarts it.
        phone.press(VK_RIGHT);
        assertEquals(0, soundItemFrame());
        assertNotEquals(Player.STARTED, menuTune().getState());
        phone.press(VK_ENTER);
        assertEquals(1, soundItemFrame());
        assertEquals(Player.STARTED, menuTune().getState());

        // Entry 13 is seeded to tell whether the state 10 confirmation empties the scores. F2
        // declines, leaving 40 and no record saved yet. F1 accepts, filling all 16 entries with
        // 9999.
        best()[13] = 40;
        phone.press(VK_DOWN, VK_ENTER);
        assertEquals(10, phone.i("state"));
        phone.press(VK_F2);
        assertEquals(0, phone.i("state"));
        assertEquals(40, best()[13]);
        assertNull(Assets.loadRecord("PKNScores"));

        phone.press(VK_ENTER);
        assertEquals(10, phone.i("state"));
        phone.press(VK_F1);
        assertEquals(0, phone.i("state"));
        int[] empty = new int[16];
        java.util.Arrays.fill(empty, 9999);
        assertArrayEquals(empty, best());
        // The emptied scores are saved at once: the record read back already holds 9999.
        assertEquals(9999, record()[13]);
    }

    @Test
    public void quittingSavesBestScoresAndSoundForTheNextStart() throws Exception {
        // MicroEmulator keeps its record stores on disk under the tests' home (target/home, set in
        // the pom): the first start begins without any.
        File[] suites = Config.getConfigPath().listFiles();
        // Every file in every suite folder is deleted so this start has no saved stores. The null
        // checks cover a missing config folder or an entry that is not a folder.
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
        // With --rms file the record stores live in those files and outlive this start. A start
        // without a saved record shows the sound on, frame 1.
        phone = Phone.start("--rms", "file");
        assertEquals(1, soundItemFrame());
        best()[9] = 21;
        phone.press(VK_DOWN, VK_ENTER);
        phone.awaitMenu("optionsScreen");
        phone.press(VK_RIGHT, VK_F2);
        phone.awaitMenu("mainScreen");

        // Four downs reach the entry whose confirmation is state 9. F2 declines, and F1 accepts
        // and ends the MIDlet.
        phone.press(VK_DOWN, VK_DOWN, VK_DOWN, VK_DOWN, VK_ENTER);
        assertEquals(9, phone.i("state"));
        phone.press(VK_F2);
        assertEquals(0, phone.i("state"));
        phone.press(VK_ENTER);
        assertEquals(9, phone.i("state"));
        // Accepting ends this MIDlet, so the wait is for the emulator's current MIDlet to change
        // rather than for a field of the game.
        final Object first = phone.midlet;
        phone.press(VK_F1);
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != first;
            }
        }, 5000);
        assertEquals(21, record()[9]);

        // The second start reads the same files: entry 9 keeps 21, the sound stays off and the
        // menu tune does not start.
        phone = Phone.start("--rms", "file");
        assertEquals(21, best()[9]);
        assertEquals(0, soundItemFrame());
        assertNotEquals(Player.STARTED, menuTune().getState());
    }

    @Test
    public void theHostsDestroyAppSavesTheBestScores() throws Exception {
        phone = Phone.start();
        best()[2] = 33;
        // destroyApp is called through MicroEmulator's access object, and the record must already
        // hold 33 when it returns.
        MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        assertEquals(33, record()[2]);
    }
}
