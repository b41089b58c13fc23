import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in MicroEmulator, sends keys as the emulator does and reads the
 * text the game draws with its bitmap fonts.
 */
public abstract class GameHarness
{
    /**
     * Key codes as MicroEmulator delivers the soft, fire and arrow keys. Digit keys are sent as
     * their characters.
     */
    static final int RIGHT_SOFT = -7, FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void startGame()
    {
        startGame("target/tiles.jad");
    }

    static void startGame(String jad)
    {
        // Returns only once the main menu is shown.
        Headless.main(new String[] { "--usesystemclassloader", "GameMidlet", "--propertiesjad", jad });
        waitForScreen(4);
    }

    /** Starts the MIDlet again in the same emulator, as after the game was closed. */
    static void restartGame()
    {
        // currentScreen is static and survives the restart. Resetting it keeps waitForScreen(4)
        // from matching the previous run.
        GameScreen.currentScreen = -1;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForScreen(4);
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(String what, Condition condition)
    {
        // 10 s limit, polling every 20 ms. The failure message carries the screen, the state and
        // the drawn text.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            try
            {
                if (condition.holds())
                {
                    return;
                }
            }
            catch (RuntimeException e)
            {
                // state still being built by the game thread
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + "; screen " + GameScreen.currentScreen + ", state " + GameMain.getState() + ", text: " + screenText());
            }
            sleep(20);
        }
    }

    static void waitForScreen(int screen)
    {
        // currentScreen keeps its last value while the board runs, so the state is checked too.
        waitFor("screen " + screen, () -> GameScreen.currentScreen == screen
            && (GameMain.getState() == GameMain.STATE_GAME || GameMain.getState() == GameMain.STATE_PAUSED));
    }

    /** Waits for the board (STATE_MENU) with the given MenuScreen state. */
    static void waitForBoard(int state)
    {
        waitFor("board state " + state, () -> GameMain.getState() == GameMain.STATE_MENU && MenuScreen.getState() == state);
        // the state is set before the deal ends
        sleep(300);
    }

    /** Fire on the group select of a new account: the tutorial comes first, Skip starts the level. */
    static void startFirstLevelSkippingTheTutorial()
    {
        // On a new account, Fire on group select opens the tutorial board (state 2). Right then
        // Fire picks Skip, and the level runs in state 1.
        press(FIRE);
        waitForBoard(2);
        press(RIGHT);
        press(FIRE);
        waitForBoard(1);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A key press as the emulator delivers it; the board reads one key per update (50 ms). */
    static void press(int key)
    {
        GameMain.instance.keyPressed(key);
        // 120 ms spans more than two 50 ms updates, so each key is taken before the next one
        // arrives.
        sleep(120);
    }

    /** Puts the board's cursor on a stack, as the arrow keys would. */
    static void setCursor(int x, int y)
    {
        try
        {
            cursorField("X").setInt(null, x);
            cursorField("Y").setInt(null, y);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int cursor(String axis)
    {
        try
        {
            return cursorField(axis).getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static java.lang.reflect.Field cursorField(String axis) throws ReflectiveOperationException
    {
        java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("cursor" + axis);
        field.setAccessible(true);
        return field;
    }

    /**
     * Selects the top tile of a stack with key 5. The board keeps one key per update, and an
     * update that starts a sound holds the game thread for 250 ms.
     */
    static void select(int x, int y)
    {
        setCursor(x, y);
        press('5');
        sleep(200);
    }

    /** The board's rule for a free stack: at a side edge, or a neighbour empty at its top layer. */
    static boolean free(byte[][][] b, int x, int y)
    {
        // b[x][y][0] is the stack height, and layers run from 1 to the height. -1 marks an empty
        // place. The x == 0 and x == 7 tests come first, so x - 1 and x + 1 stay within 0..7.
        int top = b[x][y][0];
        return top > 0 && (x == 0 || x == 7 || b[x - 1][y][top] == -1 || b[x + 1][y][top] == -1);
    }

    /** A removal order that clears the board, as x1, y1, x2, y2 per pair, or null. */
    static int[] solve(byte[][][] b, int left)
    {
        if (left == 0)
        {
            return new int[0];
        }
        // Depth-first over all pairs of the 40 stacks, with stack i at x = i % 8, y = i / 8. The
        // first complete order found is returned.
        for (int i = 0; i < 40; i++)
        {
            for (int j = i + 1; j < 40; j++)
            {
                int x1 = i % 8, y1 = i / 8, x2 = j % 8, y2 = j / 8;
                if (free(b, x1, y1) && free(b, x2, y2) && b[x1][y1][b[x1][y1][0]] == b[x2][y2][b[x2][y2][0]])
                {
                    // Each try works on a copy, so a dead end needs no undo.
                    byte[][][] next = new byte[8][5][];
                    for (int x = 0; x < 8; x++)
                    {
                        for (int y = 0; y < 5; y++)
                        {
                            next[x][y] = b[x][y].clone();
                        }
                    }
                    remove(next, x1, y1);
                    remove(next, x2, y2);
                    int[] rest = solve(next, left - 2);
                    if (rest != null)
                    {
                        int[] order = new int[rest.length + 4];
                        order[0] = x1;
                        order[1] = y1;
                        order[2] = x2;
                        order[3] = y2;
                        System.arraycopy(rest, 0, order, 4, rest.length);
                        return order;
                    }
                }
            }
        }
        return null;
    }

    private static void remove(byte[][][] b, int x, int y)
    {
        b[x][y][b[x][y][0]] = -1;
        // A stack that loses its last tile gets height -1, not 0, and free() then never picks it.
        b[x][y][0] = (byte) (b[x][y][0] > 1 ? b[x][y][0] - 1 : -1);
    }

    /** Clears the dealt board pair by pair with the keys, and waits for the result screen. */
    static void winLevel()
    {
        int[] order = solve(MenuScreen.board, MenuScreen.remaining);
        if (order == null)
        {
            throw new AssertionError("the dealt board cannot be cleared");
        }
        for (int i = 0; i < order.length; i += 4)
        {
            select(order[i], order[i + 1]);
            select(order[i + 2], order[i + 3]);
        }
        // Clearing the last pair brings up the result screen 27.
        waitForScreen(27);
    }

    /** Empties the board, then lays single tiles on layer 1: x, y, value per tile. */
    static void layBoard(int... tiles)
    {
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 5; y++)
            {
                // Every place, the height in index 0 included, becomes -1 before the tiles are
                // laid.
                java.util.Arrays.fill(MenuScreen.board[x][y], (byte) -1);
            }
        }
        for (int i = 0; i < tiles.length; i += 3)
        {
            // Height 1 with the value on layer 1. remaining counts one per tile.
            MenuScreen.board[tiles[i]][tiles[i + 1]][0] = 1;
            MenuScreen.board[tiles[i]][tiles[i + 1]][1] = (byte) tiles[i + 2];
        }
        MenuScreen.remaining = tiles.length / 3;
    }

    /** Moves the selection of a menu to the item drawn with the given label and chooses it. */
    static void choose(String label)
    {
        moveTo(label);
        press(FIRE);
        // a screen that starts the music holds the game thread for 250 ms
        sleep(250);
    }

    static void moveTo(String label)
    {
        // At most 12 steps. The lists wrap, so any list of up to 12 items is searched fully.
        for (int i = 0; i < 12 && !selectedItem().startsWith(label); i++)
        {
            press(DOWN);
        }
        if (!selectedItem().startsWith(label))
        {
            throw new AssertionError("no item " + label + " in: " + screenText());
        }
    }

    /** The settings record as saveSettings writes it: 6 is the sound flag. */
    static byte[] settings()
    {
        return GameCanvas.readRecord("RxnSMapp");
    }

    static String selectedItem()
    {
        TextReader reader = new TextReader();
        GameMain.instance.paint(reader);
        return reader.selected.toString();
    }

    /** The text drawn by one paint of the game, one run of glyphs per line. */
    static String screenText()
    {
        return paintScreen().text.toString();
    }

    /** One paint of the game read back by a TextReader. */
    static TextReader paintScreen()
    {
        TextReader reader = new TextReader();
        try
        {
            GameMain.instance.onPaint(reader);
        }
        catch (RuntimeException e)
        {
            reader.text.append(e);
        }
        return reader;
    }

    /**
     * A Graphics that turns the glyphs drawn from the fonts' atlases back into characters: large
     * font 7 x 12 and small font 5 x 9 cells, 19 glyphs a row from ' '. The selected item is the
     * large text drawn level with the marker image. linesBottom is the bottom of the lowest small
     * glyph, itemTop the top of the first large glyph drawn after the small text.
     */
    static final class TextReader extends Graphics
    {
        final StringBuffer text = new StringBuffer();
        final StringBuffer selected = new StringBuffer();
        int linesBottom = -1, itemTop = -1;
        /**
         * The clip starts far larger than any glyph cell, so unclipped images never read as
         * glyphs.
         */
        private int clipX, clipY, clipW = 10000, clipH = 10000, lastX = -1, lastY = -1, markerY = -1;

        public void setClip(int x, int y, int w, int h)
        {
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
        }

        public void clipRect(int x, int y, int w, int h)
        {
            // Intersects the current clip with the given rectangle.
            int right = Math.min(clipX + clipW, x + w), bottom = Math.min(clipY + clipH, y + h);
            clipX = Math.max(clipX, x);
            clipY = Math.max(clipY, y);
            clipW = right - clipX;
            clipH = bottom - clipY;
        }

        public int getClipX() { return clipX; }
        public int getClipY() { return clipY; }
        public int getClipWidth() { return clipW; }
        public int getClipHeight() { return clipH; }

        public void drawImage(Image image, int x, int y, int anchor)
        {
            // A glyph is an atlas drawn through a clip of exactly one cell. Any other image is
            // taken as the selection marker, and its y is kept.
            int w = clipW == 7 && clipH == 12 ? 7 : clipW == 5 && clipH == 9 ? 5 : 0;
            if (w == 0)
            {
                markerY = y;
                return;
            }
            int h = w == 7 ? 12 : 9;
            if (w == 5)
            {
                linesBottom = Math.max(linesBottom, clipY + h);
            }
            else if (linesBottom >= 0 && itemTop < 0)
            {
                // The first large glyph after the small text marks the top of the item list.
                itemTop = clipY;
            }
            // Row and column come from the clip's offset into the atlas: a large glyph clipped at
            // x + 14, y + 12 is row 1, column 2, so 32 + 19 + 2 gives '5'.
            char c = (char) (32 + (clipY - y) / h * 19 + (clipX - x) / w);
            // A glyph not directly right of the previous one starts a new line of text.
            if (clipY != lastY || clipX != lastX + w)
            {
                text.append('\n');
            }
            text.append(c);
            // Large glyphs on the marker's row make up the selected item's label.
            if (w == 7 && clipY == markerY)
            {
                selected.append(c);
            }
            lastX = clipX;
            lastY = clipY;
        }

        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void setColor(int rgb) {}
    }
}
