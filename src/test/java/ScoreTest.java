/*
 * Tests online high scores against a score server process on a free local port. The game is
 * started from a copy of the jad whose Score-Url points at that port. The server is only launched
 * in b_, so a_ first sees the no-connection path. The methods run in name order, and b_ registers
 * "bob" in slot 1, which c_ and d_ depend on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online high scores against the score server stand-in on a free local port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest extends GameHarness
{
    private static int port;

    private static Process server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port. The socket is closed again so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        File jad = File.createTempFile("tiles", ".jad");
        jad.deleteOnExit();
        String descriptor = new String(Files.readAllBytes(new File("target/tiles.jad").toPath()), "UTF-8");
        // In the regex, ".*" stops at the end of the line, so only the Score-Url value is
        // replaced.
        Files.write(jad.toPath(), descriptor.replaceAll("Score-Url: .*", "Score-Url: http://localhost:" + port + "/service/").getBytes("UTF-8"));
        startGame(jad.getPath());
    }

    @AfterClass
    public static void stopServer()
    {
        if (server != null)
        {
            server.destroy();
        }
    }

    private static void startServer() throws Exception
    {
        // Runs the server from its source file through the java launcher, with the port as its
        // argument. Errors go into the same stream so that the read below sees them.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no request is sent before it listens.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("listening"));
    }

    private static void enter(String item, String text)
    {
        choose(item);
        waitFor("the text box", () -> Display.getDisplay(GameMidlet.instance).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(GameMidlet.instance).getCurrent();
        box.setString(text);
        // Passing a null command imitates confirming the text box.
        GameMain.gameScreen.commandAction(null, box);
        waitFor("the canvas", () -> GameMain.instance.isShown());
        sleep(300);
    }

    private static void waitForText(String text)
    {
        waitFor("\"" + text + "\" on screen", () -> screenText().contains(text));
    }

    @Test
    public void a_emptyNicknameSendsNothingAndNoServerShowsTheConnectionMessage()
    {
        choose("High scores");
        waitForScreen(38);
        choose("Register");
        waitForText("Enter a nickname");
        sleep(1000);
        // After a second the prompt is still shown, so registering with no nickname changed
        // nothing on screen.
        assertTrue("nothing was sent", screenText().contains("Enter a nickname"));

        enter("Nickname", "bob");
        enter("Password", "Secret");
        choose("Register");
        waitForText("No connection");
        // A failed registration leaves the player on slot 0.
        assertEquals(0, GameMain.currentSlot);
    }

    @Test
    public void b_registerThenAWonGroupsBestIsSubmittedAndSeen() throws Exception
    {
        startServer();
        choose("Register");
        waitForText("Group 1");
        waitFor("the profile", () -> GameMain.currentSlot == 1 && "bob".equals(GameMain.slotNicknames[1]));
        // The board text ends right after the heading, so it has no rows yet.
        waitFor("the empty leaderboard", () -> screenText().endsWith("Group 1"));

        press(RIGHT_SOFT);
        waitForScreen(4);
        choose("Mode: Stopwatch");
        choose("Play");
        waitForScreen(38);
        press(RIGHT_SOFT);
        waitForScreen(24);
        startFirstLevelSkippingTheTutorial();
        // Level 3 is group 0's last level, so one win finishes the group and sets a best.
        GameMain.currentLevel = 3;
        winLevel();
        int best = GameMain.bestScores[0];
        assertTrue(GameMain.bestSet[0] && best > 0);
        press(FIRE);
        waitForScreen(38);
        waitForText("1. bob " + best);
        // bestSet is cleared once the best has been submitted.
        assertFalse("the best was sent", GameMain.bestSet[0]);

        press(RIGHT_SOFT);
        waitForScreen(24);
        press(RIGHT_SOFT);
        waitForScreen(4);
        choose("High scores");
        waitForScreen(38);
        waitForText("1. bob " + best);
        press(RIGHT);
        // Group 2's board must have loaded fully and must not list the score bob made in group 1.
        waitFor("group 2's board", () -> screenText().contains("Group 2") && !screenText().contains("bob") && !screenText().contains("Please wait"));
    }

    @Test
    public void c_wrongPasswordIsRefusedWithTheServersStatus()
    {
        press(RIGHT_SOFT);
        waitForScreen(4);
        // The password stored for slot 1 is replaced, so the server's refusal status shows on
        // screen.
        GameMain.slotPasswords[1] = "wrong";
        choose("High scores");
        waitForText("WrongPassword");
    }

    @Test
    public void d_aTakenNameIsRefused()
    {
        press(RIGHT_SOFT);
        waitForScreen(4);
        // Slot 0 has no registered name, so choosing High scores leads to the register form again.
        GameMain.currentSlot = 0;
        choose("High scores");
        waitForScreen(38);
        enter("Nickname", "bob");
        choose("Register");
        waitForText("NameTaken");
    }
}
