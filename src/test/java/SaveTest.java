import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Save and continue: a game saved from the city's system menu comes back from the title as
 * saved, with its difficulty, the whole hero list and the hero's treasure bonuses.
 */
public class SaveTest {
    @Test
    public void aSavedGameContinuesAsSaved() {
        GameCanvas game = Play.start();
        // A new user has only difficulty 0 unlocked; phase (read from the saves) is the highest
        // unlocked difficulty, and winning a game to raise it would take minutes.
        Play.onEventThread(() -> game.highestDifficulty = 1);
        Play.newGame(1);
        assertEquals(1, game.difficulty);
        int city = game.currentCity;
        int hero = game.cities[city].stationedGeneral;
        // A treasure (id 10) in the city's treasury: finding or buying one takes long play.
        Play.onEventThread(() -> {
            game.cities[city].treasury[0] = 10;
            game.cities[city].treasureCount = 1;
        });

        // Treasury (building 7): take, the treasure, yes.
        Play.key(Play.UP);
        assertEquals(7, game.menuIndex);
        Play.keys(Play.FIRE, Play.DOWN, Play.FIRE);
        assertTrue("treasure list open", game.optionPageOpen && game.subIndex == 1);
        Play.keys(Play.FIRE, Play.LEFT);
        assertTrue("yes chosen", game.questionOpen && game.confirmYes);
        Play.key(Play.FIRE);
        assertEquals(10, game.generals[hero].treasures[0]);
        assertEquals(0, game.cities[city].treasureCount);
        int[] treasureBonus = game.generals[hero].treasureBonus.clone();
        assertTrue("treasure bonuses", treasureBonus[0] > 0 && treasureBonus[1] > 0 && treasureBonus[2] > 0);
        Play.paint();
        Play.back();
        assertFalse(game.actionMenuOpen);

        // City system menu: save into slot 1.
        Play.ok();
        assertTrue(game.systemMenuOpen);
        // Entries 5..14 of the hero list stand for heroes won later: filling more than five
        // entries by play would take many cities and battles.
        int[] list = new int[15];
        int[] count = new int[1];
        Play.onEventThread(() -> {
            for (int i = 5; i < 15; i++) {
                game.hiredHeroes[i] = i - 5;
            }
            System.arraycopy(game.hiredHeroes, 0, list, 0, 15);
            count[0] = game.hiredHeroCount;
        });
        Play.keys(Play.DOWN, Play.FIRE, Play.DOWN);
        assertTrue("slot chooser", game.slotListOpen && game.selectedSlot == 1);
        Play.paint();
        Play.key(Play.FIRE);
        assertFalse(game.systemMenuOpen);

        // Back to the title: system menu entry 4, yes.
        Play.ok();
        Play.keys(Play.UP, Play.UP);
        assertEquals(4, game.systemMenuIndex);
        Play.keys(Play.FIRE, Play.FIRE);
        assertEquals("title", 1, GameCanvas.gamePhase);
        assertEquals(0, game.difficulty);
        Play.paint();

        // Continue from slot 1.
        Play.keys(Play.DOWN, Play.FIRE, Play.DOWN);
        assertTrue("slot list", game.slotListOpen && game.selectedSlot == 1);
        Play.key(Play.FIRE);
        assertEquals("loading", 4, GameCanvas.gamePhase);
        Play.waitFor("loaded city", () -> GameCanvas.gamePhase == 2 && game.inCity);
        Play.paint();

        assertEquals("difficulty", 1, game.difficulty);
        assertEquals(count[0], game.hiredHeroCount);
        assertArrayEquals("hero list", list, game.hiredHeroes);
        assertEquals(city, game.currentCity);
        assertEquals(hero, game.cities[city].stationedGeneral);
        assertEquals(10, game.generals[hero].treasures[0]);
        assertArrayEquals("treasure bonuses", treasureBonus, game.generals[hero].treasureBonus);
    }
}
