/*
 * Logs alice on, and in one test bob as well, to the server started in setUp, then walks through
 * reading with keys, menu items and the command field. The helper read turns each action into a
 * wait for its text and then for the history to end in ':', so no action is sent while the host is
 * still answering. spaceUntil does the same for paging, and typed sends a key to the command field
 * as real keyboard events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Reading, mail, history, filters, posting and resumes through the stand-in server (jobs 8-20, 27). */
public class ReadingTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        startServer(300);
    }

    @After
    public void tearDown() throws Exception {
        stopServer();
        closeWindows();
    }

    /** Gives a key or a menu item and waits for the text that it brings and the prompt after it. */
    static void read(MessageWindow window, Runnable action, String expected) throws InterruptedException {
        action.run();
        waitForText(window, expected);
        // A history ending in ':' marks the next prompt.
        waitFor(() -> window.getBIX().getHistory().endsWith(":"), () -> "the prompt after " + expected);
    }

    /** Presses space until the next message shows, each press paging or reading on; the caret before the last. */
    static int spaceUntil(MessageWindow window, Runnable space, String next) throws InterruptedException {
        // -1 is returned if the next message already shows, since then no press is made.
        int caret = -1;
        for (int pages = 0; !text(window).contains(next); pages++) {
            // Ten pages is the limit, so a space that never reads on fails the test instead of
            // looping.
            assertTrue("no " + next + " after " + pages + " pages", pages < 10);
            int before = area(window).getCaretPosition();
            space.run();
            // Each press must either move the caret forward, meaning a new page, or bring the next
            // message.
            waitFor(() -> area(window).getCaretPosition() > before || text(window).contains(next), () -> "a page");
            caret = before;
        }
        return caret;
    }

    static Runnable enter(MessageWindow window) {
        return () -> key(window, KeyEvent.VK_ENTER, '\n');
    }

    static Runnable menuItem(Component window, String label) {
        return () -> menu(window, label);
    }

    static Runnable gotoMessage(MessageWindow window, String number) {
        return () -> {
            // The window's first text field is the command field that Goto Message reads its
            // number from.
            fields(window).get(0).setText(number);
            menu(window, " Message");
        };
    }

    @Test
    public void readOnThroughTopicsInOrder() throws Exception {
        MessageWindow window = window("alice", "wonderland", "automaticWho=true;");
        logon(window);
        read(window, enter(window), "Joining windows.supp/general 5 new messages");
        assertTrue(window.getTitle().endsWith("(NLZ); windows.supp/general"));
        read(window, enter(window), "windows.supp/general #1, from bob");
        // "+" is sent with no key code, only the typed character.
        read(window, () -> key(window, KeyEvent.VK_UNDEFINED, '+'), "#2, from carol");
        spaceUntil(window, () -> key(window, KeyEvent.VK_SPACE, ' '), "#3, from alice");
        read(window, menuItem(window, " Next"), "#4, from bob");
        read(window, enter(window), "#5, from carol");
        read(window, enter(window), "Joining chat/lounge 1 new messages");
        read(window, enter(window), "chat/lounge #1, from bob");
        read(window, enter(window), "Users on now: alice.");
        // Once the last topic is read, the title drops the topic name and the who list follows, as
        // automaticWho=true is set.
        assertTrue(window.getTitle().endsWith("(NLZ)"));
        assertTrue(window.getBIX().getHistory().contains("No unread messages."));
    }

    /** A key pressed in the command field as the keyboard gives it: pressed, typed, released. */
    static Runnable typed(MessageWindow window, int code, char ch) {
        TextField field = fields(window).get(0);
        return () -> {
            try {
                EventQueue.invokeAndWait(() -> {
                    // Pressed, typed and released go in one event-thread task, so nothing comes
                    // between them; the typed event carries VK_UNDEFINED as Java requires for
                    // typed events.
                    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
                    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
                    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, code, ch));
                });
            } catch (Exception e) {
                // Wrapping makes a failed dispatch fail the test, since a Runnable cannot throw
                // checked exceptions.
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void spacePagesToTheEndAndPlusMinusLeaveTheCommandEmpty() throws Exception {
        // The data file gives the user, then a topic, then messages each ended by a line holding a
        // single full stop. Sixty lines make the first message span several pages.
        StringBuilder data = new StringBuilder("user alice wonderland\ntopic t/long\nmessage t/long bob 3Dec26\n");
        for (int i = 1; i <= 60; i++) data.append("Line ").append(i).append(" of a long message.\n");
        data.append(".\nmessage t/long carol 4Dec26 1\nSecond.\n.\nmessage t/long alice 5Dec26 2\nThird.\n.\n");
        File file = new File(DIR, "long.txt");
        DIR.mkdirs();
        Files.write(file.toPath(), data.toString().getBytes());
        startServer(file.getPath(), 300);
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        read(window, enter(window), "Joining t/long");
        read(window, enter(window), "t/long #1, from bob");
        String message = text(window);
        int caret = spaceUntil(window, typed(window, KeyEvent.VK_SPACE, ' '), "#2, from carol");
        // No newline after the caret where the last press began means that press was made on the
        // final page. So space read on only after the whole message had shown.
        assertEquals("read on from " + caret + " before the last page", -1, message.indexOf('\n', caret));
        waitFor(() -> window.getBIX().getHistory().endsWith(":"), () -> "the prompt after #2");
        read(window, typed(window, KeyEvent.VK_PLUS, '+'), "#3, from alice");
        // "+" typed in the command field acts as a key and must not stay in the field; the same
        // holds for "-" below.
        assertEquals("", fields(window).get(0).getText());
        read(window, typed(window, KeyEvent.VK_MINUS, '-'), "#2, from carol");
        assertEquals("", fields(window).get(0).getText());
    }

    @Test
    public void originalRootAndGoto() throws Exception {
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        read(window, enter(window), "Joining windows.supp/general");
        read(window, menuItem(window, " Last"), "#5, from carol");
        read(window, () -> key(window, KeyEvent.VK_UNDEFINED, '-'), "#4, from bob");
        // A goto empties the command field after use.
        read(window, gotoMessage(window, "3"), "#3, from alice");
        assertEquals("", fields(window).get(0).getText());
        // From #3, Original goes to #2, and after a goto back, Root goes to #1.
        read(window, menuItem(window, " Original"), "#2, from carol");
        read(window, gotoMessage(window, "3"), "#3, from alice");
        read(window, menuItem(window, " Root"), "#1, from bob");
        read(window, menuItem(window, " First"), "#1, from bob");
        // An empty number only sets a status, so no read is waited for.
        gotoMessage(window, "").run();
        assertEquals("Enter a message number, then choose Goto Message again.", status(window));
    }

    @Test
    public void skipAndReadMode() throws Exception {
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        read(window, enter(window), "Joining windows.supp/general");
        // The unread count traces the skip items: To last leaves 0, -1 gives back 1, To first
        // gives all 5, and +1 skips one to leave 4, so Next then reads #2.
        read(window, menuItem(window, " To last"), "0 unread messages in windows.supp/general.");
        read(window, menuItem(window, " -1"), "1 unread messages in windows.supp/general.");
        read(window, menuItem(window, " To first"), "5 unread messages in windows.supp/general.");
        read(window, menuItem(window, " +1"), "4 unread messages in windows.supp/general.");
        read(window, menuItem(window, " Next"), "#2, from carol");
        read(window, menuItem(window, " Backward"), "Read mode is now backward.");
        // In backward mode Next goes to #5; back in forward mode it goes to #3.
        read(window, menuItem(window, " Next"), "#5, from carol");
        read(window, menuItem(window, " Forward"), "Read mode is now forward.");
        read(window, menuItem(window, " Next"), "#3, from alice");
    }

    @Test
    public void mailAndMessageHistory() throws Exception {
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        read(window, menuItem(window, " Mail"), "mail #1, from bob");
        waitForText(window, "Lunch on Friday?");
        menu(window, " History");
        assertTrue(text(window).startsWith("NLZ session message history:"));
        assertTrue(text(window).contains("Lunch on Friday?"));
        menu(window, " Logoff");
        waitForStatus(window, "Press Ctrl+L to log back onto NLZ.");
        // The message history is still shown after logoff.
        menu(window, " History");
        assertTrue(text(window).contains("Lunch on Friday?"));
    }

    @Test
    public void blackHoleAndStripFilters() throws Exception {
        MessageWindow window = window("alice", "wonderland", "[Strip]", "Telnet", "[Black Hole]", "carol");
        logon(window);
        read(window, enter(window), "Joining windows.supp/general");
        read(window, enter(window), "#1, from bob");
        // The stripped word Telnet leaves two spaces where it stood.
        waitForText(window, "It logs on over  and reads");
        read(window, enter(window), "Ignoring messages from carol...");
        // carol is in the black hole, so the text of her message is not shown.
        assertFalse(text(window).contains("works well"));
    }

    @Test
    public void sayAndCommentArePosted() throws Exception {
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        read(window, enter(window), "Joining windows.supp/general");
        read(window, enter(window), "#1, from bob");
        TextArea area = area(window);
        String quoted = "Has anyone tried the new message window?";
        // Selecting one line makes Comment quote just that line.
        area.select(text(window).indexOf(quoted), text(window).indexOf(quoted) + quoted.length());
        menu(window, " Comment");
        Frame comment = frame("Compose - Reply to windows.supp/general #1");
        assertEquals("> " + quoted + "\n", area(comment).getText());
        area(comment).append("I have, it works.");
        // The compose window's Message item posts it, while read waits in the message window for
        // the new number.
        read(window, menuItem(comment, " Message"), "Adding windows.supp/general #6... added.");
        menu(window, " Say");
        Frame say = frame("Compose - New message for windows.supp/general");
        area(say).setText("Title: hello\nA new message from alice.");
        read(window, menuItem(say, " Message"), "Adding windows.supp/general #7... added.");

        MessageWindow bob = window("bob", "builder");
        logon(bob);
        // This is the inherited two-argument enter, which types a command, not the one-argument
        // helper above.
        enter(bob, "j windows.supp/general");
        waitForText(bob, "Joining windows.supp/general");
        read(bob, gotoMessage(bob, "7"), "A new message from alice.");
        // bob sees the comment as #6 with alice's quote, and Original from it leads to #1, so the
        // comment was posted as a reply.
        read(bob, gotoMessage(bob, "6"), "> " + quoted + "\nI have, it works.");
        read(bob, menuItem(bob, " Original"), "#1, from bob");
    }

    @Test
    public void resumeEditShowAndAnnounce() throws Exception {
        MessageWindow window = window("alice", "wonderland");
        logon(window);
        menu(window, " Edit");
        Frame resume = frame("Compose - Your BIX resume");
        assertEquals("Alice Example, Anytown.\nWrites about windowing systems and old modems.\n"
            + "Ask me about terminal emulators.\n", area(resume).getText());
        area(resume).setText("Alice Example, Othertown.\nNow writes about AWT.");
        // No wait follows this send; the read for Show waits for the new resume instead.
        menu(resume, " Message");
        read(window, menuItem(window, " Show"), "Resume of alice");
        waitForText(window, "Alice Example, Othertown.\nNow writes about AWT.");
        menu(window, " Announce");
        Frame announce = frame("Compose - New message for windows.supp/new.resumes");
        // The announcement text carries the program version.
        assertTrue(area(announce).getText().contains("Auto post for alice by BIXjoe version 1.14.0"));
        read(window, menuItem(announce, " Message"), "Adding windows.supp/new.resumes #1... added.");
    }
}
