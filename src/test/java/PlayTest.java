/*
 * Plays levels from group select to result, in one running game. NAME_ASCENDING runs the methods
 * in name order, and each one starts from the screen and state the previous one left. For the two
 * c_ methods, c_aDeal runs before c_hint, and c_hint plays the level that c_aDeal dealt. Screen
 * numbers are checked as the test sees them: 4 is the main menu, 24 the group select and 34 the
 * lost-level screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level played from the group select to its result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness
{
    @BeforeClass
    public static void start()
    {
        startGame();
    }

    @Test
    public void a_lockedGroupDoesNotStart()
    {
        choose("Play");
        // A new account passes through screen 19 before the group select.
        waitForScreen(19);
        press(FIRE);
        waitForScreen(24);
        press(RIGHT);
        // RIGHT moves to the second group, which is still locked at this point.
        assertEquals(1, GameMain.currentGroup);
        assertTrue(screenText(), screenText().contains("Locked"));
        press(FIRE);
        // Gives the game thread time to act on FIRE, so the checks below would catch a move to
        // another screen.
        sleep(300);
        assertEquals(24, GameScreen.currentScreen);
        assertEquals(GameMain.STATE_GAME, GameMain.getState());
        press(LEFT);
        press(RIGHT_SOFT);
        waitForScreen(4);
    }

    @Test
    public void b_timedGroupWonOpensTheNextGroupAndKeepsItsBest()
    {
        choose("Mode: Stopwatch");
        assertEquals(1, MenuScreen.getMode());
        // After switching, the item shows the mode that choosing it again would pick.
        assertEquals("Mode: Timed", selectedItem());
        // The mode is reset in memory and the account is reloaded. Getting 1 back proves that the
        // choice was written with the account.
        MenuScreen.setMode(0);
        GameMain.instance.loadAccount(0);
        assertEquals("the mode is saved with the account", 1, MenuScreen.getMode());

        choose("Play");
        waitForScreen(24);
        startFirstLevelSkippingTheTutorial();
        for (int level = 0; level < 4; level++)
        {
            assertEquals(level, GameMain.currentLevel);
            winLevel();
            assertEquals(level + 1, GameMain.getLevelsDone());
            assertEquals(level + 1, GameMain.highestProgress);
            assertTrue(GameMain.scores[level] > 0);
            String text = screenText();
            assertTrue(text, text.contains("Level score: " + GameMain.scores[level]));
            assertTrue(text, text.contains("Group total: " + GameMain.groupScore()));
            // "New best!" appears only after the fourth level, which finishes the group.
            assertEquals(text, level == 3, text.contains("New best!"));
            press(FIRE);
            waitForScreen(24);
            // After the last level FIRE is not pressed again, so the finished group select is what
            // the code below starts from.
            if (level < 3)
            {
                press(FIRE);
                waitForBoard(1);
            }
        }
        int best = GameMain.bestScores[0];
        assertEquals(GameMain.groupScore(), best);
        assertTrue(GameMain.groupFinished[0] && GameMain.bestSet[0] && GameMain.groupUnlocked[1]);

        // FIRE on the finished group starts it over at level 0 with no levels done, while the
        // stored best stays.
        press(FIRE);
        waitForBoard(1);
        assertEquals("a finished group starts over", 0, GameMain.currentLevel);
        assertEquals(0, GameMain.getLevelsDone());
        assertEquals(best, GameMain.bestScores[0]);
        press(RIGHT_SOFT);
        waitForBoard(0);
        choose("Exit");
        waitForScreen(4);
        choose("Play");
        waitForScreen(24);
        press(RIGHT);
        press(FIRE);
        waitForBoard(1);
        // The second group is now unlocked and opens at level 4, after group 0's levels 0 to 3.
        assertEquals(4, GameMain.currentLevel);
    }

    @Test
    public void c_hintCostsTenSecondsAndPairGivesFour()
    {
        int before = MenuScreen.timeLeft;
        press('0');
        int cost = before - MenuScreen.timeLeft;
        // timeLeft is in milliseconds and counts down in this mode. The extra 500 allows for clock
        // time that passes between the two reads.
        assertTrue("hint cost " + cost, cost >= 10000 && cost < 10500);
        assertTrue(MenuScreen.hintShown);

        int[] order = solve(MenuScreen.board, MenuScreen.remaining);
        // The first four values of the order are taken as the x and y of each of two tiles, so
        // these two calls remove one pair before the timed pair below.
        select(order[0], order[1]);
        before = MenuScreen.timeLeft;
        int remaining = MenuScreen.remaining;
        select(order[2], order[3]);
        assertEquals(remaining - 2, MenuScreen.remaining);
        int bonus = MenuScreen.timeLeft - before;
        // The bonus is 4000 ms less the time that runs during the selection, hence the range above
        // 3500.
        assertTrue("pair bonus " + bonus, bonus > 3500 && bonus <= 4000);
    }

    @Test
    public void c_aDealNeverLeavesItsLastPairInOneStack() throws Exception
    {
        // with this seed the pair picker of level 0 leaves its last two tiles on one stack
        Field random = GameMain.class.getDeclaredField("random");
        random.setAccessible(true);
        // Replacing GameMain's private static generator makes the next deal of level 0 repeat
        // exactly.
        random.set(null, new Random(3091 * 6364136223846793005L + 1442695040888963407L));
        MenuScreen.startLevel(0);
        // A non-null order from solve means the deal can still be cleared.
        assertNotNull(solve(MenuScreen.board, MenuScreen.remaining));
        // the level start sound holds the game thread
        sleep(400);
    }

    @Test
    public void d_blockedTileCannotBeSelectedAndLevelLostWithoutFreePair()
    {
        layBoard(2, 0, 5, 3, 0, 6, 4, 0, 5, 6, 3, 7);
        select(3, 0);
        // selState stays 0 when a blocked tile is picked. A free tile sets it to 1.
        assertEquals("a blocked tile is not selected", 0, MenuScreen.selState);
        select(2, 0);
        assertEquals(1, MenuScreen.selState);
        // With no free pair left, the level ends lost. The game is paused on screen 34 and level 4
        // scores nothing.
        select(4, 0);
        waitForScreen(34);
        assertEquals(GameMain.STATE_PAUSED, GameMain.getState());
        assertFalse(GameMain.levelCompleted);
        assertEquals(0, GameMain.scores[4]);

        choose("Retry");
        waitForBoard(1);
        assertEquals(4, GameMain.currentLevel);
        // The retry must deal a new board rather than keep the hand-laid one.
        assertNotEquals(2, MenuScreen.remaining);
        // With 1.1 s left the clock runs out, so the level is lost by time and screen 34 returns.
        MenuScreen.timeLeft = 1100;
        waitForScreen(34);
        choose("Menu");
        waitForScreen(4);
    }

    @Test
    public void e_stopwatchCountsUpInMinutesAndSeconds()
    {
        choose("Mode: Timed");
        assertEquals(0, MenuScreen.getMode());
        choose("Play");
        waitForScreen(24);
        press(FIRE);
        waitForBoard(1);
        MenuScreen.timeLeft = 65000;
        sleep(100);
        // In stopwatch mode the clock counts up, and 65000 ms is shown as 1:05.
        assertTrue(MenuScreen.timeLeft > 65000);
        String text = screenText();
        assertTrue(text, text.contains("Time 1:05"));
    }

    @Test
    public void f_cursorKeysMoveToTheNearestTile()
    {
        layBoard(1, 1, 5, 4, 1, 6, 5, 0, 5, 6, 3, 6);
        setCursor(1, 1);
        press(RIGHT);
        // From (1,1), RIGHT jumps to the nearest tile on that side, at (4,1). Key '3' then moves
        // to (5,0).
        assertEquals(4, cursor("X"));
        assertEquals(1, cursor("Y"));
        press('3');
        assertEquals(5, cursor("X"));
        assertEquals(0, cursor("Y"));
    }

    @Test
    public void g_soundSwitchesAreSavedWithTheSettings()
    {
        press(RIGHT_SOFT);
        waitForBoard(0);
        // The sound item shows the current state, so choosing "Sound: On" turns sound off and
        // writes 0 to settings byte 6.
        choose("Sound: On");
        assertFalse(GameMain.soundEnabled);
        assertEquals(0, settings()[6]);
        choose("Exit");
        waitForScreen(4);
        choose("Sound: Off");
        assertTrue(GameMain.soundEnabled);
        assertEquals(1, settings()[6]);
    }

    @Test
    public void h_rightSoftKeyWhileALevelLoadsReturnsToHelp()
    {
        choose("Help");
        waitForScreen(7);
        moveTo("Tutorial");
        // The keys are sent directly with no waiting, so RIGHT_SOFT reaches the game while the
        // tutorial level is still loading. A second later the game must be back on help screen 7.
        GameMain.instance.keyPressed(FIRE);
        GameMain.instance.keyPressed(RIGHT_SOFT);
        sleep(1000);
        assertEquals(GameMain.STATE_GAME, GameMain.getState());
        assertEquals(7, GameScreen.currentScreen);
    }
}
