import static org.junit.Assert.fail;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.RepaintManager;
import java.util.function.Supplier;

/**
 * What the tests share: the stand-in server (stubs/), ini files, menu and key events as the
 * user gives them, and the window's text as the user reads it.
 */
class TestSupport {

    static final File DIR = new File("target/test-files");
    static Process server;

    static {
        // Java 17's text area peer, painting a text set off the event thread while that thread lays the
        // area out, can find no window for its double buffer and kill the thread that set the text.
        RepaintManager.currentManager(null).setDoubleBufferingEnabled(false);
    }

    static void startServer(int idleSeconds) throws Exception {
        startServer("stubs/conference.txt", idleSeconds);
    }

    /** Starts the stand-in server on port 23 with fresh data, and waits until it listens. */
    static void startServer(String data, int idleSeconds) throws Exception {
        stopServer();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConferenceServer.java",
            data, String.valueOf(idleSeconds)).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) fail("stand-in server did not start: " + line);
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** Closes every window the test left open. */
    static void closeWindows() {
        for (Window w : Window.getWindows()) w.dispose();
    }

    /** Writes an ini file of the given lines under target/. */
    static File ini(String... lines) throws Exception {
        DIR.mkdirs();
        File file = File.createTempFile("BIX", ".ini", DIR);
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes());
        return file;
    }

    /** Settings of a seeded user of the stand-in, with more lines after them. */
    static MessageWindow window(String name, String password, String... more) throws Exception {
        List<String> lines = new ArrayList<>(List.of("[BIX]", "systemType=NLZ;", "hostName=localhost;",
            "loginName=" + name + ";", "loginPassword=" + password + ";"));
        lines.addAll(List.of(more));
        return new MessageWindow(new BIXini(ini(lines.toArray(new String[0])).getPath()));
    }

    static boolean menu(Component window, String label) {
        return window.handleEvent(new Event(new MenuItem(label), Event.ACTION_EVENT, label));
    }

    /** Presses and releases a key in the command field. */
    static void key(MessageWindow window, int code, char ch) {
        window.keyPressed(new KeyEvent(fields(window).get(0), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
            code, ch));
        window.keyReleased(new KeyEvent(fields(window).get(0), KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
            code, ch));
    }

    /** Types a line into the command field and presses Enter. */
    static void enter(MessageWindow window, String command) {
        fields(window).get(0).setText(command);
        key(window, KeyEvent.VK_ENTER, '\n');
    }

    /** The components of the type in the container, in layout order. */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            else if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    static List<TextField> fields(Container c) {
        return all(c, TextField.class);
    }

    static TextArea area(Container c) {
        return all(c, TextArea.class).get(0);
    }

    /** Ticks the box of the group that has the label, as a user clicks it. */
    static void choose(Container c, CheckboxGroup group, String label) {
        for (Checkbox box : all(c, Checkbox.class)) {
            if (box.getCheckboxGroup() == group && box.getLabel().equals(label)) group.setSelectedCheckbox(box);
        }
    }

    static String text(MessageWindow window) {
        return area(window).getText();
    }

    static String status(MessageWindow window) {
        return fields(window).get(1).getText();
    }

    static void waitFor(BooleanSupplier condition, Supplier<String> what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what.get());
        }
    }

    static void waitForText(MessageWindow window, String part) throws InterruptedException {
        waitFor(() -> text(window).contains(part), () -> "\"" + part + "\" in:\n" + text(window));
    }

    static void waitForStatus(MessageWindow window, String status) throws InterruptedException {
        waitFor(() -> status(window).equals(status), () -> "status \"" + status + "\", not \"" + status(window) + "\"");
    }

    /** Logs on with the settings; the status then asks for the space bar. */
    static void logon(MessageWindow window) throws Exception {
        waitFor(window::isShowing, () -> "the window");
        EventQueue.invokeAndWait(() -> { });
        menu(window, " Logon");
        waitFor(() -> window.getBIX().isLoggedOn(), () -> "logon:\n" + text(window));
        waitForStatus(window, "Press the space bar to advance.");
    }

    /** The first window of the type that shows and passes the check, once there is one. */
    static <T extends Window> T showing(Class<T> type, Predicate<T> check) throws InterruptedException {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && check.test(type.cast(w))) found.add(type.cast(w));
            }
            return !found.isEmpty();
        }, () -> "a " + type.getSimpleName());
        return found.get(0);
    }

    /** The open frame whose title starts so, once it shows. */
    static Frame frame(String title) throws InterruptedException {
        return showing(Frame.class, f -> f.getTitle().startsWith(title));
    }

    /**
     * Answers the next question with a key, as a user does. The key sets the answer before the
     * question closes; a click sets it after, which a caller off the event thread may not see.
     */
    static void answer(char key) {
        new Thread(() -> {
            try {
                MessageDialog d = showing(MessageDialog.class, w -> true);
                d.dispatchEvent(new KeyEvent(d, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, key));
            } catch (InterruptedException e) {
                // the test ends
            }
        }).start();
    }

    /** Answers the next file dialog with the given file, as a user types its path and presses Enter. */
    static void chooseFile(File file) {
        new Thread(() -> {
            try {
                FileDialog dialog = showing(FileDialog.class, d -> !fields(d).isEmpty());
                // The dialog may still be adding its fields, or clear the last one, just after it
                // shows, so the path is given to the last field until the dialog closes.
                while (dialog.isShowing()) {
                    EventQueue.invokeAndWait(() -> {
                        List<TextField> f = fields(dialog);
                        TextField selection = f.get(f.size() - 1);
                        selection.setText(file.getAbsolutePath());
                        selection.dispatchEvent(new ActionEvent(selection, ActionEvent.ACTION_PERFORMED, ""));
                    });
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                // the test ends
            }
        }).start();
    }
}
