/*
 * Runs the client with no host to talk to, building each MessageWindow, OptionDialog or BIXini
 * from a small settings file made by ini(). Actions go through the menu, the press helper for
 * dialog buttons, direct mouse events and files set with chooseFile. Results are read back from
 * window text, status, scrollbars, saved files and settings getters. The browser test records each
 * launched program through a shell script. The exit test starts a second JVM running Exit and
 * waits for it to end with code 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The jobs that need no server: start, settings, options, edit window files, word wrap, browser, keys, exit. */
public class OfflineTest extends TestSupport {

    /**
     * Closes every window a test opened, even after a failure.
     */
    @After
    public void tearDown() {
        closeWindows();
    }

    @Test
    public void startShowsTheBanner() throws Exception {
        BIXjoe.main(new String[] { ini("[BIX]", "systemType=NLZ;").getPath() });
        MessageWindow window = (MessageWindow) frame("BIXjoe Message Window");
        assertTrue(text(window).startsWith("BIXjoe version 1.14.0\n\nAn online assistant for Noise Level Zero"));
        assertEquals("Press Ctrl+L to log onto NLZ", status(window));
    }

    @Test
    public void settingsFileIsReadAndWrittenBack() throws Exception {
        // Lines end in \r, and the file holds comments, a blank line, negative window positions
        // and a repeated name, so reading, saving and reading again must handle each.
        File file = ini("; settings\r", "[BIX]\r", "systemType=NLZ;\r", "hostName=example.org;\r",
            "loginName=alice;\r", "loginPassword=pw;\r", "doKeepAlive=false;\r", "automaticWho=true;\r",
            "readMode=backward;\r", "browserProgram=sh browse;\r", "[Window Positions]\r",
            "messageWindow=-10,5,640,480;\r", "editWindow=1,-20,300,400;\r", "[Strip]\r", "\r", "; not this\r",
            "--sig--\r", "[Black Hole]\r", "carol\r", "carol\r", "dave\r");
        BIXini settings = new BIXini(file.getPath());
        settings.save();
        // The same checks run on the object that saved and on a fresh read of the saved file, so
        // save must write back everything it read.
        for (BIXini s : List.of(settings, new BIXini(file.getPath()))) {
            // The trailing space is the empty mailer, as the file has no mailerProgram.
            assertEquals("NLZ example.org alice pw backward sh browse ",
                String.join(" ", s.getSystemType(), s.getHostName(), s.getLoginName(), s.getLoginPassword(),
                    s.getReadMode(), s.getBrowser(), s.getMailer()));
            assertFalse(s.getKeepAlive());
            assertTrue(s.getAutomaticWho() && s.getWordWrap() && !s.getTraceEvents() && !s.getInputEcho());
            // A negative corner moves onto the screen and the size shrinks by the same amount: x
            // -10 gives x 0 and width 640-10 = 630, and below, y -20 gives y 0 and height 400-20 =
            // 380.
            assertEquals(new Rectangle(0, 5, 630, 480), s.getMessageWindow());
            assertEquals(new Rectangle(1, 0, 300, 380), s.getEditWindow());
            // The blank line and the line beginning with ';' are not strip entries.
            assertEquals(List.of("--sig--"), Collections.list(s.getStripEnumeration()));
            // carol appears twice in the file but counts once.
            assertEquals(2, Collections.list(s.getBlackHoleEnumeration()).size());
            assertTrue(s.isBeyondEventHorizon("carol") && s.isBeyondEventHorizon("dave"));
        }
        // A file that does not exist gives the defaults: empty host and read mode, keep-alive and
        // word wrap on, automatic who off, and a 640 by 480 edit window at 0,0.
        BIXini defaults = new BIXini(new File(DIR, "missing.ini").getPath());
        assertEquals("", defaults.getHostName() + defaults.getReadMode());
        assertTrue(defaults.getKeepAlive() && defaults.getWordWrap() && !defaults.getAutomaticWho());
        assertEquals(new Rectangle(0, 0, 640, 480), defaults.getEditWindow());
        assertFalse(defaults.getStripEnumeration().hasMoreElements());
    }

    /**
     * Builds the old-style AWT action event a button with this label would send, and calls
     * handleEvent straight from the test thread.
     */
    static void press(OptionDialog dialog, String button) {
        dialog.handleEvent(new Event(new Button(button), Event.ACTION_EVENT, button));
    }

    @Test
    public void optionsButtons() throws Exception {
        File file = ini("[BIX]", "systemType=BIX;", "hostName=example.org;", "[Black Hole]", "carol");
        BIXini settings = new BIXini(file.getPath());
        OptionDialog dialog = new OptionDialog(new Frame(), settings);
        dialog.systemTypeChoice.select("TESTNLZ");
        dialog.hostNameField.setText("localhost");
        dialog.loginNameField.setText("bob");
        dialog.loginPasswordField.setText("builder");
        dialog.readModeChoice.select("forward");
        dialog.browserField.setText("browse");
        dialog.mailerField.setText("mail");
        choose(dialog, dialog.keepAliveGroup, "No");
        choose(dialog, dialog.wordWrapGroup, "No");
        for (java.awt.CheckboxGroup group : List.of(dialog.automaticWhoGroup, dialog.echoInputGroup,
            dialog.echoOutputGroup, dialog.traceEventsGroup)) {
            choose(dialog, group, "Yes");
        }
        // Cancel leaves the settings as the file had them.
        press(dialog, "Cancel");
        assertEquals("BIX example.org", settings.getSystemType() + " " + settings.getHostName());
        press(dialog, "OK");
        assertEquals("TESTNLZ localhost bob builder forward browse mail",
            String.join(" ", settings.getSystemType(), settings.getHostName(), settings.getLoginName(),
                settings.getLoginPassword(), settings.getReadMode(), settings.getBrowser(), settings.getMailer()));
        assertFalse(settings.getKeepAlive() || settings.getWordWrap());
        assertTrue(settings.getAutomaticWho() && settings.getInputEcho() && settings.getOutputEcho()
            && settings.getTraceEvents());
        // OK changes only the settings in memory; the file still holds the old host until Save.
        assertEquals("example.org", new BIXini(file.getPath()).getHostName());

        // " dave " is trimmed and added, the blank entry is ignored and carol is already there, so
        // two names remain; the field is cleared after each Add.
        for (String entry : new String[] { " dave ", "  ", "carol" }) {
            dialog.blackHoleField.setText(entry);
            press(dialog, "Add");
            assertEquals("", dialog.blackHoleField.getText());
        }
        assertEquals(2, dialog.blackHoleChoice.getItemCount());
        assertTrue(settings.isBeyondEventHorizon("dave"));
        dialog.blackHoleField.setText("carol");
        // Remove takes the name from the field, leaving only dave.
        press(dialog, "Remove");
        assertEquals(1, dialog.blackHoleChoice.getItemCount());
        press(dialog, "Save");
        BIXini saved = new BIXini(file.getPath());
        assertEquals("localhost", saved.getHostName());
        assertTrue(saved.isBeyondEventHorizon("dave") && !saved.isBeyondEventHorizon("carol"));
    }

    @Test
    public void editWindowDraftsKeepTheirHeader() throws Exception {
        BIXini settings = new BIXini(ini().getPath());
        MessageWindow window = new MessageWindow(settings);
        ProcessBIX bix = new ProcessBIX(null, new BIXOutputStream(new ByteArrayOutputStream()), window, null, settings);
        EditWindow reply = new EditWindow(bix, "windows.supp", "general", 3, "line one\nline two");
        // Each quoted line gets "> " in front, and the last line ends with a newline too.
        assertEquals("> line one\n> line two\n", area(reply).getText());
        File folder = Files.createTempDirectory(DIR.toPath(), "drafts").toFile();
        File draft = new File(folder, "reply.BIX");
        // The file is set before the menu item, so the save dialog that the item opens gets this
        // path.
        chooseFile(draft);
        menu(reply, " Save as");
        // A draft saved from a reply starts with a header line naming the topic and message
        // number.
        assertEquals("BIX: windows.supp/general #3\n> line one\n> line two\n", Files.readString(draft.toPath()));

        menu(window, " Say");
        Frame say = frame("Compose - New message for /");
        assertEquals(1, say.getMenuBar().getMenuCount());
        area(say).append("A draft.");
        // The empty task lets the appended text reach the area before answer('y') is set up and
        // Open is chosen.
        EventQueue.invokeAndWait(() -> { });
        answer('y');
        chooseFile(draft);
        menu(say, " Open");
        // Opening the draft reads its header back: the window becomes a reply with that title, and
        // the header line stays out of the text.
        assertEquals("Compose - Reply to windows.supp/general #3", say.getTitle());
        assertEquals("> line one\n> line two\n", area(say).getText());
        File plain = new File(folder, "plain.txt");
        chooseFile(plain);
        menu(say, " Save as");
        // Saved as plain.txt, the same reply is written without the header line.
        assertEquals("> line one\n> line two\n", Files.readString(plain.toPath()));
    }

    @Test
    public void wordWrapSwitchesTheMessageArea() throws Exception {
        MessageWindow window = new MessageWindow(new BIXini(ini().getPath()));
        // Word wrap is on by default, shown by the vertical scrollbar alone; turning it off adds a
        // horizontal one and keeps the text.
        assertEquals(TextArea.SCROLLBARS_VERTICAL_ONLY, area(window).getScrollbarVisibility());
        window.setText("some text");
        menu(window, " Word wrap");
        assertEquals(TextArea.SCROLLBARS_BOTH, area(window).getScrollbarVisibility());
        assertEquals("some text", text(window));
    }

    @Test
    public void kickToBrowserCleansTheSelection() throws Exception {
        File record = new File(DIR, "kicked.txt");
        // Deleting the old record lets the line count below start at zero.
        record.delete();
        File script = new File(DIR, "record.sh");
        // The script appends its arguments as one line to kicked.txt, so each launch of the
        // browser or mailer program leaves a line starting with the word browser or mailer.
        Files.writeString(script.toPath(), "echo \"$*\" >> " + record.getAbsolutePath() + "\n");
        String run = "sh " + script.getAbsolutePath();
        MessageWindow window = new MessageWindow(new BIXini(ini("browserProgram=" + run + " browser;",
            "mailerProgram=" + run + " mailer;").getPath()));
        // Each row holds the window text, the part selected and the line the launch must record.
        // The <URL:...> wrapper and a trailing comma, HREF=" and the quote, mailto: and a trailing
        // full stop are all cut away.
        String[][] kicks = { { "see <URL:http://example.org/a>, there", "<URL:http://example.org/a>,",
            "browser http://example.org/a" }, { "HREF=\"http://example.org/b\">b", "HREF=\"http://example.org/b\">",
            "browser http://example.org/b" }, { "mailto:x@example.org", "mailto:x@example.org", "mailer x@example.org" },
            { "to y@example.org.", "y@example.org.", "mailer y@example.org" },
            { "HREF=\"http://example.org/d", "HREF=\"http://example.org/d", "browser http://example.org/d" } };
        for (int i = 0; i < kicks.length; i++) {
            window.setText(kicks[i][0]);
            int at = kicks[i][0].indexOf(kicks[i][1]);
            area(window).select(at, at + kicks[i][1].length());
            // The first three rows use the menu item, and the last two a double click (a
            // MouseEvent with click count 2) on the area.
            if (i < 3) menu(window, " Kick to Browser");
            else window.mouseClicked(new MouseEvent(area(window), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
            // A final copy of the count for the lambda. The launched program runs on its own, so
            // the test waits until the file has one more line.
            int lines = i + 1;
            waitFor(() -> record.exists() && lines(record).size() == lines, () -> "a run of " + kicks[lines - 1][2]);
            assertEquals(kicks[i][2], lines(record).get(i));
        }
        // Without a browser program the item does nothing, and the status stays at the logon
        // prompt.
        MessageWindow none = new MessageWindow(new BIXini(ini("systemType=NLZ;").getPath()));
        none.setText("http://example.org/c");
        area(none).selectAll();
        menu(none, " Kick to Browser");
        assertEquals("Press Ctrl+L to log onto NLZ", status(none));
    }

    /**
     * Gives an empty list while the file is absent or unreadable, so waitFor keeps polling instead
     * of failing.
     */
    static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            return List.of();
        }
    }

    @Test
    public void keysListsNamedCodes() throws Exception {
        MessageWindow window = new MessageWindow(new BIXini(ini().getPath()));
        menu(window, " Keys");
        // Code 10 is listed as Ctrl+Enter, and no code in the list is shown as Unknown.
        assertTrue(text(window).contains("\n10 Ctrl+Enter\n"));
        assertFalse(text(window).contains("Unknown"));
    }

    @Test
    public void programInformation() throws Exception {
        MessageWindow window = new MessageWindow(new BIXini(ini().getPath()));
        // The item runs on a separate thread so this one can find the dialog with showing; label 3
        // holds the version.
        new Thread(() -> menu(window, " Program Information")).start();
        MessageDialog about = showing(MessageDialog.class, d -> true);
        assertEquals("Version 1.14.0", all(about, Label.class).get(3).getText());
        about.dispose();
    }

    @Test
    public void exitWritesTheSettingsBack() throws Exception {
        File file = ini("[BIX]", "systemType=NLZ;", "hostName=example.org;");
        // A second JVM with the same classpath runs Exit, sharing this one's console through
        // inheritIO, and must end with code 0.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "OfflineTest$Exit", file.getPath()).inheritIO().start();
        assertEquals(0, child.waitFor());
        BIXini saved = new BIXini(file.getPath());
        // The position set in Exit and the window size are saved, and the host from the file is
        // kept.
        assertEquals(new Rectangle(10, 20, 640, 480), saved.getMessageWindow());
        assertEquals("example.org", saved.getHostName());
    }

    /** The program as a user starts it, moved and then closed with File > Exit. */
    public static class Exit {
        public static void main(String[] args) throws Exception {
            BIXjoe.main(args);
            Frame window = frame("BIXjoe Message Window");
            // The window system may still move the window to where it was first shown.
            while (!window.getLocation().equals(new Point(10, 20))) {
                window.setLocation(10, 20);
                Thread.sleep(500);
            }
            // Exit is chosen only once the window sits at 10,20, so the saved position is known.
            menu(window, " Exit");
        }
    }
}
