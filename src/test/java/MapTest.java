import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The world map. Each test starts a new game at difficulty 0 and marches the ruler out of
 * city 0 through its gate; he then stands at (160, 96), on city 0's gate. Screen.txt is plain
 * ground, so every step costs the same.
 *
 * Two random things are kept out of the tests that are not about them, each by the one value that
 * decides it: the encounter rolled at the end of each step (random(150) < stepCount * 6, so the
 * ruler's stepCount starts far below 0) and the enemy heroes' roaming (their action power starts
 * spent, so they rest; the test of passing time sees them roam first).
 */
public class MapTest {
    /** One map cell: a step moves a hero 16 px across and 8 px up or down. */
    private static final int CELL_X = 16, CELL_Y = 8;
    private GameCanvas game;
    private Roamer ruler;

    @Test
    public void stepsCostActionPowerTheCameraFollowsAGateRaisesItsCityEvent() {
        newGameWithTheRulerOut(true);
        Play.paint();
        int x = ruler.mapX, y = ruler.mapY;
        assertEquals(30000, ruler.actionPower);
        // A step on plain ground (terrain 0) costs costs[0] * 100 / 2, taken with its first
        // quarter-step; each later tick gives statLevels[2] back. Read between two ticks of the loop.
        int cost = game.stepCosts[0] * 100 / 2;
        int[] seen = new int[2];
        Play.onEventThread(() -> game.keyPressed(Play.RIGHT));
        Play.waitFor("first quarter-step", () -> {
            synchronized (game) {
                seen[0] = ruler.frame;
                seen[1] = ruler.actionPower;
                return seen[0] != 0;
            }
        });
        Play.onEventThread(() -> game.keyReleased(Play.RIGHT));
        assertEquals(30000 - cost + (seen[0] - 1) * ruler.statLevels[2], seen[1]);
        Play.waitFor("the end of the cell", () -> ruler.frame == 0);
        assertEquals(x + CELL_X, ruler.mapX);
        assertEquals(y + CELL_Y, ruler.mapY);
        assertCameraOn(ruler.mapX, ruler.mapY);
        Play.paint();

        // Without the action power for a step he stays and is told so; held on, the key walks him
        // once the ticks have given it back. (The test takes his action power away.)
        atomically(() -> ruler.actionPower = 0);
        Play.onEventThread(() -> game.keyPressed(Play.LEFT));
        Play.waitFor("refusal", () -> "行动力不足".equals(game.message));
        assertEquals(x + CELL_X, ruler.mapX);
        Play.waitFor("the step once refilled", () -> ruler.mapX != x + CELL_X);
        Play.onEventThread(() -> game.keyReleased(Play.LEFT));
        Play.waitFor("the end of the cell", () -> ruler.frame == 0);
        assertEquals(x, ruler.mapX);
        assertEquals(y, ruler.mapY);

        // UP from here is into city 0's gate: no step but the city's event ("enter?"); No keeps
        // him on the map.
        hold(Play.UP, "city 0's gate", () -> game.eventIndex >= 0);
        assertEquals(0, game.eventIndex);
        assertEquals(x, ruler.mapX);
        Play.paint();
        answer(false);
        assertEquals(-1, game.eventIndex);
        assertFalse(game.inCity);
        assertSame(ruler, hero());
    }

    @Test
    public void freeScrollShowsHeroesAndCities_7SwitchesHero() {
        newGameWithTheRulerOut(true);
        int rulerIndex = game.currentHero;
        Play.key(Play.NUM9);
        assertTrue(game.freeScroll);
        // The cursor starts on the ruler's cell; FIRE shows him.
        assertEquals(5, game.cursorCol);
        assertEquals(13, game.cursorRow);
        Play.key(Play.FIRE);
        assertTrue(game.infoOpen);
        assertEquals(rulerIndex, game.inspectTarget);
        Play.paint();
        Play.back();
        assertFalse(game.infoOpen);
        // On the staggered map UP goes up-right and LEFT up-left: twice each reaches city 0.
        Play.keys(Play.UP, Play.LEFT, Play.UP, Play.LEFT);
        assertEquals(5, game.cursorCol);
        assertEquals(9, game.cursorRow);
        Play.key(Play.FIRE);
        assertTrue(game.infoOpen);
        assertEquals("city 0, as 20 + its index", 20, game.inspectTarget);
        Play.paint();
        Play.back();
        // The camera follows the cursor, here at cell (7, 13), map point (7 * 32, 13 * 8); on empty
        // ground FIRE finds no one.
        Play.keys(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT);
        assertEquals(7, game.cursorCol);
        assertEquals(13, game.cursorRow);
        assertCameraOn(7 * 32, 13 * 8);
        Play.onEventThread(() -> game.keyPressed(Play.FIRE));
        assertFalse(game.infoOpen);
        assertEquals("shown while FIRE is down", "没有敌人", game.message);
        Play.paint();
        Play.onEventThread(() -> game.keyReleased(Play.FIRE));
        Play.back();
        assertFalse(game.freeScroll);
        assertCameraOn(ruler.mapX, ruler.mapY);

        // A second hero: Back, "回城" (1), city 0; hire at the tavern (menu 8); march him out.
        Play.back();
        Play.key(Play.RIGHT);
        assertEquals(1, game.returnMenuIndex);
        Play.keys(Play.FIRE, Play.FIRE);
        assertTrue(game.inCity);
        pressUntil(() -> game.menuIndex == 8, Play.UP);
        Play.key(Play.FIRE);
        int second = game.tavernGeneral;
        answer(true);
        answer(true);
        assertEquals(second, game.cities[0].stationedGeneral);
        Play.back();
        marchOut();
        assertEquals(second, game.currentHero);
        Roamer secondHero = hero();

        Play.key(Play.NUM7);
        assertEquals(rulerIndex, game.currentHero);
        assertCameraOn(ruler.mapX, ruler.mapY);
        Play.paint();
        Play.key(Play.NUM7);
        assertEquals(second, game.currentHero);
        assertCameraOn(secondHero.mapX, secondHero.mapY);
    }

    @Test
    public void ownCityGateEntersItAnotherCityGateStartsABattle() {
        newGameWithTheRulerOut(true);
        int rulerIndex = game.currentHero;
        int gold = game.gold, carried = ruler.carriedGold;
        hold(Play.UP, "city 0's gate", () -> game.eventIndex >= 0);
        assertEquals(0, game.eventIndex);
        answer(true);
        Play.waitFor("city screen", () -> game.inCity);
        assertEquals(0, game.currentCity);
        assertEquals(rulerIndex, game.cities[0].stationedGeneral);
        assertTrue(ruler.stationed);
        assertEquals(-1, game.currentHero);
        assertEquals("the gold he carried goes to the treasury", gold + carried, game.gold);
        assertEquals(0, ruler.carriedGold);
        Play.paint();

        // Out again and across to the neutral city 7 at (384, 120): 10 cells RIGHT, 4 UP, its gate.
        marchOut();
        walk(Play.RIGHT, 10);
        walk(Play.UP, 4);
        hold(Play.UP, "city 7's gate", () -> game.eventIndex >= 0);
        assertEquals(7, game.eventIndex);
        assertEquals(-1, game.cities[7].faction);
        Play.paint();
        answer(true);
        Play.waitFor("battle", () -> game.inBattle);
        assertEquals(2, GameCanvas.gamePhase);
        assertEquals((7 + 20) * 100 + rulerIndex, game.battleId);
        Play.paint();
    }

    @Test
    public void foundGoldABandDeclinedOrRecruited_meetingAnEnemyHeroStartsABattle() {
        newGameWithTheRulerOut(true);
        int rulerIndex = game.currentHero;
        // A band: "是否剿灭？" No, and it is gone.
        encounter(false);
        assertTrue(game.questionOpen);
        Play.paint();
        answer(false);
        assertFalse(game.questionOpen);

        // Found gold: FIRE puts it into the gold he carries.
        encounter(true);
        int found = game.eventAmount, carried = ruler.carriedGold;
        assertTrue(found >= 220);
        Play.paint();
        Play.key(Play.FIRE);
        assertFalse(game.treasureFound);
        assertEquals(carried + found, ruler.carriedGold);

        // A band to fight: whether it gives in instead is random(6000) against (statLevels[2] +
        // treasureBonus[2]) * 40; the test sets his leadership statLevels[2] to 150, so it always does. Taken
        // in, every troop type grows by the band and he gains 9 experience a man.
        encounter(false);
        int band = game.eventAmount, exp = ruler.exp;
        int[] troops = ruler.troops.clone();
        atomically(() -> ruler.statLevels[2] = 150);
        answer(true);
        assertTrue(game.surrenderOffered);
        Play.paint();
        answer(true);
        assertFalse(game.questionOpen || game.surrenderOffered);
        for (int i = 0; i < 5; i++) {
            assertEquals(troops[i] + band, ruler.troops[i]);
        }
        assertEquals(exp + 9 * band, ruler.exp);

        // Meeting an enemy hero: where roaming takes him is random, so the test sets city 1's
        // general down one cell ahead (RIGHT) of the ruler.
        int enemyIndex = game.cities[1].stationedGeneral;
        Roamer enemy = game.generals[enemyIndex];
        atomically(() -> {
            enemy.mapX = ruler.mapX + CELL_X;
            enemy.mapY = ruler.mapY + CELL_Y;
        });
        hold(Play.RIGHT, "meeting", () -> game.eventIndex >= 0);
        assertEquals(5000 + enemyIndex * 100 + rulerIndex, game.eventIndex);
        assertEquals(game.heroNames[rulerIndex] + "与" + game.heroNames[enemyIndex] + "遭遇！进入战场", game.message);
        Play.paint();
        Play.key(Play.FIRE);
        Play.waitFor("battle", () -> game.inBattle);
        assertEquals(enemyIndex * 100 + rulerIndex, game.battleId);
        Play.paint();
    }

    @Test
    public void monthsAndYearsPayIncomeAndGrowCities_enemiesRoam() {
        newGameWithTheRulerOut(false);
        int[][] start = new int[15][];
        for (int i = 0; i < 15; i++) {
            start[i] = new int[]{game.generals[i].mapX, game.generals[i].mapY};
        }
        Play.waitFor("an enemy hero on the move", () -> {
            for (int i = 0; i < 15; i++) {
                Roamer g = game.generals[i];
                if (g.faction > 0 && !g.stationed && (g.mapX != start[i][0] || g.mapY != start[i][1])) {
                    return true;
                }
            }
            return false;
        });

        // Now they rest, so that none crosses the ruler while the months pass.
        restEnemies();

        // A month is 20 clock ticks of 10 frames, about 6 s. At its end city 0 pays 500 for its
        // town hall into the gold and its recruit office adds 40 recruits; enemy city 1 saves 300
        // (applyTurn).
        int year = game.date[0], month = game.date[1];
        int gold = game.gold, recruits = game.cities[0].reserves[0], funds = game.cities[1].funds;
        Play.waitFor("next month", () -> game.date[1] != month);
        assertEquals(year, game.date[0]);
        assertEquals(month + 1, game.date[1]);
        assertEquals(gold + 500, game.gold);
        assertEquals(recruits + 40, game.cities[0].reserves[0]);
        assertEquals(funds + 300, game.cities[1].funds);
        Play.paint();

        // Twelve months make a year: the test sets the month to December (11) and waits for its end.
        atomically(() -> game.date[1] = 11);
        Play.waitFor("new year", () -> game.date[0] != year);
        assertEquals(0, game.date[1]);
        assertEquals(gold + 1000, game.gold);
        Play.paint();
    }

    @Test
    public void mapMenuClosesSavesShowsHeroAndCitiesHelpsAndReturnsToTitle() throws Exception {
        newGameWithTheRulerOut(true);
        int rulerIndex = game.currentHero;
        Play.ok();
        assertTrue(game.mapMenuOpen);
        Play.paint();
        mapMenu(0);
        assertFalse(game.mapMenuOpen);

        // Save: slot list, slot 0.
        mapMenu(1);
        assertTrue(game.slotListOpen);
        Play.paint();
        Play.key(Play.FIRE);
        assertFalse(game.mapMenuOpen);
        assertArrayEquals(new int[]{0, game.date[0], game.date[1]}, game.progress[0]);
        RecordStore store = RecordStore.openRecordStore("temp0", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertEquals(2258, record.length);
        assertEquals("gold, bytes 11-14", game.gold, new DataInputStream(new ByteArrayInputStream(record, 11, 4)).readInt());

        // Hero screen: levels, leadership (statLevels[2], whose cap is above 50 for every hero).
        mapMenu(2);
        assertTrue(game.infoOpen);
        assertEquals(rulerIndex, game.inspectTarget);
        Play.paint();
        Play.key(Play.FIRE);
        assertTrue(game.actionMenuOpen);
        Play.paint();
        Play.keys(Play.DOWN, Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue(game.optionPageOpen);
        Play.paint();
        int cost = 6 * (ruler.statLevels[2] + 50 - ruler.statCaps[2]) + 12;
        Play.key(Play.FIRE);
        assertEquals("经验还不够哦", game.message);
        assertEquals(50, ruler.statLevels[2]);
        atomically(() -> ruler.exp = cost); // as a battle would give it
        Play.key(Play.FIRE);
        assertEquals(51, ruler.statLevels[2]);
        assertEquals(0, ruler.exp);
        Play.back();
        Play.back();
        Play.back();
        assertFalse(game.infoOpen);
        Play.back();
        assertFalse(game.mapMenuOpen);

        // City info: the overview map, then a city's details (own city 0, enemy city 1).
        mapMenu(3);
        assertTrue(game.cityOverviewOpen);
        assertEquals(0, game.selectedCity);
        Play.paint();
        Play.key(Play.FIRE);
        assertTrue(game.cityDetailOpen);
        Play.paint();
        Play.key(Play.FIRE);
        Play.key(Play.RIGHT);
        assertEquals(1, game.selectedCity);
        Play.key(Play.FIRE);
        assertTrue(game.cityDetailOpen);
        Play.paint();
        Play.back();
        Play.back();
        Play.back();
        assertFalse(game.cityOverviewOpen || game.mapMenuOpen);

        // Help: a form, whose back command returns to the game.
        mapMenu(4);
        GameMidlet midlet = GameCanvas.midlet;
        assertNotNull(midlet.form);
        Play.waitFor("help form shown", () -> GameMidlet.display.getCurrent() == midlet.form);
        Play.onEventThread(() -> midlet.commandAction(midlet.exitCommand, midlet.form));
        assertNull(midlet.form);
        Play.waitFor("game shown", () -> GameMidlet.display.getCurrent() == game);
        Play.back();
        assertFalse(game.mapMenuOpen);

        // Back to the title, yes preset.
        mapMenu(5);
        assertTrue(game.questionOpen);
        Play.paint();
        Play.key(Play.FIRE);
        assertEquals(1, GameCanvas.gamePhase);
    }

    /**
     * From wherever the last test left the game, back to the title and a new game; the enemy
     * heroes rest if asked, then the ruler marches out of city 0 with some gold.
     */
    private void newGameWithTheRulerOut(boolean enemiesRest) {
        game = Play.start();
        toTitle();
        Play.newGame(0);
        if (enemiesRest) {
            restEnemies();
        }
        ruler = game.generals[game.cities[0].stationedGeneral];
        int gold = game.gold;
        marchOut();
        assertSame(ruler, hero());
        int carried = gold - game.gold;
        assertTrue(carried > 0);
        assertEquals(100 + carried, ruler.carriedGold);
        atomically(() -> ruler.stepCount = -1000);
    }

    /** Spends the enemy heroes' action power, so that they rest where they stand. */
    private void restEnemies() {
        atomically(() -> {
            for (Roamer g : game.generals) {
                if (g.faction > 0) {
                    g.actionPower = -1000000;
                }
            }
        });
    }

    /** City screen: the gate (menu 9), march out, one step of gold to carry (RIGHT), yes. */
    private void marchOut() {
        pressUntil(() -> game.menuIndex == 9, Play.DOWN);
        Play.keys(Play.FIRE, Play.DOWN, Play.FIRE);
        assertTrue(game.marchingOut);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        answer(true);
        Play.waitFor("map", () -> !game.inCity);
    }

    /** The map menu (OK) at the given entry, chosen with FIRE. */
    private void mapMenu(int entry) {
        if (!game.mapMenuOpen) {
            Play.ok();
        }
        pressUntil(() -> game.systemMenuIndex == entry, Play.DOWN);
        Play.key(Play.FIRE);
    }

    /** Quits to the title through the menu of the map, the city screen or a battle. */
    private void toTitle() {
        if (GameCanvas.gamePhase != 2) {
            return;
        }
        if (game.inBattle) {
            if (game.introPanTimer > 0) {
                Play.back(); // skips the opening pan
            }
            Play.waitFor("battle input", () -> game.introPanTimer == 0 && !game.stratagemPlaying && !game.strikePlaying);
            Play.ok();
            Play.key(Play.UP); // the last entry
        } else if (game.inCity) {
            Play.ok();
            pressUntil(() -> game.systemMenuIndex == 4, Play.DOWN);
        } else {
            Play.ok();
            pressUntil(() -> game.systemMenuIndex == 5, Play.DOWN);
        }
        Play.ok();
        Play.ok(); // yes is preset
        Play.waitFor("title", () -> GameCanvas.gamePhase == 1);
    }

    /**
     * Steps one cell to and fro with the end-of-step encounter made certain (the one value that
     * decides it: stepCount 25 gives random(150) < 26 * 6) until it is found gold (or a band).
     * The other kind is taken or declined.
     */
    private void encounter(boolean foundGold) {
        for (int i = 0; i < 40; i++) {
            atomically(() -> ruler.stepCount = 25);
            walk(i % 2 == 0 ? Play.RIGHT : Play.LEFT, 1);
            Play.waitFor("encounter", () -> game.questionOpen || game.treasureFound);
            if (game.treasureFound == foundGold) {
                return;
            }
            if (game.treasureFound) {
                Play.key(Play.FIRE);
            } else {
                answer(false);
            }
        }
        fail("no " + (foundGold ? "found gold" : "band") + " in 40 encounters");
    }

    /** Holds an arrow until the hero has started the given number of cells; he ends the last. */
    private void walk(int key, int cells) {
        Roamer hero = hero();
        int x = hero.mapX;
        hold(key, cells + " cells", () -> Math.abs(hero.mapX - x) > CELL_X * (cells - 1));
        Play.waitFor("the end of the cell", () -> hero.frame == 0);
    }

    private void hold(int key, String until, BooleanSupplier condition) {
        Play.onEventThread(() -> game.keyPressed(key));
        Play.waitFor(until, condition);
        Play.onEventThread(() -> game.keyReleased(key));
    }

    /** Sets yes or no on the open question (LEFT toggles it) and confirms with FIRE. */
    private void answer(boolean yes) {
        if (game.confirmYes != yes) {
            Play.key(Play.LEFT);
        }
        assertEquals(yes, game.confirmYes);
        Play.key(Play.FIRE);
    }

    /** Presses the key until the cursor is where the condition wants it, at most 16 times. */
    private static void pressUntil(BooleanSupplier there, int key) {
        for (int i = 0; !there.getAsBoolean(); i++) {
            assertTrue("cursor did not get there", i < 16);
            Play.key(key);
        }
    }

    /** Changes the game's state on the event thread, between two ticks of the game loop. */
    private void atomically(Runnable change) {
        Play.onEventThread(() -> {
            synchronized (game) {
                change.run();
            }
        });
    }

    private Roamer hero() {
        return game.generals[game.currentHero];
    }

    /** The camera centres the given map point, within the 1024 px map. */
    private void assertCameraOn(int x, int y) {
        assertEquals("camera x", Math.max(0, x - GameCanvas.screenWidth / 2), game.cameraX);
        assertEquals("camera y", Math.max(0, y - GameCanvas.screenHeight / 2), game.cameraY);
    }
}
