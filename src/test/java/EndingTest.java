import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The victory ending and the defeat ending: each test plays a new game from the title to its ending and back. */
public class EndingTest {
    private GameCanvas game;

    @Test
    public void victoryEndingUnlocksTheNextDifficulty() {
        game = Play.newGame(0);
        Play.marchOut();
        // A full garrison takes minutes to beat: empty city 6 is left a single recruit.
        Play.onEventThread(() -> game.cities[6].garrison = new int[]{1, 0, 0, 0, 0});
        Play.attackCity(6);
        // Owning the eleven other cities would take hours of play: they are made the player's, while the
        // battle holds the map still.
        Play.onEventThread(() -> {
            for (Progression city : game.cities) {
                if (city != game.cities[6]) {
                    city.faction = 0;
                }
            }
        });
        Play.key(Play.NUM7); // the 1001 recruits
        Play.strike(game.enemyUnits[0]);
        Play.waitFor("the victory ending", () -> GameCanvas.gamePhase == 5);
        assertNull(game.cities);
        Play.paint();
        Play.waitFor("the title", () -> GameCanvas.gamePhase == 1 && game.titleMenuReady);
        // Every save slot now holds the won game with difficulty 1 unlocked, and the title offers it.
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(0, game.progress[slot][0]);
        }
        assertEquals(1, game.highestDifficulty);
        Play.keys(Play.FIRE, Play.DOWN);
        assertEquals(1, game.difficultyChoice);
        Play.back();
    }

    @Test
    public void defeatEndingWhenTheLastCityFalls() {
        game = Play.newGame(0);
        Play.marchOut(); // the ruler takes every soldier: the city stands empty
        // An enemy hero walks up to the city (its walk is not played) and attacks; no one defends it.
        int enemy = game.cities[1].stationedGeneral;
        Play.onEventThread(() -> {
            game.generals[enemy].mapX = game.cities[0].mapX + 28;
            game.generals[enemy].mapY = game.cities[0].mapY + 34;
        });
        Play.waitFor("the attack on the city", () -> game.eventIndex == 50 + enemy * 100);
        Play.paint();
        Play.key(Play.FIRE);
        assertEquals(6, GameCanvas.gamePhase);
        assertNull(game.cities);
        Play.paint();
        Play.waitFor("the title", () -> GameCanvas.gamePhase == 1 && game.titleMenuReady);
    }
}
