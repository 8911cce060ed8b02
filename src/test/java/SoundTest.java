/*
 * Checks which tunes the game starts, reading the Player objects held statically in Assets as the
 * MIDlet's class loader loaded it. awaitPlayed needs a tune to reach STARTED within 2 s and leave
 * it within 5 s. throwFor uses send rather than press, so the wait for a tune begins as soon as
 * the game loop has taken the key.
 */
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_F2;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SoundTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private Player tune(String name) throws Exception {
        return (Player) Phone.get(phone.type("Assets"), name);
    }

    /** Waits until the tune plays, then until it has ended (MicroEmulator then closes it). */
    private void awaitPlayed(final Player tune) throws Exception {
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return tune.getState() == Player.STARTED;
            }
        }, 2000);
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return tune.getState() != Player.STARTED;
            }
        }, 5000);
    }

    /** Fire with the phone's odds set for the result (0 loss, 2 tie), without waiting after it. */
    private void throwFor(int result) throws Exception {
        phone.oddsFor(result);
        phone.send(VK_ENTER);
    }

    private void closeResult() throws Exception {
        phone.awaitInt("roundStep", 2, 5000);
        phone.press(VK_ENTER);
        phone.awaitInt("state", 1, 5000);
    }

    @Test
    public void aMoveALossAndATieEachStartTheirOwnTune() throws Exception {
        phone.playBoard(0);
        // A move starts spinPlayer, a loss losePlayer and a tie drawPlayer. Each is awaited to its
        // end before the next key.
        phone.send(VK_RIGHT);
        awaitPlayed(tune("spinPlayer"));
        throwFor(0);
        awaitPlayed(tune("losePlayer"));
        closeResult();
        throwFor(2);
        awaitPlayed(tune("drawPlayer"));
    }

    @Test
    public void withTheSoundItemOffNoTunePlays() throws Exception {
        // The sound item is turned off first. After returning to the main list, up brings the
        // selection back to the first entry, where playBoard presses fire.
        phone.press(VK_DOWN, VK_ENTER);
        phone.awaitMenu("optionsScreen");
        phone.press(VK_RIGHT);
        assertEquals(0, ((Integer) Phone.get(Phone.get(phone.canvas, "soundItem"), "frame")).intValue());
        phone.press(VK_F2);
        phone.awaitMenu("mainScreen");
        phone.press(VK_UP);
        phone.playBoard(0);
        phone.press(VK_RIGHT);
        throwFor(0);
        closeResult();
        throwFor(2);
        closeResult();
        for (String name : new String[] {"spinPlayer", "losePlayer", "drawPlayer"}) {
            // A tune played to its end is closed by the emulator, so PREFETCHED shows that none of
            // the three ran.
            assertEquals(name, Player.PREFETCHED, tune(name).getState());
        }
    }
}
