/*
 * Marks the given EditWindow as saved when the action command is "Yes"; any other command leaves
 * it unchanged.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class  YesActionListener  implements  ActionListener  {

	public void actionPerformed(ActionEvent actionEvent) {

		if ("Yes".equals(actionEvent.getActionCommand())) {
			EditWindow.setSaved(window, true);
		}

	}

	YesActionListener(EditWindow e) {
		window = e;
	}

	final EditWindow window;

}
