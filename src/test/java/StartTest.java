import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start and new game: splash into the title menu, new game, the first city. */
public class StartTest {
    @Test
    public void newGameFromTheTitleReachesTheFirstCity() {
        GameCanvas game = Play.start();
        assertEquals(0, game.titleEntry);
        Play.key(Play.FIRE);
        assertTrue("difficulty box open", game.difficultyBoxOpen);
        Play.key(Play.FIRE);
        assertEquals("setup", 3, GameCanvas.gamePhase);
        Play.waitFor("play screen", () -> GameCanvas.gamePhase == 2);
        assertTrue(game.inCity);
        assertEquals(0, game.difficulty);
        assertEquals(0, game.currentCity);
        // Difficulty 0: the player's city, three enemy cities 1..3, the rest empty.
        assertEquals(0, game.cities[0].faction);
        for (int i = 1; i < 12; i++) {
            assertEquals(i < 4 ? i : -1, game.cities[i].faction);
        }
        int ruler = game.cities[0].stationedGeneral;
        assertTrue(game.generals[ruler].deployed && game.generals[ruler].faction == 0);
        for (int i = 1; i < 4; i++) {
            assertEquals(i, game.generals[game.cities[i].stationedGeneral].faction);
        }
        Play.paint();
    }
}
