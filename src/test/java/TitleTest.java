import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Continue with an empty slot, help and about, exit: the title menu's other entries. Exit ends
 * the MIDlet, so it runs last (the tests run in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /** Moves the title menu to the entry with UP/DOWN, as the player does. */
    private static void entry(int state) {
        GameCanvas game = Play.start();
        while (game.titleEntry != state) {
            Play.key(game.titleEntry < state ? Play.DOWN : Play.UP);
        }
    }

    @Test
    public void continueWithAnEmptySlotKeepsTheListOpen() {
        GameCanvas game = Play.start();
        entry(1);
        Play.key(Play.FIRE);
        assertTrue("slot list", game.slotListOpen);
        assertEquals(0, game.selectedSlot);
        Play.paint();
        // A new user's slot 0 holds no save.
        Play.key(Play.FIRE);
        assertTrue("slot list stays open", game.slotListOpen);
        assertEquals(1, GameCanvas.gamePhase);
        Play.back();
        assertFalse(game.slotListOpen);
        assertEquals(1, game.titleEntry);
    }

    @Test
    public void helpAndAboutShowAFormWhoseBackReturnsToTheGame() {
        GameCanvas game = Play.start();
        // Help by FIRE, about by FIRE and by OK (the soft key builds its own about form).
        int[][] presses = {{2, Play.FIRE}, {3, Play.FIRE}, {3, 0}};
        for (int[] press : presses) {
            entry(press[0]);
            if (press[1] == 0) {
                Play.ok();
            } else {
                Play.key(press[1]);
            }
            GameMidlet midlet = GameCanvas.midlet;
            Form form = midlet.form;
            assertNotNull("form for entry " + press[0], form);
            // Display.setCurrent only queues the switch on the event thread.
            Play.waitFor("form shown", () -> GameMidlet.display.getCurrent() == form);
            Play.onEventThread(() -> midlet.commandAction(midlet.exitCommand, form));
            Play.waitFor("game shown", () -> GameMidlet.display.getCurrent() == game);
            assertNull(midlet.form);
            Play.paint();
        }
    }

    @Test
    public void theExitEntryShowsTheCreditsAndEndsTheMidlet() {
        GameCanvas game = Play.start();
        GameMidlet midlet = GameCanvas.midlet;
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // Back on the title jumps to entry 4.
        Play.back();
        assertEquals(4, game.titleEntry);
        Play.key(Play.FIRE);
        assertEquals("credits", 9, GameCanvas.gamePhase);
        Play.paint();
        // The credits end in midlet.exit(): notifyDestroyed. MicroEmulator (started without
        // --quit) does not call System.exit then: it calls destroyApp, drops the MIDlet's context
        // and starts its launcher, so this JVM lives on.
        Play.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
