import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Move, switch and attack, stratagems, the enemy's turn, the battle menu, the battle's result: the ruler marches out
 * with all the first city's troops and attacks a city; each test starts a new game from the title and leaves to it.
 */
public class BattleTest {
    private GameCanvas game;

    /** New game; the ruler attacks enemy city 1 (its general and 250 + 166 recruits, 125 + 83 of each other kind). */
    private void battle() {
        game = Play.newGame(0);
        Play.marchOut();
        Play.attackCity(1);
    }

    @After
    public void quitToTitle() {
        if (GameCanvas.gamePhase == 2) {
            while (game.inBattle && (game.aimingStratagem || game.selectedStratagem >= 0 || game.aimingStrike || game.menuOpen)) {
                Play.back();
            }
            Play.noStrikeOnScreen();
            Play.ok(); // the battle menu or the map menu; its last entry quits
            Play.keys(Play.UP, Play.FIRE, Play.FIRE);
            Play.waitFor("the title", () -> GameCanvas.gamePhase == 1);
        }
    }

    @Test
    public void moveSwitchAndAttack() {
        battle();
        // All five kinds marched, so five units stand; the last one set up is active and 7 goes round.
        assertEquals(4, game.activeUnit);
        Play.keys(Play.NUM7, Play.NUM7);
        assertEquals(1, game.activeUnit);
        Unit unit = game.playerUnits[1];
        Unit enemy = nearest(unit, false); // 208 or more soldiers outlast a strike of 501 infantry
        int x = unit.posX, y = unit.posY, energy = unit.energy;
        assertTrue(Play.stepToward(enemy) != 0);
        assertEquals(24, Math.abs(unit.posX - x) + Math.abs(unit.posY - y));
        int terrain = game.battleTerrain[unit.posY / 24 * 16 + unit.posX / 24] % 10;
        assertEquals("the step's cost", energy - game.moveCost[1][terrain] * 100 / game.playerStats[7], unit.energy);

        int direction = Play.approach(enemy);
        Play.noStrikeOnScreen();
        Play.keys(Play.NUM9, Play.FIRE); // no direction faced: FIRE asks for one
        assertTrue(game.aimingStrike);
        Play.key(direction);
        int hp = unit.hp, enemyHp = enemy.hp;
        energy = unit.energy;
        Play.key(Play.FIRE);
        assertTrue(enemy.hp < enemyHp);
        assertTrue("counter-attack", unit.hp < hp || enemy.hp <= 0); // unless units next to it joined and felled it
        assertEquals(energy - 9000, unit.energy);
        assertFalse(game.aimingStrike);
        Play.paint();

        // Energy limits the steps: walk on until a step is refused.
        for (int i = 0; i < 20; i++) {
            Play.noStrikeOnScreen();
            x = unit.posX;
            y = unit.posY;
            Play.key(y > 0 && game.freeTiles[(y / 24 - 1) * 16 + x / 24] ? Play.UP : Play.DOWN);
            if (game.message != null) {
                break;
            }
        }
        assertEquals("行动力不足", game.message);
        assertEquals(x, unit.posX);
        assertEquals(y, unit.posY);
    }

    @Test
    public void stratagems() {
        battle();
        // A battle starts at a charge of 45000; 50000 is needed.
        Play.back();
        assertEquals("计谋还未回复", game.message);
        assertEquals(-1, game.selectedStratagem);
        // The charge grows with the hero's intelligence, but filling it and learning a stratagem to level 10
        // would take minutes: both are set.
        Play.onEventThread(() -> {
            game.playerStats[9] = 50000;
            game.playerStats[4] = 10; // fire
        });
        Play.back();
        assertEquals(0, game.selectedStratagem);
        Play.paint();
        Play.key(Play.FIRE); // falling rocks, level 0
        assertEquals("10级以上方可使用", game.message);
        assertFalse(game.aimingStratagem);
        Play.keys(Play.DOWN, Play.FIRE); // fire: the cursor starts on a live enemy, from unit 2 on
        assertTrue(game.aimingStratagem);
        Unit archers = game.enemyUnits[2];
        assertEquals(archers.posX / 24, game.targetCol);
        assertEquals(archers.posY / 24, game.targetRow);
        Play.key(Play.LEFT); // aim one cell aside: the archers stay in the area
        assertEquals(1, Math.abs(archers.posX / 24 - game.targetCol));
        Play.paint();

        int[] hp = new int[5];
        for (int i = 0; i < 5; i++) {
            hp[i] = game.enemyUnits[i].hp;
        }
        int gold = game.playerStats[8];
        Play.key(Play.FIRE);
        assertEquals(0, game.playerStats[9]);
        assertEquals("level 10 costs 100 gold", gold - 100, game.playerStats[8]);
        for (int i = 0; i < 5; i++) {
            Unit enemy = game.enemyUnits[i];
            boolean hit = Math.abs(enemy.posX / 24 - game.targetCol) < 2 && Math.abs(enemy.posY / 24 - game.targetRow) < 2;
            assertEquals("enemy unit " + i + " in the 3x3 area", hit, enemy.hp < hp[i]);
        }
        Play.paint();

        // The charge is spent, and so is the gold the hero carried.
        Play.waitFor("no stratagem on screen", () -> !game.stratagemPlaying);
        Play.onEventThread(() -> game.playerStats[9] = 50000); // set again, as above
        Play.back();
        Play.keys(Play.DOWN, Play.FIRE);
        assertEquals("携带黄金不足", game.message);
        assertFalse(game.aimingStratagem);
    }

    @Test
    public void enemyTurn() {
        battle();
        // Far from every unit, enemy units at full energy advance on unit 2.
        Unit target = game.playerUnits[2];
        int[] distance = new int[5];
        for (int i = 0; i < 5; i++) {
            distance[i] = distance(game.enemyUnits[i], target);
        }
        Play.waitFor("an enemy step toward unit 2", () -> {
            for (int i = 0; i < 5; i++) {
                if (distance(game.enemyUnits[i], target) < distance[i]) {
                    return true;
                }
            }
            return false;
        });

        // Next to a unit, it strikes without a key pressed.
        Play.approach(nearest(game.playerUnits[game.activeUnit], true));
        int total = hp();
        Play.waitFor("an enemy strike", () -> hp() < total);
        assertTrue(game.strikePlaying);
        assertTrue(game.actingEnemy >= 0);
        Play.paint();
    }

    @Test
    public void battleMenu() {
        battle();
        Play.ok();
        assertTrue(game.menuOpen);
        assertEquals(0, game.menuIndex);
        Play.paint();
        Play.key(Play.FIRE); // continue
        assertFalse(game.menuOpen);

        Play.ok();
        Play.keys(Play.DOWN, Play.FIRE); // unit information
        assertTrue(game.unitInfoOpen);
        Play.paint();
        Play.back();
        assertFalse(game.unitInfoOpen);
        assertTrue(game.menuOpen);

        Unit unit = game.playerUnits[game.activeUnit];
        int team = unit.facing, energy = unit.energy;
        Play.keys(Play.DOWN, Play.FIRE); // facing: left or right
        assertTrue(game.facingDialogOpen);
        Play.paint();
        Play.keys(Play.DOWN, Play.FIRE);
        assertEquals(-team, unit.facing);
        assertEquals(energy - 8000, unit.energy);
        assertFalse(game.menuOpen);

        // Help and stratagem help are forms; their back command returns to the battle.
        Play.ok();
        Play.keys(Play.DOWN, Play.DOWN, Play.DOWN);
        for (int entry = 3; entry <= 4; entry++) {
            assertEquals(entry, game.menuIndex);
            Play.key(Play.FIRE);
            GameMidlet midlet = GameCanvas.midlet;
            assertNotNull(midlet.form);
            Play.onEventThread(() -> assertSame(midlet.form, GameMidlet.display.getCurrent()));
            Play.onEventThread(() -> midlet.commandAction(midlet.exitCommand, midlet.form));
            assertNull(midlet.form);
            Play.onEventThread(() -> assertSame(game, GameMidlet.display.getCurrent()));
            Play.key(Play.DOWN);
        }

        assertEquals(5, game.menuIndex); // back to the title, asked first
        Play.key(Play.FIRE);
        assertTrue(game.questionOpen);
        Play.paint();
        Play.answerYes();
        assertEquals(1, GameCanvas.gamePhase);
        assertNull(game.cities);
    }

    @Test
    public void battleResult() {
        game = Play.newGame(0);
        Play.marchOut();
        Roamer hero = game.generals[game.currentHero];
        int[] troops = hero.troops.clone();
        int exp = hero.exp;
        // A full garrison takes minutes to beat: empty city 6 is left a single recruit.
        Play.onEventThread(() -> game.cities[6].garrison = new int[]{1, 0, 0, 0, 0});
        Play.attackCity(6);
        int gold = game.gold;
        Play.key(Play.NUM7); // the 1001 recruits
        Play.strike(game.enemyUnits[0]);
        Play.waitFor("the result", () -> game.battleOutcome == 1);
        assertFalse(game.inBattle);
        assertEquals("a neutral city holds no funds to take", gold, game.gold);
        assertArrayEquals("our losses", new int[5], game.playerCasualties);
        assertArrayEquals("enemy losses", new int[]{1, 0, 0, 0, 0}, game.enemyCasualties);
        assertArrayEquals(troops, hero.troops);
        assertEquals("2 per enemy soldier", exp + 2, hero.exp);
        assertEquals(0, game.cities[6].faction);
        assertEquals(-1, game.cities[6].stationedGeneral);
        assertEquals(2, game.ownCityCount);
        assertEquals(6, game.ownCities[1]);
        closeResults();

        // An enemy hero walks up to the new city (its walk is not played); no one defends it and it falls.
        Roamer enemy = game.generals[game.cities[1].stationedGeneral];
        gold = game.gold;
        Play.onEventThread(() -> {
            enemy.mapX = game.cities[6].mapX + 28;
            enemy.mapY = game.cities[6].mapY + 34;
        });
        Play.waitFor("the attack on city 6", () -> game.eventIndex == 56 + game.cities[1].stationedGeneral * 100);
        Play.paint();
        Play.key(Play.FIRE);
        assertEquals(2, game.battleOutcome);
        assertEquals(1, game.cities[6].faction);
        assertEquals(1, game.ownCityCount);
        assertEquals(-1, game.ownCities[1]);
        assertEquals(gold, game.gold);
        closeResults();
        assertEquals("still playing", 2, GameCanvas.gamePhase);
    }

    /** The player's soldiers in hundredths. */
    private int hp() {
        int hp = 0;
        for (Unit unit : game.playerUnits) {
            hp += unit.hp;
        }
        return hp;
    }

    /** The live enemy unit nearest to a unit, archers left out or not. */
    private Unit nearest(Unit unit, boolean archers) {
        Unit best = null;
        for (Unit enemy : game.enemyUnits) {
            if (enemy.inPlay && (archers || enemy.type != 2) && (best == null || distance(enemy, unit) < distance(best, unit))) {
                best = enemy;
            }
        }
        return best;
    }

    private static int distance(Unit a, Unit b) {
        return Math.abs(a.posX - b.posX) + Math.abs(a.posY - b.posY);
    }

    /** Pages through the result screens with FIRE, painting each. */
    private void closeResults() {
        for (int i = 0; i < 4 && (game.battleOutcome > 0 || game.battleResult >= 0); i++) {
            Play.paint();
            Play.key(Play.FIRE);
        }
        assertEquals(0, game.battleOutcome);
        assertEquals(-1, game.battleResult);
    }
}
