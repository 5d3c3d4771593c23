import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the MIDlet Game the way the emulator does, once per JVM, and drives its GameScreen
 * through keyPressed/keyReleased. Private fields are read and set by reflection, under the
 * screen's lock so that no frame sees half a change.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int THROW = GameScreen.KEY_NUM0, SPECIAL = GameScreen.KEY_POUND;
    static GameScreen screen;

    static synchronized GameScreen start() {
        if (screen == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
            waitFor("the MIDlet to start", () -> Game.gameState != null);
            screen = Game.gameState;
            waitFor("the main menu", () -> state() == 1);
        }
        return screen;
    }

    /** Collects the texts the emulator shows from now on, such as its answer to a platform request. */
    static List<String> messages() {
        List<String> said = new ArrayList<>();
        Message.addListener((level, title, text, error) -> said.add(text));
        return said;
    }

    /** Polls between frames, never in the middle of one. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static boolean holds(BooleanSupplier condition) {
        if (screen == null) {
            return condition.getAsBoolean();
        }
        synchronized (screen) {
            return condition.getAsBoolean();
        }
    }

    /** Holds the key until the outcome shows, then lets it go. */
    static void key(int code, String what, BooleanSupplier outcome) {
        screen.keyPressed(code);
        try {
            waitFor(what, outcome);
        } finally {
            screen.keyReleased(code);
        }
    }

    static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        synchronized (screen) {
            try {
                field(target, name).set(target, value);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                synchronized (screen) {
                    try {
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int state() {
        return num(screen, "state");
    }

    static int phase() {
        return num(screen, "levelPhase");
    }

    static Player2 player() {
        return (Player2) get(screen, "player");
    }

    static Monster[] enemies() {
        return (Monster[]) get(screen, "enemies");
    }

    static Level stage() {
        return (Level) get(screen, "stage");
    }

    /** Back to the main menu through the back-to-menu prompt, which reloads the menu images. */
    static void toMenu() {
        if (state() != 1) {
            set(screen, "state", 101);
            key(LEFT_SOFT, "the main menu", () -> state() == 1);
        }
    }

    /** Picks a main-menu entry and selects it. */
    static void choose(int entry, String what, BooleanSupplier outcome) {
        toMenu();
        set(screen, "menuIndex", entry);
        key(SELECT, what, outcome);
    }

    static void newGame() {
        choose(0, "level 1 in play", () -> state() == 5 && phase() == 10);
    }

    /** Sends every monster but those given far off the map, alive, so the level stays uncleared. */
    static void keepOnly(Monster... kept) {
        synchronized (screen) {
            for (Monster m : enemies()) {
                if (java.util.Arrays.asList(kept).indexOf(m) < 0) {
                    m.setPosition(100000, 0);
                    m.onScreen = false;
                }
            }
        }
    }

    /** Keeps only the given monster, dx to the right of the player and on its line. */
    static void alone(Monster m, int dx) {
        keepOnly(m);
        synchronized (screen) {
            m.setPosition(player().getX() + dx, player().getY());
        }
    }

    /** Writes the save record "HXSG" as the game lays it out: next level, saved flag. */
    static void writeSave(byte[] data) throws Exception {
        deleteSave();
        RecordStore store = RecordStore.openRecordStore("HXSG", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("HXSG");
        } catch (Exception e) {
            // there was none
        }
    }

    static Monster first(int type) {
        for (Monster m : enemies()) {
            if (m.type == type) {
                return m;
            }
        }
        throw new AssertionError("no monster of type " + type);
    }
}
