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
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void startGame()
    {
        Headless.main(new String[] { "--usesystemclassloader", "GameMidlet", "--propertiesjad", "target/tiles.jad" });
        waitForScreen(4);
    }

    /** Starts the MIDlet again in the same emulator, as after the game was closed. */
    static void restartGame()
    {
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
        waitFor("screen " + screen, () -> GameScreen.currentScreen == screen
            && (GameMain.getState() == GameMain.STATE_GAME || GameMain.getState() == GameMain.STATE_PAUSED));
    }

    /** Waits for the board (STATE_MENU) with the given MenuScreen state. */
    static void waitForBoard(int state)
    {
        waitFor("board state " + state, () -> GameMain.getState() == GameMain.STATE_MENU && MenuScreen.getState() == state);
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
        sleep(120);
    }

    /** Moves the selection of a menu screen to the item drawn with the given label and chooses it. */
    static void choose(String label)
    {
        for (int i = 0; i < 12 && !selectedItem().startsWith(label); i++)
        {
            press(DOWN);
        }
        if (!selectedItem().startsWith(label))
        {
            throw new AssertionError("no item " + label + " in: " + screenText());
        }
        press(FIRE);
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
        TextReader reader = new TextReader();
        GameMain.instance.paint(reader);
        return reader.text.toString();
    }

    /**
     * A Graphics that turns the glyphs drawn from the fonts' atlases back into characters: large
     * font 7 x 12 and small font 5 x 9 cells, 19 glyphs a row from ' '. The selected item is the
     * large text drawn level with the marker image.
     */
    static final class TextReader extends Graphics
    {
        final StringBuffer text = new StringBuffer();
        final StringBuffer selected = new StringBuffer();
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
            int w = clipW == 7 && clipH == 12 ? 7 : clipW == 5 && clipH == 9 ? 5 : 0;
            if (w == 0)
            {
                markerY = y;
                return;
            }
            int h = w == 7 ? 12 : 9;
            char c = (char) (32 + (clipY - y) / h * 19 + (clipX - x) / w);
            if (clipY != lastY || clipX != lastX + w)
            {
                text.append('\n');
            }
            text.append(c);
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
