/*
 * Asks the user to confirm an action and reports the answer as a boolean. Each static helper
 * supplies a two-line warning and builds an OK, then returns its ok field. The constructor accepts
 * at once when enabled is true; otherwise it shows a Yes/No MessageDialog whose button and key
 * listeners set ok.
 */
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class OK {

    /**
     * Starts as enabled, so it is false whenever the dialog is shown, and only a Yes button or a Y
     * key turns it true.
     */
    private boolean ok;

    public static boolean okToReplace(Frame frame, boolean enabled) {
        String[] messages = new String[2];
        messages[0] = "The text has changed.";
        messages[1] = "Ok to discard changes?";
        return new OK(frame, messages, enabled).ok;
    }

    public static boolean okToExit(Frame frame, boolean enabled) {
        String[] messages = new String[2];
        messages[0] = "You are currently online.";
        messages[1] = "Ok to terminate session?";
        return new OK(frame, messages, enabled).ok;
    }

    public OK(Frame frame, String[] messages, boolean enabled) {

        ok = enabled;
        if (ok) {
            return; // default is okay
        }

        String[] buttons = new String[2];
        buttons[0] = "Yes";
        buttons[1] = "No";

        MessageDialog dialog;
        dialog = new MessageDialog(frame, "Warning!", true, messages, Label.CENTER, buttons);
        dialog.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Only the Yes command changes ok; any other action leaves it false, as it
                        // was on entry.
                        if ("Yes".equals(event.getActionCommand())) {
                            ok = true;                // yes button
                        }
                    }
                }
        );
        dialog.addKeyListener(
                new KeyListener() {
                    public void keyPressed(KeyEvent event) {
                    }

                    public void keyTyped(KeyEvent event) {
                    }

                    public void keyReleased(KeyEvent event) {
                        switch (event.getKeyChar()) {
                            // 'N', 'n' and code 27 fall through to one branch, as 'Y' and 'y' do
                            // below; any other key is ignored.
                            case 'N':
                            case 'n':
                            case 27: ok = false;        // escape key
                                dialog.dispose();
                                break;
                            case 'Y':
                            case 'y': ok = true;
                                dialog.dispose();
                                break;
                        }
                    }
                }
        );
        dialog.show();
    }
}
