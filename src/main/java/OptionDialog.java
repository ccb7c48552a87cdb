/*
 * Shows a settings form for a BIXini object and writes the user's edits back to it. The
 * constructor copies each setting into a matching control in label/control rows, then places the
 * dialog over the parent frame. handleEvent tells buttons apart by their labels: OK and Save copy
 * every control back, Save also calls save, and Cancel or closing the window just hides the
 * dialog. Add and Remove change the black-hole list in the BIXini and the Choice at once, so
 * Cancel does not undo them.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.util.Enumeration;

/**
     * An options dialog, provides us with a basic options dialog that
     * configures current options
     */
    public class OptionDialog extends Dialog {
        /**
         * Used only in the constructor, to position the dialog over this frame.
         */
        Frame parentFrame;
        /**
         * Settings object read when the controls are built and written on OK or Save.
         */
        BIXini iniBIX;

        TextField blackHoleField, browserField, hostNameField,
                loginNameField, loginPasswordField, mailerField;
        Choice blackHoleChoice, readModeChoice, systemTypeChoice;
        /**
         * The constructor selects exactly one checkbox in each group, so getSelectedCheckbox
         * always has a value in handleEvent.
         */
        CheckboxGroup keepAliveGroup, automaticWhoGroup, echoInputGroup,
                echoOutputGroup, traceEventsGroup, wordWrapGroup;


        /**
         * AWT 1.0 event model: returning true marks the event as handled, while false lets it
         * propagate.
         */
        public boolean handleEvent(Event event) {
            boolean rc = false;

            if (event.id == Event.WINDOW_DESTROY) {
                show(false);
                rc = true;
            } else if (event.id == Event.ACTION_EVENT &&
                    event.target instanceof Button) {
                // The button label arrives in event.arg, so renaming a Button in the constructor
                // also needs a change here.
                if ("OK".equals(event.arg) || "Save".equals(event.arg)) {
                    iniBIX.setSystemType(systemTypeChoice.getSelectedItem());
                    iniBIX.setHostName(hostNameField.getText());
                    iniBIX.setLoginName(loginNameField.getText());
                    iniBIX.setLoginPassword(loginPasswordField.getText());
                    iniBIX.setReadMode(readModeChoice.getSelectedItem());
                    // Each group becomes a boolean by comparing the selected label with "Yes";
                    // "No" gives false.
                    iniBIX.setKeepAlive((keepAliveGroup.getSelectedCheckbox().getLabel().equals("Yes")));
                    iniBIX.setAutomaticWho((automaticWhoGroup.getSelectedCheckbox().getLabel().equals("Yes")));
                    iniBIX.setInputEcho((echoInputGroup.getSelectedCheckbox().getLabel().equals("Yes")));
                    iniBIX.setOutputEcho((echoOutputGroup.getSelectedCheckbox().getLabel().equals("Yes")));
                    iniBIX.setTraceEvents((traceEventsGroup.getSelectedCheckbox().getLabel().equals("Yes")));
                    iniBIX.setWordWrap((wordWrapGroup.getSelectedCheckbox().getLabel().equals("Yes")));
                    iniBIX.setBrowser(browserField.getText());
                    iniBIX.setMailer(mailerField.getText());
                    if ("Save".equals(event.arg)) {
                        iniBIX.save();
                    }
                    show(false);
                    rc = true;
                } else if ("Cancel".equals(event.arg)) {
                    show(false);
                    rc = true;
                } else if ("Add".equals(event.arg)) {
                    String item = blackHoleField.getText().trim();
                    // The text is trimmed and must be non-empty and not reported by
                    // isBeyondEventHorizon, so three spaces are ignored while " abc " is added as
                    // "abc".
                    if (item.length() > 0 && !iniBIX.isBeyondEventHorizon(item)) {
                        iniBIX.addToBlackHole(item);
                        blackHoleChoice.add(item);
                    }
                    blackHoleField.setText("");
                    rc = true;
                } else if ("Remove".equals(event.arg)) {
                    String item = blackHoleField.getText().trim();
                    // Mirrors Add: only a non-empty item that isBeyondEventHorizon reports is
                    // removed from both the BIXini and the Choice.
                    if (item.length() > 0 && iniBIX.isBeyondEventHorizon(item)) {
                        iniBIX.removeFromBlackHole(item);
                        blackHoleChoice.remove(item);
                    }
                    blackHoleField.setText("");
                    rc = true;
                }
            } else if (event.id == Event.ACTION_EVENT &&
                    event.target instanceof Choice) {
                // Picking an entry copies it into the text field, ready for Remove; rc stays
                // false, so the event still propagates.
                if (event.target.equals(blackHoleChoice)) {
                    blackHoleField.setText((String) event.arg);
                }
            }
            return rc;
        }

        public OptionDialog(Frame parentFrame, BIXini iniBIX) {
            // Modal: show() returns only once OK, Save or Cancel has closed the dialog.
            super(parentFrame, "BIXjoe Options", true);

            this.parentFrame = parentFrame;
            this.iniBIX = iniBIX;

            Container p, n;
            setFont(new Font("Dialog", Font.PLAIN, 12));

            n = new Panel();
            // Fifteen rows: eleven settings, the browser and mailer paths, the black-hole Choice,
            // and a blank label beside the entry field.
            n.setLayout(new GridLayout(15, 2));
            n.add(new Label("System Type   ", Label.RIGHT));
            systemTypeChoice = new Choice();
            systemTypeChoice.add("BIX");
            systemTypeChoice.add("NLZ");
            systemTypeChoice.add("TESTNLZ");
            systemTypeChoice.select(iniBIX.getSystemType());
            n.add(systemTypeChoice);
            n.add(new Label("Host Name   ", Label.RIGHT));
            hostNameField = new TextField(16);
            hostNameField.setText(iniBIX.getHostName());
            n.add(hostNameField);
            n.add(new Label("Login Name   ", Label.RIGHT));
            loginNameField = new TextField(16);
            loginNameField.setText(iniBIX.getLoginName());
            n.add(loginNameField);
            n.add(new Label("Login Password   ", Label.RIGHT));
            loginPasswordField = new TextField(16);
            loginPasswordField.setText(iniBIX.getLoginPassword());
            n.add(loginPasswordField);
            n.add(new Label("Read Mode   ", Label.RIGHT));
            readModeChoice = new Choice();
            readModeChoice.add("reference");
            readModeChoice.add("forward");
            readModeChoice.add("backward");
            readModeChoice.select(iniBIX.getReadMode());
            n.add(readModeChoice);
            n.add(new Label("Keep Alive   ", Label.RIGHT));
            p = new Panel();
            p.setLayout(new GridLayout(1, 2));
            keepAliveGroup = new CheckboxGroup();
            // The pair starts from the stored flag and its negation, so exactly one is selected;
            // each Yes/No group below repeats this.
            p.add(new Checkbox("Yes", keepAliveGroup, iniBIX.getKeepAlive()));
            p.add(new Checkbox("No", keepAliveGroup, !iniBIX.getKeepAlive()));
            n.add(p);
            n.add(new Label("Automatic Who   ", Label.RIGHT));
            p = new Panel();
            p.setLayout(new GridLayout(1, 2));
            automaticWhoGroup = new CheckboxGroup();
            p.add(new Checkbox("Yes", automaticWhoGroup, iniBIX.getAutomaticWho()));
            p.add(new Checkbox("No", automaticWhoGroup, !iniBIX.getAutomaticWho()));
            n.add(p);
            n.add(new Label("Echo Input from BIX   ", Label.RIGHT));
            p = new Panel();
            p.setLayout(new GridLayout(1, 2));
            echoInputGroup = new CheckboxGroup();
            p.add(new Checkbox("Yes", echoInputGroup, iniBIX.getInputEcho()));
            p.add(new Checkbox("No", echoInputGroup, !iniBIX.getInputEcho()));
            n.add(p);
            n.add(new Label("Echo Output to BIX   ", Label.RIGHT));
            p = new Panel();
            p.setLayout(new GridLayout(1, 2));
            echoOutputGroup = new CheckboxGroup();
            p.add(new Checkbox("Yes", echoOutputGroup, iniBIX.getOutputEcho()));
            p.add(new Checkbox("No", echoOutputGroup, !iniBIX.getOutputEcho()));
            n.add(p);
            n.add(new Label("Trace BIXjoeEvents   ", Label.RIGHT));
            p = new Panel();
            p.setLayout(new GridLayout(1, 2));
            traceEventsGroup = new CheckboxGroup();
            p.add(new Checkbox("Yes", traceEventsGroup, iniBIX.getTraceEvents()));
            p.add(new Checkbox("No", traceEventsGroup, !iniBIX.getTraceEvents()));
            n.add(p);
            n.add(new Label("Word Wrap   ", Label.RIGHT));
            p = new Panel();
            p.setLayout(new GridLayout(1, 2));
            wordWrapGroup = new CheckboxGroup();
            p.add(new Checkbox("Yes", wordWrapGroup, iniBIX.getWordWrap()));
            p.add(new Checkbox("No", wordWrapGroup, !iniBIX.getWordWrap()));
            n.add(p);
            n.add(new Label("Browser Path   ", Label.RIGHT));
            browserField = new TextField(16);
            browserField.setText(iniBIX.getBrowser());
            n.add(browserField);
            n.add(new Label("Mailer Path   ", Label.RIGHT));
            mailerField = new TextField(16);
            mailerField.setText(iniBIX.getMailer());
            n.add(mailerField);
            n.add(new Label("Black Hole List   ", Label.RIGHT));
            blackHoleChoice = new Choice();
            // The Choice lists every entry the BIXini enumerates, in that order.
            Enumeration e = iniBIX.getBlackHoleEnumeration();
            while (e.hasMoreElements()) {
                blackHoleChoice.add((String) e.nextElement());
            }
            n.add(blackHoleChoice);
            n.add(new Label("   ", Label.RIGHT));
            blackHoleField = new TextField(16);
            blackHoleField.setText("");
            n.add(blackHoleField);

            p = new Panel();
            // Grid cells: a blank, Add and Remove, then a spacer row of blank labels, then OK,
            // Save and Cancel.
            p.setLayout(new GridLayout(3, 3));
            p.add(new Label("   ", Label.CENTER));
            p.add(new Button("Add"));
            p.add(new Button("Remove"));
            p.add(new Label("   ", Label.CENTER));
            p.add(new Label("   ", Label.CENTER));
            p.add(new Label("   ", Label.CENTER));
            p.add(new Button("OK"));
            p.add(new Button("Save"));
            p.add(new Button("Cancel"));

            add("North", n);
            add("South", p);

            pack();
            resize(minimumSize());

            Rectangle r = getBounds();
            Rectangle pr = this.parentFrame.getBounds();
            // Centres the dialog horizontally over the parent, clamped at 0: a parent at x 100
            // with width 800 and a 400-wide dialog give x = 100 + 400 / 2 = 300.
            r.x = pr.x + (pr.width - r.width) / 2;
            if (r.x < 0) {
                r.x = 0;
            }
            // The vertical offset is a third of the parent's spare height, also clamped at 0: y
            // 50, height 600 and a 450-high dialog give 50 + 150 / 3 = 100.
            r.y = pr.y + (pr.height - r.height) / 3;
            if (r.y < 0) {
                r.y = 0;
            }
            this.setBounds(r);
        }
    }
