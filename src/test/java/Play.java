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
            waitFor("title menu", () -> GameMidlet.gameLoop != null && GameCanvas.gamePhase == 1 && GameMidlet.gameLoop.titleMenuReady);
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
        waitFor("first city", () -> GameCanvas.gamePhase == 2 && game.inCity);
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
        waitFor("input", () -> !GameCanvas.loading && !GameCanvas.busy && !game.drawing
                && (GameCanvas.gamePhase != 1 || game.titleMenuReady) && (GameCanvas.gamePhase != 2 || game.buildFade <= 0));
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
        waitFor(what, 30, condition);
    }

    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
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

    /** Answers the open yes/no question with yes. */
    static void answerYes() {
        if (!game.confirmYes) {
            key(LEFT);
        }
        key(FIRE);
    }

    /** From the first city's screen: at the gate the ruler takes all the city's troops, then marches out. */
    static void marchOut() {
        keys(DOWN, FIRE, FIRE); // the gate, its menu, transfer troops
        for (int kind = 0; kind < 5; kind++) {
            key(FIRE);
            for (int i = 0; i < 11; i++) {
                key(RIGHT);
            }
            key(FIRE);
            answerYes();
            key(DOWN);
        }
        back();
        keys(DOWN, FIRE, FIRE); // march out, with no gold
        answerYes();
        waitFor("the map", () -> !game.inCity && !game.inBattle && game.currentHero >= 0);
    }

    /**
     * Sets the marching hero at the edge of a city's gate (the walk there is not played), walks in, says yes to
     * the attack and skips the opening view of the battle field.
     */
    static void attackCity(int city) {
        onEventThread(() -> {
            game.generals[game.currentHero].mapX = game.cities[city].mapX - 16;
            game.generals[game.currentHero].mapY = game.cities[city].mapY - 8;
        });
        onEventThread(() -> game.keyPressed(RIGHT)); // a hero walks on the map while its key is down
        waitFor("the gate of city " + city, () -> game.eventIndex == city);
        onEventThread(() -> game.keyReleased(RIGHT));
        answerYes();
        waitFor("the battle", () -> game.inBattle);
        back();
        waitFor("the battle to take keys", () -> game.introPanTimer == 0);
    }

    /** Waits out a strike's or stratagem's animation in battle, which drops the keys. */
    static void noStrikeOnScreen() {
        waitFor("no strike on screen", () -> !game.strikePlaying && !game.stratagemPlaying);
    }

    /** One step of the active battle unit toward an enemy unit; returns the key, or 0 if it stands next to it or fell. */
    static int stepToward(Unit enemy) {
        noStrikeOnScreen();
        Unit unit = game.playerUnits[game.activeUnit];
        int dx = (enemy.posX - unit.posX) / 24, dy = (enemy.posY - unit.posY) / 24;
        if (Math.abs(dx) + Math.abs(dy) == 1 || enemy.hp <= 0) {
            return 0;
        }
        int[][] ways = Math.abs(dx) >= Math.abs(dy)
                ? new int[][]{{Integer.signum(dx), 0}, {0, Integer.signum(dy)}, {0, 1}, {0, -1}}
                : new int[][]{{0, Integer.signum(dy)}, {Integer.signum(dx), 0}, {1, 0}, {-1, 0}};
        for (int[] way : ways) {
            int col = unit.posX / 24 + way[0], row = unit.posY / 24 + way[1];
            if (way[0] + way[1] != 0 && col >= 0 && col < 16 && row >= 0 && row < 16 && game.freeTiles[row * 16 + col]) {
                int cost = game.moveCost[unit.type][game.battleTerrain[row * 16 + col] % 10] * 100 / game.playerStats[7];
                waitFor("energy for a step", () -> unit.energy >= cost || enemy.hp <= 0);
                if (enemy.hp <= 0) {
                    return 0;
                }
                int keyCode = way[0] > 0 ? RIGHT : way[0] < 0 ? LEFT : way[1] > 0 ? DOWN : UP;
                key(keyCode);
                return keyCode;
            }
        }
        throw new AssertionError("no free cell toward the enemy");
    }

    /** Walks the active battle unit next to an enemy unit; returns the key of the direction to it, 0 if it fell. */
    static int approach(Unit enemy) {
        for (int i = 0; i < 40; i++) {
            if (stepToward(enemy) == 0) {
                if (enemy.hp <= 0) {
                    return 0;
                }
                Unit unit = game.playerUnits[game.activeUnit];
                return enemy.posX > unit.posX ? RIGHT : enemy.posX < unit.posX ? LEFT : enemy.posY > unit.posY ? DOWN : UP;
            }
        }
        throw new AssertionError("the enemy unit stays out of reach");
    }

    /** Walks the active battle unit (not the archers) next to an enemy unit and strikes it: 9, FIRE, direction, FIRE. */
    static void strike(Unit enemy) {
        Unit unit = game.playerUnits[game.activeUnit];
        for (int i = 0; i < 5; i++) {
            int direction = approach(enemy), energy = unit.energy;
            noStrikeOnScreen();
            if (enemy.hp <= 0) {
                return; // felled striking one of ours
            }
            keys(NUM9, FIRE, direction, FIRE);
            if (unit.energy < energy - 8000) {
                return;
            }
            if (game.aimingStrike) {
                back(); // the enemy stepped away
            }
        }
        throw new AssertionError("no strike");
    }
}
