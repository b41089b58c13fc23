/*
 * Runs the menu and result screens on the game canvas. showScreen makes a screen current, sets its
 * soft-key labels and may start a score-server login; onEvent turns keys into selection moves,
 * group or stage stepping and choices, and choose dispatches an item id, which is also its label's
 * string id, to GameMain actions, other screens or text entry. Score-server replies come back
 * through onScoreReply, which chains follow-up requests and finally fills the rows shown on screen
 * 38. paint draws the title, the text lines from lines() and the item list with markers around the
 * selected item; the static currentScreen indexes both the per-screen selection array and the
 * title table.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The front end: the menu screens shown while GameMain is in STATE_GAME (pack 3 loaded) and the
 * result screens shown in STATE_PAUSED (pack 4 loaded). A list item is the id of its label in
 * string table 2, so the labels double as the actions.
 */
public final class GameScreen implements CommandListener
{
    /**
     * -1 until the first showScreen; once set it indexes selection and the title table, so it must
     * stay below 39.
     */
    public static int currentScreen = -1;

    /**
     * Decides where Back from screen 38 returns (24 when 1, otherwise 4) and whether a login reply
     * submits the best score; choosing item 11 sets it to 0.
     */
    public static int entryMode = 0;

    /**
     * Wrap width for the small text, which paint draws from x 10; computed once when the class
     * loads.
     */
    public static int contentWidth = GameCanvas.screenWidth - 20;

    /**
     * Kept between 10801 and 10804: stepping keeps stageId - 10801 within 0..3, and screen 38
     * shows stageId - 10800.
     */
    public int stageId = 10801;

    private GameMain game;

    /**
     * Selected item per screen id, 39 entries for ids 0..38; a list can shrink (screen 4 without a
     * saved game), so every reader takes the index modulo the list length.
     */
    private int[] selection = new int[39];

    // screen 38: the text entered, the last message and the rows of the last reply
    private String nickname = "";

    private String password = "";

    /**
     * Status text drawn as the second line of screen 38; null shows an empty line.
     */
    private String message;

    private String[] rows;

    public GameScreen(GameMain game)
    {
        this.game = game;
    }

    /**
     * A panel w x h centred across the screen at y; plain fills, as the loading screen draws it
     * before any image is loaded.
     */
    public static void drawBackground(Graphics g, int y, int w, int h, boolean frame)
    {
        // Centres the panel: a 240-wide screen and w 200 give x 20; the frame uses w - 1 and h - 1
        // so it stays inside the fill.
        int x = (GameCanvas.screenWidth - w) / 2;
        g.setColor(0x3d1e5b);
        g.fillRect(x, y, w, h);
        if (frame)
        {
            g.setColor(0xb464c6);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public static void enterGame()
    {
        // A negative pending action falls back to screen 4 in showScreen.
        GameMain.gameScreen.showScreen(GameMain.pendingAction);
    }

    private static String text(int id)
    {
        // All screen labels and messages come from string table resource 2.
        return GameMain.instance.getResource(2).getString(id);
    }

    public void showScreen(int id)
    {
        if (id < 0)
        {
            id = 4;
        }
        // Resource.stateId follows the current screen as well.
        currentScreen = id;
        Resource.stateId = id;
        // Clears the previous screen's reply so it is not drawn on the new one.
        message = null;
        rows = null;
        // Left soft key shows string 30 on screen 27, else 13; right shows 7 on screen 4, 15 on 27
        // or 34, else 8.
        game.setSoftLeftEnabled(text(27 == id ? 30 : 13));
        game.setSoftRightEnabled(text(4 == id ? 7 : 27 == id || 34 == id ? 15 : 8));
        if (GameMain.getState() == GameMain.STATE_GAME && !GameMain.isMusicPlaying())
        {
            GameMain.playSound(39);
        }
        // Signed into a stored account (slot not 0): log in at once; the reply arrives through
        // onScoreReply.
        if (38 == id && 0 != GameMain.currentSlot)
        {
            message = text(37);
            game.scoreClient.login(GameMain.slotNicknames[GameMain.currentSlot], GameMain.slotPasswords[GameMain.currentSlot]);
        }
        markDirty(id);
    }

    /**
     * The items of the current screen's list.
     */
    private int[] items()
    {
        // Screen 4 lists 6 items, or 7 with item 1 first when a saved game exists; its mode and
        // sound items swap ids with the current setting. Screen 38 has its three entry items only
        // without an account slot; screens not listed have no items.
        switch (currentScreen)
        {
            case 4:
            {
                int mode = 1 == MenuScreen.getMode() ? 3 : 4;
                int sound = GameMain.soundEnabled ? 6 : 9;
                if (GameMain.hasSavedGame)
                {
                    return new int[] { 1, 2, mode, sound, 10, 11, 7 };
                }
                return new int[] { 2, mode, sound, 10, 11, 7 };
            }
            case 19:
                return new int[] { 12 };
            case 7:
                return new int[] { 24, 8 };
            case 27:
                return new int[] { 30 };
            case 34:
                return new int[] { 32, 15 };
            case 38:
                if (0 == GameMain.currentSlot)
                {
                    return new int[] { 33, 34, 35 };
                }
                break;
        }
        return new int[0];
    }

    public void onEvent(int eventType, int keyCode, Object arg)
    {
        // Only event types 0 and 2 are handled; others are ignored without a repaint.
        if (eventType != 0 && eventType != 2)
        {
            return;
        }
        int[] list = items();
        int action = game.getGameAction(keyCode);
        if (GameCanvas.KEY_SOFTKEY2 == keyCode)
        {
            goBack();
        }
        else if (Canvas.UP == action && list.length > 0)
        {
            // Adds length - 1 instead of subtracting 1 so the result stays non-negative: with 3
            // items, 0 moves to 2.
            selection[currentScreen] = (selection[currentScreen] + list.length - 1) % list.length;
        }
        else if (Canvas.DOWN == action && list.length > 0)
        {
            selection[currentScreen] = (selection[currentScreen] + 1) % list.length;
        }
        else if ((Canvas.LEFT == action || Canvas.RIGHT == action) && (24 == currentScreen || 38 == currentScreen && 0 != GameMain.currentSlot))
        {
            // Left or right steps the group on screen 24, or the stage on screen 38 when an
            // account is in use; outside 0..3 nothing changes, so the ends do not wrap.
            int group = (24 == currentScreen ? GameMain.currentGroup : stageId - 10801) + (Canvas.LEFT == action ? -1 : 1);
            if (group >= 0 && group < 4)
            {
                Resource.enableScroll(Canvas.RIGHT == action);
                if (24 == currentScreen)
                {
                    GameMain.setCurrentGroup(group);
                }
                else
                {
                    stageId = 10801 + group;
                    message = text(37);
                    // Asks for 5 leaderboard records from position 0 for the new stage; message
                    // shows string 37 until the reply.
                    game.scoreClient.getLeaderBoardRecords(stageId, 0, 5);
                }
            }
        }
        else if (Canvas.FIRE == action)
        {
            if (24 == currentScreen)
            {
                // Screen 24 has no items, so Fire starts the shown group instead.
                startGroup();
            }
            else if (list.length > 0)
            {
                choose(list[selection[currentScreen] % list.length]);
            }
        }
        markDirty(currentScreen);
    }

    private void startGroup()
    {
        // Locked groups ignore Fire; once all 4 levels are done the group is reset, so play starts
        // again from its first level.
        if (GameMain.groupUnlocked[GameMain.currentGroup])
        {
            if (4 == GameMain.getLevelsDone())
            {
                GameMain.resetCurrentGroup();
            }
            // Four levels per group: group 2 with 1 level done loads level 9.
            GameMain.currentLevel = GameMain.currentGroup * 4 + GameMain.getLevelsDone();
            game.loadLevel(GameMain.currentLevel, false);
        }
    }

    private void choose(int item)
    {
        switch (item)
        {
            case 1:
                game.selectedIndex = GameMain.currentLevel;
                game.loadLevel(GameMain.currentLevel, true);
                break;
            case 2:
            case 30:
                game.handleNextClick();
                break;
            case 3:
            case 4:
                // Flips the mode between 0 and 1 and saves it with the current account slot.
                MenuScreen.setMode(1 - MenuScreen.getMode());
                GameMain.saveAccount(GameMain.currentSlot);
                break;
            case 6:
            case 9:
                GameMain.toggleSound();
                SoundManager.stopAll();
                // Showing the screen again rebuilds the sound item's label and restarts music when
                // sound is now on and nothing plays.
                showScreen(currentScreen);
                break;
            case 10:
                showScreen(7);
                break;
            case 11:
                entryMode = 0;
                stageId = 10801 + GameMain.currentGroup;
                showScreen(38);
                break;
            case 7:
                game.stop();
                break;
            case 12:
                showScreen(24);
                break;
            case 24:
                game.loadLevel(0, false);
                break;
            case 8:
                goBack();
                break;
            case 15:
                game.enterState(4);
                break;
            case 32:
                game.loadLevel(GameMain.currentLevel, false);
                break;
            case 33:
            case 34:
                // Up to 16 characters, masked for the password; OK returns through commandAction.
                TextBox textBox = new TextBox(text(item), 33 == item ? nickname : password, 16, 33 == item ? TextField.ANY : TextField.PASSWORD);
                textBox.addCommand(new Command(text(12), Command.OK, 1));
                textBox.setCommandListener(this);
                Display.getDisplay(GameMidlet.instance).setCurrent(textBox);
                break;
            case 35:
                // An empty nickname shows string 36 and sends nothing.
                if (0 == nickname.length())
                {
                    message = text(36);
                    break;
                }
                message = text(37);
                game.scoreClient.register(nickname, 0, password);
                break;
        }
    }

    /**
     * OK on a nickname or password TextBox: keeps the text and returns to the canvas.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        // The field being edited is the selected item on screen 38, unchanged while the TextBox is
        // shown; modulo 3 matches that screen's three items.
        if (33 == items()[selection[38] % 3])
        {
            // The nickname is trimmed; the password is kept exactly as typed.
            nickname = ((TextBox) displayable).getString().trim();
        }
        else
        {
            password = ((TextBox) displayable).getString();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(game);
    }

    private void goBack()
    {
        if (4 == currentScreen)
        {
            game.stop();
        }
        else if (27 == currentScreen || 34 == currentScreen)
        {
            game.enterState(4);
        }
        else if (38 == currentScreen)
        {
            // Drops any pending score request before leaving, so a late reply finds another screen
            // and is ignored.
            game.scoreClient.cancel();
            showScreen(1 == entryMode ? 24 : 4);
        }
        else
        {
            showScreen(4);
        }
    }

    /**
     * A reply of the score server: SCORE_DONE for success of the request type, SCORE_REFUSED when
     * the server refused it.
     */
    public void onScoreReply(int event, int type)
    {
        // Replies that arrive after the player left screen 38 are dropped.
        if (38 != currentScreen)
        {
            return;
        }
        if (GameMain.SCORE_REFUSED == event)
        {
            message = game.scoreClient.getStatus();
        }
        else if (1 == type)
        {
            // After a type 1 reply the entered credentials are stored as a slot and used to log
            // in, which leads to a type 3 reply.
            game.createSlot(nickname, password, true);
            game.scoreClient.login(nickname, password);
        }
        else if (3 == type && 1 == entryMode && GameMain.bestSet[GameMain.currentGroup])
        {
            // After a type 3 reply, an entry with mode 1 and an unsubmitted best score for the
            // group submits it; the type 12 reply then clears the flag.
            game.scoreClient.submitScore(stageId, GameMain.getBestScore());
        }
        else if (3 == type)
        {
            game.scoreClient.getLeaderBoardRecords(stageId, 0, 5);
        }
        else if (12 == type)
        {
            GameMain.bestSet[GameMain.currentGroup] = false;
            GameMain.saveAccount(GameMain.currentSlot);
            game.scoreClient.getNeighbors(stageId, 5);
        }
        else
        {
            ScoreClient client = game.scoreClient;
            rows = new String[client.getCount()];
            for (int i = 0; i < rows.length; i++)
            {
                // One row per record: position 3, a name and score 1200 give "3. name 1200".
                rows[i] = new StringBuffer().append(client.getPosition(i)).append(". ").append(client.getPlayerName(i)).append(' ').append(client.getScore(i)).toString();
            }
            message = null;
        }
        markDirty(38);
    }

    /**
     * No connection to the score server.
     */
    public void onScoreFailed(int textId)
    {
        if (38 == currentScreen)
        {
            message = text(textId);
            markDirty(38);
        }
    }

    /**
     * A cancelled request.
     */
    public void onScoreCancelled()
    {
        // Handled like Back, which also cancels again and leaves screen 38.
        if (38 == currentScreen)
        {
            goBack();
        }
    }

    public void update()
    {
        if (24 == currentScreen || 38 == currentScreen)
        {
            // Runs every update on these screens, after onEvent enabled scrolling for a group or
            // stage change.
            Resource.disableScroll();
        }
    }

    public void onShow()
    {
        markDirty(currentScreen);
    }

    public void markDirty(int id)
    {
        // Updates for a screen that is no longer current cause no repaint.
        if (id == currentScreen)
        {
            game.repaint();
        }
    }

    private static String time(int ms)
    {
        int sec = ms / 1000;
        // Minutes and zero-padded seconds: 65000 ms gives "1:05".
        return new StringBuffer().append(sec / 60).append(sec % 60 < 10 ? ":0" : ":").append(sec % 60).toString();
    }

    /**
     * The text lines of the current screen, drawn in the small font below the title.
     */
    private String[] lines()
    {
        Resource small = game.getResource(12);
        switch (currentScreen)
        {
            case 19:
                return small.wrapText(text(17), contentWidth);
            case 7:
                return small.wrapText(game.getResource(3).getString(0), contentWidth);
            case 24:
            {
                int group = GameMain.currentGroup;
                // The best score, with string 23 added when the group has an unsubmitted best.
                String best = text(22) + GameMain.getBestScore() + (GameMain.bestSet[group] ? " " + text(23) : "");
                String state = !GameMain.groupUnlocked[group] ? text(19) : GameMain.groupFinished[group] ? text(20) : "";
                return new String[] { state, text(21) + GameMain.getLevelsDone(), best };
            }
            case 27:
                if (1 != MenuScreen.getMode())
                {
                    // Any mode other than 1 shows only the time left.
                    return new String[] { text(29) + time(MenuScreen.timeLeft) };
                }
                return new String[] { text(26) + GameMain.scores[GameMain.currentLevel], text(27) + GameMain.groupScore(), text(22) + GameMain.getBestScore(), GameMain.bestSet[GameMain.currentGroup] ? text(28) : "" };
            case 38:
            {
                // Two fixed lines, stage and message, then one line per reply row; with no rows
                // only the two.
                String[] lines = new String[(rows != null ? rows.length : 0) + 2];
                lines[0] = text(18) + " " + (stageId - 10800);
                lines[1] = message != null ? message : "";
                for (int i = 2; i < lines.length; i++)
                {
                    lines[i] = rows[i - 2];
                }
                return lines;
            }
        }
        return new String[0];
    }

    public void paint(Graphics g)
    {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        drawBackground(g, 0, width, height, true);
        Resource large = game.getResource(6);
        Resource small = game.getResource(12);
        // Title string id per screen id, 39 entries so any currentScreen from 0 to 38 has a title.
        int[] titles = { 16, 16, 16, 16, 16, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 18, 0, 0, 25, 0, 0, 0, 0, 0, 0, 31, 0, 0, 0, 11 };
        String title = text(titles[currentScreen]);
        if (24 == currentScreen)
        {
            title = title + " " + (GameMain.currentGroup + 1);
            Resource.drawScrollArrows(g, 0, 4, GameMain.currentGroup, 7 + large.lineHeight / 2, 5);
        }
        large.setAtlasFrame(2);
        large.drawString(g, title, width / 2, 7, Graphics.TOP | Graphics.HCENTER);
        small.setAtlasFrame(0);
        String[] lines = lines();
        // Text lines start 7 px below the title's bottom and step by the small line height plus 2.
        int y = 14 + large.lineHeight;
        for (int i = 0; i < lines.length; i++)
        {
            small.drawString(g, lines[i], 10, y, Graphics.TOP | Graphics.LEFT);
            y += small.lineHeight + 2;
        }
        int[] list = items();
        int spacing = large.lineHeight + 3;
        // Screen 4 centres its list vertically; others end 10 px above the bottom. Height 320,
        // spacing 15 and 7 items put screen 4's first item at y 107.
        y = 4 == currentScreen ? (height - spacing * list.length) / 2 : height - 10 - spacing * list.length;
        Resource marker = game.getResource(10);
        for (int i = 0; i < list.length; i++)
        {
            String label = text(list[i]);
            if (i == selection[currentScreen] % list.length)
            {
                // The two markers sit either side of the label, 2 px clear of its measured width,
                // and the label uses atlas frame 2.
                int frameW = large.measureWidth(label) + 4;
                marker.draw(g, width / 2 - frameW / 2, y, Graphics.TOP | Graphics.RIGHT);
                marker.draw(g, width / 2 + frameW / 2, y, Graphics.TOP | Graphics.LEFT);
                large.setAtlasFrame(2);
            }
            else
            {
                large.setAtlasFrame(0);
            }
            if (38 == currentScreen && 35 != list[i])
            {
                // Entry items show their value; the password appears only as "***".
                label = label + ": " + (33 == list[i] ? nickname : password.length() > 0 ? "***" : "");
            }
            large.drawString(g, label, width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += spacing;
        }
    }
}
