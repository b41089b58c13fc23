/*
 * Starts the game and checks what the startup load leaves in place: resources 6 and 12, the
 * "Loading..." string in resource 2, level data 13 to 28 as byte[][] arrays, and an Integer in
 * resource 39. It then checks that the main menu shows with Play selected, and that Exit ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameHarness
{
    @Test
    public void startupLoadEndsOnMainMenuWithResourcesThenExitEndsTheMidlet()
    {
        startGame();
        GameMain game = GameMain.instance;
        assertNotNull(game.getResource(6));
        assertNotNull(game.getResource(12));
        assertEquals("Loading...", game.getResource(2).getString(0));
        for (int level = 13; level <= 28; level++)
        {
            assertTrue(game.getRawResource(level) instanceof byte[][]);
        }
        assertTrue(game.getRawResource(39) instanceof Integer);
        String text = screenText();
        assertTrue(text, text.contains("Play") && text.contains("High scores") && text.contains("Exit"));
        assertEquals("Play", selectedItem());

        choose("Exit");
        waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
    }
}
