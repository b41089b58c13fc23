/*
 * Launches the MIDlet through MicroEmulator's Headless runner, waits until the first load shows a
 * right soft key label, presses it, and expects the MIDlet to end without reaching main menu
 * screen 4.
 */
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartupCancelTest extends GameHarness
{
    @Test
    public void rightSoftKeyDuringFirstLoadEndsTheMidlet()
    {
        Headless.main(new String[] { "--usesystemclassloader", "GameMidlet", "--propertiesjad", "target/tiles.jad" });
        waitFor("the first load", () -> GameMain.getState() == GameMain.STATE_STARTUP && GameMain.instance.hasRightLabel);
        GameMain.instance.keyPressed(RIGHT_SOFT);
        waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
        assertNotEquals(4, GameScreen.currentScreen);
    }
}
