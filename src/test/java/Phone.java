import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts PKN in MicroEmulator (headless, MicroEmulator's own MIDlet class loader, as
 * the README's start command does), presses the emulator's keys and reads the game's fields. The
 * MIDlet's classes come from that class loader, so its fields are reached by name.
 */
public class Phone {
    private static final Component KEYBOARD = new Component() {};

    public final MIDlet midlet;
    public final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "canvas");
    }

    /** Starts PKN and waits until the main menu (state 0) shows; extra arguments go before it. */
    public static Phone start(String... extra) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[extra.length + 4];
        args[0] = "--resizableDevice";
        args[1] = "128";
        args[2] = "160";
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[args.length - 1] = "PKN";
        Headless.main(args);
        await(new Callable<Boolean>() {
            public Boolean call() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m != before && m.getClass().getName().equals("PKN");
            }
        }, 20000);
        final Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.awaitInt("state", 0, 20000);
        phone.awaitMenu("mainScreen");
        return phone;
    }

    /** From the main menu: GRAJ, then the board, until the panels have slid in and play goes on. */
    public void playBoard(int board) throws Exception {
        press(KeyEvent.VK_ENTER);
        awaitMenu("boardScreen");
        for (int i = 0; i < board; i++) {
            press(KeyEvent.VK_DOWN);
        }
        press(KeyEvent.VK_ENTER);
        awaitInt("state", 1, 5000);
        awaitInt("phase", 6, 5000);
    }

    /**
     * Sets the phone's odds, which fire reads from minMove and maxMove, so that any roll gives the
     * result: 0 a loss, 1 a win, 2 a tie (the third throw in a row without a move stays a loss).
     */
    public void oddsFor(int result) throws Exception {
        set(canvas, "minMove", Integer.valueOf(result == 1 ? 10 : -1));
        set(canvas, "maxMove", Integer.valueOf(result == 0 ? -1 : 10));
    }

    /** Waits until the named menu list is the current one and has stopped sliding. */
    public void awaitMenu(final String list) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object menu = get(canvas, list);
                return get(canvas, "currentScreen") == menu && !((Boolean) get(menu, "animating")).booleanValue();
            }
        }, 5000);
    }

    /**
     * Ends the game loop, which then saves and ends the MIDlet as the quit confirmation does; not
     * once the MIDlet has been destroyed (PKN.destroyApp drops its canvas).
     */
    public void stop() throws Exception {
        if (get(midlet, "canvas") != null) {
            set(canvas, "running", Boolean.FALSE);
            Thread.sleep(300);
        }
    }

    /** Presses a key, then waits for the game to handle it. */
    public void press(int keyboardKey) throws Exception {
        send(keyboardKey);
        // A key handler may clear the pending key before it ends (activateItem does): the next key
        // goes after the rest of that loop pass, or it is dropped as a real press would be.
        Thread.sleep(120);
    }

    /**
     * Presses and releases a key as MicroEmulator's window does for that key of the keyboard, and
     * waits until the game loop has taken it.
     */
    public void send(int keyboardKey) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = input.getButton(
                new KeyEvent(KEYBOARD, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyboardKey, KeyEvent.CHAR_UNDEFINED));
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
        long end = System.currentTimeMillis() + 300;
        while (!((Boolean) get(canvas, "keyPendingFlag")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        while (((Boolean) get(canvas, "keyPendingFlag")).booleanValue()) {
            Thread.sleep(1);
        }
    }

    public void press(int... keyboardKeys) throws Exception {
        for (int key : keyboardKeys) {
            press(key);
        }
    }

    /** An int field of the canvas, or a static one of GameCanvas. */
    public int i(String field) throws Exception {
        return ((Integer) get(canvas, field)).intValue();
    }

    public void awaitInt(final String field, final int value, long timeout) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i(field) == value;
            }
        }, timeout);
    }

    public static void await(Callable<Boolean> condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** The class of the game's own code named, as MicroEmulator loaded it for this start. */
    public Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of an object, or a static field when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
