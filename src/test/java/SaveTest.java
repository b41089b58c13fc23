/*
 * Covers saved games across the in-game menu, hiding the canvas and a full restart of the MIDlet,
 * and ends with the tutorial reached from Help. The methods run in name order against one running
 * game. b_ takes a snapshot of the board after one pair is played, and c_ and d_ compare the board
 * they get back against it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saved games, the in-game menu, leaving and coming back, the tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness
{
    /**
     * Static, because JUnit makes a new instance for each test method and the snapshot must
     * outlive b_.
     */
    private static byte[][][] saved;

    private static int savedRemaining;

    @BeforeClass
    public static void start()
    {
        startGame();
    }

    private static byte[][][] copyBoard()
    {
        // The board is taken as 8 by 5 stacks. Each stack is cloned so that later play cannot
        // change the snapshot.
        byte[][][] copy = new byte[8][5][];
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 5; y++)
            {
                copy[x][y] = MenuScreen.board[x][y].clone();
            }
        }
        return copy;
    }

    private static void assertBoardRestored()
    {
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 5; y++)
            {
                assertArrayEquals(saved[x][y], MenuScreen.board[x][y]);
            }
        }
        assertEquals(savedRemaining, MenuScreen.remaining);
    }

    @Test
    public void a_newAccountsFirstLevelShowsTheTutorialAndSkipStartsIt()
    {
        choose("Play");
        waitForScreen(19);
        press(FIRE);
        waitForScreen(24);
        press(FIRE);
        waitForBoard(2);
        // A new account's first level opens the tutorial. RIGHT then FIRE picks the option that
        // skips it.
        assertTrue(MenuScreen.showIntro);
        press(RIGHT);
        press(FIRE);
        waitForBoard(1);
        assertFalse(MenuScreen.showIntro);
        assertTrue(MenuScreen.remaining > 0);
    }

    @Test
    public void b_exitFromTheInGameMenuThenContinueGivesTheSameBoard()
    {
        // Playing one pair first makes the saved board differ from a fresh deal of the same level.
        int[] order = solve(MenuScreen.board, MenuScreen.remaining);
        select(order[0], order[1]);
        select(order[2], order[3]);
        saved = copyBoard();
        savedRemaining = MenuScreen.remaining;
        int time = MenuScreen.timeLeft;

        press(RIGHT_SOFT);
        waitForBoard(0);
        choose("Exit");
        waitForScreen(4);
        assertTrue(GameMain.hasSavedGame);
        layBoard();
        choose("Continue");
        waitForBoard(1);
        assertBoardRestored();
        // No time may be lost while the game is away.
        assertTrue(MenuScreen.timeLeft >= time);
        assertEquals(0, GameMain.currentLevel);
    }

    @Test
    public void c_hidingTheCanvasSavesAndShowsTheInGameMenuOnReturn()
    {
        Display display = Display.getDisplay(GameMidlet.instance);
        // The flag is cleared first, so the wait below passes only on a new save caused by hiding
        // the canvas.
        GameMain.hasSavedGame = false;
        display.setCurrent(new Form("away"));
        waitFor("the save on hide", () -> GameMain.hasSavedGame && MenuScreen.getState() == 0);
        // Byte 4 of the account0 record reads 1 once the game is saved there.
        assertEquals("saved in the account", 1, GameCanvas.readRecord("account0")[4]);
        display.setCurrent(GameMain.instance);
        waitFor("the canvas back", () -> GameMain.instance.isShown());
        // Lets the game handle being shown again before its menu is checked.
        sleep(200);
        assertEquals(0, MenuScreen.getState());
        assertEquals("Continue", selectedItem());
        press(FIRE);
        waitForBoard(1);
        assertBoardRestored();
    }

    @Test
    public void d_aRestartWithASavedGameContinuesIt()
    {
        press(RIGHT_SOFT);
        waitForBoard(0);
        choose("Sound: On");
        choose("Continue");
        waitForBoard(1);
        GameMain.instance.stop();
        waitFor("the MIDlet to end", () -> GameMidlet.instance == null);

        layBoard();
        // These fields are set opposite to the saved values, so the checks after the restart prove
        // the values were read back from storage.
        GameMain.soundEnabled = true;
        GameMain.firstPlay = true;
        GameMain.hasSavedGame = false;
        restartGame();
        assertFalse("sound setting kept", GameMain.soundEnabled);
        assertFalse("first play kept", GameMain.firstPlay);
        choose("Continue");
        waitForBoard(1);
        assertBoardRestored();
        winLevel();
        assertEquals(0, GameMain.currentLevel);
    }

    @Test
    public void e_tutorialFromHelpWalksItsPagesAndReturns()
    {
        press(RIGHT_SOFT);
        waitForScreen(4);
        choose("Help");
        waitForScreen(7);
        TextReader help = paintScreen();
        assertTrue(help.text.toString(), help.text.indexOf("Stopwatch mode") >= 0 && help.text.indexOf("Tutorial") >= 0);
        // The help text must end above the first menu item and not overlap it.
        assertTrue("help text ends at " + help.linesBottom + ", first item at " + help.itemTop, help.linesBottom <= help.itemTop);
        choose("Tutorial");
        waitForBoard(3);
        for (int page = 1; page < 7; page++)
        {
            press(FIRE);
            // Each FIRE moves one page forward, through pages 1 to 6.
            assertEquals(page, MenuScreen.phase);
        }
        press(LEFT);
        press(FIRE);
        assertEquals("back a page", 5, MenuScreen.phase);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // After stepping one page back and forward again, the last FIRE ends the tutorial on help
        // screen 7.
        waitForScreen(7);
    }
}
