/*
 * Answers a yes/no dialog from the keyboard: on key release, Y marks the window saved, while N or
 * Escape marks it unsaved. Each of these keys closes the dialog, and other keys are ignored.
 */
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class  YesNoKeyListener  implements  KeyListener  {

	public void keyPressed(KeyEvent keyEvent) {
	}
	public void keyTyped(KeyEvent keyEvent) {
	}

	public void keyReleased(KeyEvent keyEvent) {

		switch(keyEvent.getKeyChar()) {

			case('y'):
			case('Y'):
				{
					EditWindow.setSaved(window, true);
					dialog.dispose();
					break;
				}

			case(27):
				{
				// falls through to treat ESC as 'N'
				}
			case('n'):
			case('N'):
				{
					EditWindow.setSaved(window, false);
					dialog.dispose();
					break;
				}
			}

	}

	YesNoKeyListener(EditWindow e, MessageDialog m) {
		dialog = m;
		window = e;
	}

	final MessageDialog dialog;
	final EditWindow window;

}
