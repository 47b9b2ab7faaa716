import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's windowless host inside the test's JVM, the way the emulator
 * starts it, so tests press keys through the canvas and read the game's static state.
 */
final class Game {
    private static Object emulator;

    private Game() {
    }

    /** Starts the MIDlet once for the JVM and waits for the main menu and the game loop. */
    static synchronized void start() {
        if (emulator == null) {
            Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "GameMIDlet"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> RMCanvas.getMidlet() != null && RMCanvas.getGameState() == 4, 20000);
            emulator = get(org.microemu.app.Common.class, null, "instance");
            // A destroyed MIDlet would end the JVM; the tests start it again instead.
            set(org.microemu.app.Common.class, emulator, "exitOnMIDletDestroy", false);
            pause(-1);
        }
    }

    /** Starts the MIDlet again after Exit, with the record store kept, as a new run would. */
    static void restart() {
        // The emulator hides the old canvas on exit, which pauses the shared static state.
        waitFor(() -> RMCanvas.interrupted && !RMCanvas.isRunning()
                && !RMCanvas.getMidlet().canvas.gameThread.isAlive(), 5000);
        // Static state a fresh JVM would hold; the record brings the rest back.
        MenuUtil.soundEnabled = true;
        RMCanvas.bonusUnlocked = false;
        RMCanvas.entityX = null;
        RMCanvas.health = 0;
        RMCanvas.levelNumber = 0;
        RMCanvas.startupProgress = 0;
        RMCanvas.setGameState((byte) 3);
        invoke(org.microemu.app.Common.class, emulator, "initMIDlet", true);
        waitFor(() -> RMCanvas.getGameState() == 4 && RMCanvas.isRunning(), 20000);
        pause(-1);
        RMCanvas.interrupted = false;
    }

    /** The main menu of a freshly started game: no game in progress, no scene, no hint. */
    static void fresh() {
        start();
        // Changed while the loop pauses, so no step runs on half of it.
        pause(-1);
        RMCanvas.entityX = null;
        RMCanvas.health = 0;
        RMCanvas.bonusMode = false;
        RMCanvas.levelFinished = false;
        RMCanvas.sceneStep = 0;
        RMCanvas.hintIndex = -1;
        RMCanvas.interrupted = false;
        RMCanvas.showMainMenu();
        frames(2);
    }

    /** Presses and releases a key between two loop steps, then waits until a step has taken it. */
    static void key(int code) {
        long pause = pause(-1);
        RMCanvas.getMidlet().canvas.keyPressed(code);
        RMCanvas.getMidlet().canvas.keyReleased(code);
        // Pressed in that pause, the next step takes it; else the step under way may have missed it.
        frames(pauseOf(RMCanvas.getMidlet().canvas.gameThread) == pause ? 1 : 2);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int code, int count) {
        pause(-1);
        RMCanvas.getMidlet().canvas.keyPressed(code);
        frames(count);
        RMCanvas.getMidlet().canvas.keyReleased(code);
        frames(1);
    }

    /** Waits for the given number of the game loop's steps to end, or for the loop to end. */
    static void frames(int count) {
        long pause = pauseOf(RMCanvas.getMidlet().canvas.gameThread);
        for (int i = 0; i < count; i++) {
            pause = pause(pause);
        }
    }

    /**
     * Waits until the loop pauses between two steps in a pause other than the given one, or ends,
     * and returns that pause. A step that loads a level or starts the game drops the key pending
     * from before; a key pressed in the pause reaches the next step.
     */
    private static long pause(long other) {
        Thread loop = RMCanvas.getMidlet().canvas.gameThread;
        long[] pause = {-1};
        waitFor(() -> (pause[0] = pauseOf(loop)) != -1 && pause[0] != other || !loop.isAlive(), 10000);
        return pause[0];
    }

    /**
     * The time the loop set when it ended its last step, while it sleeps before the next one;
     * -1 while a step runs. Each step sets the time anew, so each pause has its own.
     */
    private static long pauseOf(Thread loop) {
        Object time = get(RMCanvas.class, null, "frameTimeMs");
        if (loop.getState() == Thread.State.TIMED_WAITING) {
            for (StackTraceElement frame : loop.getStackTrace()) {
                if (!frame.getClassName().equals(Thread.class.getName())) {
                    return frame.getClassName().equals(GameThread.class.getName())
                            && time.equals(get(RMCanvas.class, null, "frameTimeMs")) ? (Long) time : -1;
                }
            }
        }
        return -1;
    }

    /** Waits until the condition holds; fails after the timeout. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + RMCanvas.getGameState() + ", level "
                        + RMCanvas.levelNumber);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a new game from the main menu and skips the intro up to level 31's card. */
    static void toLevel31Card() {
        fresh();
        keys(53, 53);
        waitFor(() -> RMCanvas.getGameState() == 1 && RMCanvas.levelNumber == 55, 10000);
        key(53);
        // -4 skips the intro scene; the next level's card follows.
        waitFor(() -> RMCanvas.sceneStep != 0 || RMCanvas.hintIndex > 0, 10000);
        while (RMCanvas.levelNumber == 55) {
            key(RMCanvas.hintIndex > 0 ? 53 : -4);
        }
        waitFor(() -> RMCanvas.getGameState() == 1 && RMCanvas.levelNumber == 31, 10000);
    }

    /** Plays up to the first real level, 31, past its card and hints. */
    static void playLevel31() {
        toLevel31Card();
        key(53);
        // Level 31 opens with two hint pages; the player then appears.
        while (RMCanvas.hintIndex > 0) {
            key(53);
        }
        waitFor(() -> RMCanvas.transitionState == 0 && RMCanvas.warpState == 0, 5000);
    }

    /** Has the given level count as cleared, and waits for the next level's card. */
    static void finishLevel(int level, int next) {
        RMCanvas.levelNumber = level;
        RMCanvas.levelFinished = true;
        waitFor(() -> RMCanvas.levelNumber == next && RMCanvas.getGameState() == 1, 10000);
    }

    /** Takes the level's enemies away; the level clears about four seconds after. */
    static void alone() {
        for (int i = 1; i < RMCanvas.activeCount; i++) {
            RMCanvas.removeEntity(i);
        }
    }

    /** Leaves the player alone with a walker on top of it that takes its last energy point. */
    static void loseLastEnergy() {
        alone();
        long end = System.currentTimeMillis() + 10000;
        while (RMCanvas.playerHurt || (Boolean) get(RMCanvas.class, null, "invincible")) {
            if (RMCanvas.playerHurt && RMCanvas.hurtTimer == 0) {
                key(53);
            }
            frames(1);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the player stays down");
            }
        }
        RMCanvas.health = 1;
        RMCanvas.spawnSpriteAt(RMCanvas.entityX[0], RMCanvas.entityY[0], 134, 8, 8);
        waitFor(() -> RMCanvas.playerHurt && RMCanvas.health == 0, 5000);
    }

    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game that the tests reach by name, as its own callers do. */
    static Object invoke(Class<?> type, Object owner, String name, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
