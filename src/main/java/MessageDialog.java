/*
 * Builds a dialog with one label per text line above a row of buttons, placed centred horizontally
 * over the parent frame and a third of the way down it. Pressing any button disposes the dialog,
 * then passes a new ActionEvent to every registered listener, with the dialog as source and the
 * button's label as command, so callers learn which button was chosen.
 */
import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MessageDialog extends Dialog {

	Frame parentFrame;
	Button defaultButton;



	/**
	 * Closing the window disposes the dialog; returning false leaves every event, this one
	 * included, to default handling.
	 */
	public boolean handleEvent(Event event) {
		if(event.id == Event.WINDOW_DESTROY) {
			dispose();
		}
		return false;
	}

	// ---- Here and below: implement an ActionListener for sending events

	protected ActionListener listeners = null;   // Registered listeners

	// add an action listener
	public void addActionListener(ActionListener l) {
		listeners = AWTEventMulticaster.add(listeners, l);
	}

	// remove an action listener
	public void removeActionListener(ActionListener l) {
		listeners = AWTEventMulticaster.remove(listeners, l);
	}

	// ---- End of code for implementing an ActionListener

	public MessageDialog(Frame parent, String title, boolean modal, String[] text, int alignment, String[] buttonLabel) {

		super(parent, title, modal);
		parentFrame = parent;

		setFont(new Font("Dialog",Font.PLAIN, 12));

		Panel textPanel = new Panel();
		Panel buttonPanel = new Panel();

		textPanel.setLayout(new GridLayout(text.length, 1));
		for(int i = 0; i < text.length; i++) {
			Label label = new Label(text[i], alignment);
		 	textPanel.add(label);
		}

		ActionListener buttonsListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				if (listeners != null) {
					// Re-sourcing the event on the dialog lets listeners such as YesActionListener
					// read the chosen label through getActionCommand.
					listeners.actionPerformed(new ActionEvent(MessageDialog.this, e.getID(), e.getActionCommand()));
				}
			}
		};

		for(int i = 0; i < buttonLabel.length; i++) {
			Button button = new Button(buttonLabel[i]);
			if (i == 0) defaultButton = button;
			button.setActionCommand(buttonLabel[i]);
			button.addActionListener(buttonsListener);
			buttonPanel.add(button);
		}

		add("North", textPanel);
		add("South", buttonPanel);
		pack();
		resize(minimumSize());
		Rectangle bounds = getBounds();
		Rectangle parentBounds = parentFrame.getBounds();
		// For example, a 640-wide parent at x=0 and a 200-wide dialog give x = 220; a dialog wider
		// than its parent can come out negative and is clamped to 0.
		bounds.x = parentBounds.x + (parentBounds.width - bounds.width) / 2;
		if (bounds.x < 0) bounds.x = 0;
		bounds.y = parentBounds.y + (parentBounds.height - bounds.height) / 3;
		if (bounds.y < 0) bounds.y = 0;
		setBounds(bounds);

	}

}
