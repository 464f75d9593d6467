import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real game headless in MicroEmulator and plays it as a user would: keys and soft keys
 * go to GameMidlet.gameLoop on the emulator's event thread, where paint runs too.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, NUM7 = 55, NUM9 = 57;
    static GameCanvas game;

    /** Launches GameMidlet once per JVM and waits until the title menu takes keys. */
    static GameCanvas start() {
        if (game == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitFor("title menu", () -> GameMidlet.gameLoop != null && GameCanvas.phase2 == 1 && GameMidlet.gameLoop.menuOpen2);
            game = GameMidlet.gameLoop;
        }
        return game;
    }

    /** From the title menu: new game at the given difficulty, until the first city's screen. */
    static GameCanvas newGame(int difficulty) {
        start();
        key(FIRE);
        for (int i = 0; i < difficulty; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("first city", () -> GameCanvas.phase2 == 2 && game.fieldView);
        return game;
    }

    /** Presses and releases a key once the game takes input. */
    static void key(int keyCode) {
        onEventThread(() -> {
            game.keyPressed(keyCode);
            game.keyReleased(keyCode);
        });
    }

    static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    /** The right soft key. */
    static void ok() {
        onEventThread(() -> game.commandAction(game.okCommand, game));
    }

    /** The left soft key. */
    static void back() {
        onEventThread(() -> game.commandAction(game.backCommand, game));
    }

    /** Paints the current screen into an image on the event thread; a painter's exception fails the test. */
    static void paint() {
        onEventThread(() -> game.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics()));
    }

    /** Runs the action on the event thread when the game takes input, and rethrows what it throws. */
    static void onEventThread(Runnable action) {
        waitFor("input", () -> !GameCanvas.loading && !GameCanvas.busy2 && !game.drawing
                && (GameCanvas.phase2 != 1 || game.menuOpen2) && (GameCanvas.phase2 != 2 || game.cooldown <= 0));
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        GameMidlet.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread did not run the action");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError("on the event thread: " + thrown[0], thrown[0]);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
