/*
 * Checks one start of PKN shared by every test in the class, made in @BeforeClass and stopped in
 * @AfterClass. It covers the loaded main menu and running menu tune, the glyph tables and text
 * drawing in Assets, and loading resources from a stream that returns at most 100 bytes per read.
 * For that last case a bare MIDlet subclass is defined by a class loader that wraps every resource
 * stream it hands out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.Sequencer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        // Loading ends with loadProgress at 10, then the main list shows with 6 entries and the
        // first selected.
        assertEquals(10, phone.i("loadProgress"));
        assertEquals(0, phone.i("state"));
        Object menu = Phone.get(phone.canvas, "mainScreen");
        assertEquals(menu, Phone.get(phone.canvas, "currentScreen"));
        assertEquals(6, ((Vector<?>) Phone.get(menu, "items")).size());
        assertEquals(0, ((Integer) Phone.get(menu, "selected")).intValue());
        // The tunes load and the opening one plays: MicroEmulator's player runs a MIDI sequencer,
        // which opens only with a sound device (here the stand-in).
        Object menuTune = Phone.get(phone.type("Assets"), "menuPlayer");
        // sequencer is a field of MicroEmulator's player, and isRunning is true while its MIDI
        // sequence plays.
        assertTrue(((Sequencer) Phone.get(menuTune, "sequencer")).isRunning());
    }

    @Test
    public void resourcesGiveTheMenusAndTextTheirGlyphs() throws Exception {
        Assets.loadResources(phone.midlet, "PL", true);
        // Sequence 13 is the first text page that MenusTest opens. Both glyph sets share one frame
        // height of 8 to 12 pixels.
        assertEquals(34, Assets.sequences.length);
        assertTrue(Assets.sequences[13].length > 10);
        assertEquals(Assets.frameHeights[0], Assets.frameHeights[1]);
        assertTrue(Assets.frameHeights[0] >= 8 && Assets.frameHeights[0] <= 12);
        assertTrue(Assets.sequenceWidth(0, 0) > 0);

        Image screen = Image.createImage(128, 160);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 160);
        int width = Assets.textWidth("12 PTS", 0, 0);
        assertTrue(width > 20 && width < 128);
        Assets.drawText("12 PTS", 0, 0, 0, 0, g);
        // The second line is drawn and measured with 1 where the first uses 0. Each drawn row must
        // contain a non-white pixel within its text's width.
        Assets.drawText("7 BOUTS ?", 0, 20, 1, 0, g);
        assertTrue(inked(screen, 0, width));
        assertTrue(inked(screen, 20, Assets.textWidth("7 BOUTS ?", 1, 0)));

        // Drawing a sequence leaves the caller's clip as it was.
        Assets.drawSprite(10, 0, 0, 40, g, 0);
        // The clip was the whole 128-pixel image before the call, so a width of 128 afterwards
        // shows it was put back.
        assertEquals(128, g.getClipWidth());

        // A character with no entry in the map makes drawText index past its table, and the test
        // requires that exception.
        try {
            Assets.drawText("#", 0, 40, 0, 0, g);
            fail("a character outside the map draws");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    /** A phone's resource stream may give fewer bytes than asked for in one read. */
    @Test
    public void resourcesLoadFromAStreamThatGivesFewBytesAtATime() throws Exception {
        ClassLoader chunked = new ClassLoader(StartTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only Game is defined by this loader, so Game's class loader is this one.
                // Resources asked for through its class go through the override below; every other
                // class comes from the parent.
                if (!name.equals(Game.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    DataInputStream in = new DataInputStream(getParent().getResourceAsStream(name + ".class"));
                    byte[] code = new byte[in.available()];
                    // readFully fills the array even when the stream hands over fewer bytes per
                    // read.
                    in.readFully(code);
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read returns at most 100 bytes, so loading code that expects one
                        // read to fill its buffer would get part of the resource.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        final Class<?> type = chunked.loadClass(Game.class.getName());
        final MIDlet[] game = new MIDlet[1];
        // Built on a thread of its own: MicroEmulator binds a new MIDlet to the thread that builds it.
        Thread builder = new Thread() {
            public void run() {
                try {
                    game[0] = (MIDlet) type.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        builder.start();
        builder.join();

        // sequences is cleared first, so the length check can pass only if this load filled it
        // again.
        Assets.sequences = null;
        Assets.loadResources(game[0], "PL", true);
        assertTrue(Assets.images[0] != null && Assets.images[1] != null);
        assertEquals(34, Assets.sequences.length);
    }

    public static class Game extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    private static boolean inked(Image image, int y, int width) {
        // A strip one glyph height tall, from x 0 at row y and as wide as the text, is scanned for
        // any non-white pixel.
        int[] row = new int[width * Assets.frameHeights[0]];
        image.getRGB(row, 0, width, 0, y, width, Assets.frameHeights[0]);
        for (int pixel : row) {
            if ((pixel & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }
}
