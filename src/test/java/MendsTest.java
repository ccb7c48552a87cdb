/*
 * Covers several unrelated behaviours, each on its own small settings file made by ini(). The
 * options helper drives OptionDialog on the event thread as a user would. sendReadMode is called
 * on a ProcessBIX writing into a byte array. The header test plays the host side of a PortTalk
 * over a ServerSocket on a free local port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Test;

/**
 * Options applied on OK, the Command item after a system change, the read mode from the settings,
 * the Read menu while logged off, and a message header without its chars field.
 */
public class MendsTest extends TestSupport {

    @After
    public void tearDown() throws Exception {
        stopServer();
        closeWindows();
    }

    /**
     * Opens File > Options, makes the change and presses OK, as a user does. Both run on the event
     * thread, so OK comes only once the dialog's modal loop runs, and the window has applied the
     * options when this returns.
     */
    static void options(MessageWindow window, Consumer<OptionDialog> change) throws Exception {
        // invokeLater keeps this thread free while the Options item opens its modal dialog, so
        // showing can find the dialog here once it is up.
        EventQueue.invokeLater(() -> menu(window, " Options"));
        OptionDialog dialog = showing(OptionDialog.class, d -> true);
        // The change and the OK press run as one event-thread task, so no other event comes
        // between them.
        EventQueue.invokeAndWait(() -> {
            change.accept(dialog);
            dialog.handleEvent(new Event(new Button("OK"), Event.ACTION_EVENT, "OK"));
        });
        // An empty task returns only after everything queued ahead of it, including work that OK
        // posted, has run.
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    public void optionsTakeEffectWhenOkIsPressed() throws Exception {
        startServer(300);
        MessageWindow window = new MessageWindow(new BIXini(ini("[BIX]", "systemType=NLZ;", "loginName=alice;",
            "loginPassword=wonderland;").getPath()));
        options(window, dialog -> {
            dialog.hostNameField.setText("localhost");
            choose(dialog, dialog.wordWrapGroup, "No");
        });
        assertEquals(TextArea.SCROLLBARS_BOTH, area(window).getScrollbarVisibility());
        logon(window);
    }

    @Test
    public void commandItemFollowsANewSystemType() throws Exception {
        MessageWindow window = new MessageWindow(new BIXini(ini("systemType=NLZ;").getPath()));
        options(window, dialog -> dialog.systemTypeChoice.select("TESTNLZ"));
        // Item 7 of the first menu is the command item; its label must now carry TESTNLZ, and
        // choosing it must prompt for a command.
        String command = window.getMenuBar().getMenu(0).getItem(7).getLabel();
        assertEquals(" TESTNLZ Command", command);
        menu(window, command);
        assertEquals("Enter a conferencing system command.", status(window));
    }

    @Test
    public void readModeFromTheSettingsIsSent() throws Exception {
        BIXini settings = new BIXini(ini("readMode=backward;").getPath());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Null goes in as the first and fourth arguments, and this call still writes readMode
        // followed by a carriage return.
        new ProcessBIX(null, new BIXOutputStream(sent), new MessageWindow(settings), null, settings).sendReadMode();
        assertEquals("backward\r", sent.toString());
    }

    @Test
    public void readMenuWhileLoggedOffDoesNothing() throws Exception {
        MessageWindow window = new MessageWindow(new BIXini(ini("systemType=NLZ;").getPath()));
        menu(window, " Reference");
        menu(window, " Forward");
        menu(window, " Backward");
        // With no session, the three Read items leave the logged-off status unchanged.
        assertEquals("Press Ctrl+L to log onto NLZ", status(window));
    }

    @Test
    public void headerWithoutItsCharsIsRead() throws Exception {
        BIXini settings = new BIXini(ini("systemType=NLZ;").getPath());
        MessageWindow window = new MessageWindow(settings);
        // Port 0 lets the system pick a free port, which PortTalk is then given.
        try (ServerSocket listener = new ServerSocket(0)) {
            PortTalk talk = new PortTalk("localhost", listener.getLocalPort(), window, settings);
            try (Socket host = listener.accept()) {
                // accept comes before start, so the connection is made when PortTalk is
                // constructed. The host side then writes a prompt and a header with no chars
                // field.
                talk.start();
                host.getOutputStream().write(("::: Ready!\r\n========\r\n"
                    + "windows.supp/general #3, from alice, 17Dec26\r\nNo chars field.\r\n").getBytes());
                waitForText(window, "No chars field.");
                assertTrue(window.getTitle().endsWith("; windows.supp/general"));
            }
        }
    }
}
