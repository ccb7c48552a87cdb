/*
 * Logs sessions on and off through MessageWindow against the server that TestSupport starts. Each
 * test then checks the window text, the status line and the logged-on flag of the window's
 * getBIX() object. Windows are opened through window(name, password, extra settings lines) and
 * logged on through the menu or the logon helper. tearDown clears the server and windows between
 * tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.After;
import org.junit.Test;

/** Logging on and off through the stand-in server (jobs 4, 5, 6, 7, 26). */
public class LogonTest extends TestSupport {

    /**
     * Runs after each test even when it fails, so the next test does not meet this one's server or
     * windows.
     */
    @After
    public void tearDown() throws Exception {
        stopServer();
        closeWindows();
    }

    @Test
    public void logonWithSettingsAndCommand() throws Exception {
        startServer(300);
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        menu(window, " Logon History");
        // The logon history is a separate view: it must begin with its own heading, hold the line
        // with alice's name and show the password only as a star.
        assertTrue(text(window).startsWith("NLZ session connect log:"));
        assertTrue(text(window).contains("alice;;-BLINK"));
        assertTrue(text(window).contains("Password:*\n"));
        assertFalse(text(window).contains("wonderland"));
        menu(window, " NLZ Command");
        assertEquals("Enter a conferencing system command.", status(window));
        enter(window, "who");
        waitForText(window, "Users on now: alice.");
    }

    @Test
    public void wrongPasswordEndsTheConnection() throws Exception {
        startServer(300);
        MessageWindow window = window("alice", "guess");
        menu(window, " Logon");
        waitForStatus(window, "You may have to exit BIXjoe in order to log back onto NLZ.");
        assertTrue(text(window).contains("Login incorrect."));
        // A wrong password leaves the session logged off, with the status telling the user to
        // exit.
        assertFalse(window.getBIX().isLoggedOn());
    }

    @Test
    public void unknownNameIsRegistered() throws Exception {
        startServer(300);
        MessageWindow window = window("dave", "secret");
        logon(window);
        assertTrue(text(window).contains("No user dave here."));
        // An unknown name is registered, and the nickname prompt is answered with the login name.
        assertTrue(text(window).contains("Desired nickname?dave"));
        assertTrue(text(window).contains("Last on never."));
    }

    @Test
    public void passwordAskedInCommandField() throws Exception {
        startServer(300);
        MessageWindow window = window("bob", "");
        menu(window, " Logon");
        waitForStatus(window, "Enter your NLZ password.");
        enter(window, "builder");
        // The password typed into the command field logs on but must stay out of the login
        // history.
        waitFor(() -> window.getBIX().isLoggedOn(), () -> text(window));
        assertFalse(window.getBIX().getLoginHistory().contains("builder"));
    }

    @Test
    public void keepAliveAnswersTheIdleQuestion() throws Exception {
        // Only this test passes 1 instead of 300. With it, the window with doKeepAlive=false gets
        // the idle question and loses its connection while the other stays on.
        startServer(1);
        MessageWindow on = window("alice", "wonderland");
        MessageWindow off = window("bob", "builder", "doKeepAlive=false;");
        logon(on);
        logon(off);
        waitForStatus(off, "Are you there?");
        waitForStatus(off, "You may have to exit BIXjoe in order to log back onto NLZ.");
        assertFalse(off.getBIX().isLoggedOn());
        enter(on, "who");
        // Only alice is listed, so bob's session ended while hers was kept.
        waitForText(on, "Users on now: alice.");
    }

    @Test
    public void logoffByMenuAndByBye() throws Exception {
        startServer(300);
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        key(window, KeyEvent.VK_ENTER, '\n');
        waitForText(window, "Joining windows.supp/general");
        menu(window, " Logoff");
        waitForStatus(window, "Press Ctrl+L to log back onto NLZ.");
        assertTrue(text(window), text(window).contains("Goodbye.. Call back soon."));
        menu(window, " Logon History");
        assertTrue(text(window).startsWith("NLZ session connect log:"));
        assertTrue(text(window).contains("::: Ready!"));
        logon(window);
        enter(window, "bye");
        waitForStatus(window, "Press Ctrl+L to log back onto NLZ.");
    }
}
