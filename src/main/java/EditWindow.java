import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class EditWindow extends Frame implements TextListener {

	private BIXini iniBIX;
	private FileDialog openDialog;
	private FileDialog saveDialog;
	private MenuBar menuBar;
	private ProcessBIX bix;
	private TextArea textArea;

	private String conferenceName;
	private String fileName;
	private String quoteStyle;
	private String topicName;
	private int messageNumber;
	private boolean saved;


	void setup(String conferenceName, String topicName, int messageNumber) {
		setTitle(titleText(conferenceName, topicName, messageNumber));
		setFont(new Font("Courier", Font.PLAIN, 12));
		textArea = new TextArea(25, 105);
		textArea.setEditable(true);
		add("Center", textArea);
		setupMenuBar();
		this.resize(minimumSize());
		this.conferenceName = conferenceName;
		this.fileName = null;
		this.messageNumber = messageNumber;
		this.quoteStyle = "> ";
		this.topicName = topicName;
		openDialog = new FileDialog(this, "Open");
		saveDialog = new FileDialog(this, "Save As", FileDialog.SAVE);
		pack();
		if (iniBIX.getEditWindow() != null)
			this.setBounds(iniBIX.getEditWindow());
		else
			setBounds(0, 0, 640, 480);
	}

	static void setSaved(EditWindow editWindow, boolean saved) {
		editWindow.saved = saved;
	}

	private void enableTextListener() {
		// The text set before this comes with a text event that is still queued, so the listener is
		// added after that event, and the text set when the window opens counts as saved.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				textArea.addTextListener(EditWindow.this);
			}
		});
	}

	public void textValueChanged(TextEvent textEvent) {
		saved = false;
	}

	boolean isDraft(String fileName) {
		boolean draft = false;
		if (fileName.toUpperCase().endsWith(".BIX")) {
			draft = true;
		}
		return draft;
	}

	boolean openFile() {
		boolean loaded = false;
		openDialog.setFile("*.BIX");
		openDialog.show();
		String fileName = openDialog.getFile();
		if (fileName != null) {
			fileName = new File(openDialog.getDirectory(), fileName).getPath();
			String message = readFile(fileName);
			if (message != null) {
				setText(message, 0);
				this.fileName = fileName;
				loaded = true;
				saved = true;
			}
		}
		return loaded;
	}

	String quoteText(String inText) {
		StringBuffer buffer = new StringBuffer();
		int length = inText.length();
		if (inText != null && length > 0) {
			char ch = '\u0000';
			buffer.append(quoteStyle);
			for (int i = 0; i < length; i++) {
				ch = inText.charAt(i);
				buffer.append(ch);
				if (ch == '\n') {
					if (i < (length - 1)) {
						buffer.append(quoteStyle);
					}
				}
			}
			if (ch != '\n') {
				buffer.append('\n');
			}
		}
		return buffer.toString();
	}

	String readFile(String fileName) {
		String message = null;
		FileReader fileReader = null;
		char[] chars = new char[4096];
		StringBuffer buffer = new StringBuffer("");
		try {
			fileReader = new FileReader(fileName);
			if (isDraft(fileName)) {
				int inByte;
				do {
					inByte = fileReader.read();
					if (inByte == -1) {
						break;
					}
					buffer.append((char) inByte);
				} while (inByte != '\n');

				String header = buffer.toString();
				if (header.startsWith("BIX: ")) {
					int divider = header.indexOf("/");
					int start = header.indexOf("#");
					int end = header.indexOf("\n");
					if (divider > 0 && start > divider && end > divider) {
						conferenceName = header.substring(5, divider);
						topicName = header.substring(divider + 1, start - 1);
						try {
						messageNumber = Integer.parseInt(header.substring(start + 1, end));
						}
						catch (NumberFormatException nfe) {
							messageNumber = 0;
						}
						buffer.setLength(0);
						this.setTitle(titleText(conferenceName, topicName, messageNumber));
					}
				}
			}
			while (fileReader.ready()) {
				int numChars = fileReader.read(chars,0,4096);
				buffer.append(chars, 0, numChars);
			}
			fileReader.close();
			message = buffer.toString();
		} catch (IOException ioe) {
			String text[] = {"",ioe.toString(),fileName,""};
			String buttons[] = {"Close"};
			MessageDialog messageDialog = new MessageDialog(this, "Error reading file", true, text, Label.CENTER, buttons);
			messageDialog.show();
		}
		if (fileReader != null) {
			try {
				fileReader.close();
			} catch (IOException ioe) {
				System.out.println(ioe.toString() + " closing " + fileName + " in EditWindow.readFile()");
			}
		}
		return message;
	}

	boolean saveAsFile() {
		saveDialog.show();
		fileName = saveDialog.getFile();
		if (fileName != null) {
			fileName = new File(saveDialog.getDirectory(), fileName).getPath();
			saved = saveFile();
		}
		return saved;
	}

	boolean saveFile() {
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(fileName);
			if (isDraft(fileName)) {
				String header = "BIX: " + conferenceName + "/" + topicName + " #" + messageNumber + "\n";
				fileWriter.write(header);
			}
			fileWriter.write(textArea.getText());
			fileWriter.flush();
			fileWriter.close();
			saved = true;
		} catch (IOException ioe) {
			String text[] = {"",ioe.toString(),fileName,""};
			String buttons[] = {"Close"};
			MessageDialog messageDialog = new MessageDialog(this, "Error saving to file", true, text, Label.CENTER, buttons);
			messageDialog.show();
		}
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (IOException ioe) {
				System.out.println(ioe.toString() + " closing " + fileName + " in EditWindow.saveFile()");
			}
		}
		return saved;
	}


	void setText(String text, int uiPosition) {
		textArea.setText(text);
		textArea.setCaretPosition(uiPosition);
	}

	void setText(String text) {
		textArea.setText(text);
		textArea.setCaretPosition(text.length());
	}


	String titleText(String conferenceName, String topicName, int messageNumber) {
		String title;
		if (messageNumber == -2) {
			title = "Compose - Galahad resume announcement (for " + conferenceName + "/" + topicName + ")";
		}
		else if (messageNumber == -1) {
			title = "Compose - Your BIX resume";
		}
		else if (messageNumber == 0) {
			title = "Compose - New message for " + conferenceName + "/" + topicName;
		}
		else {
			title = "Compose - Reply to " + conferenceName + "/" + topicName + " #" + messageNumber;
		}
		return title;
	}

	void setupMenuBar() {
		menuBar = new MenuBar();
		Menu menu = new Menu(" File");
		menu.add(new MenuItem(" New", new MenuShortcut('N')));
		menu.add(new MenuItem(" Open", new MenuShortcut('O')));
		menu.add(new MenuItem(" Save", new MenuShortcut('S')));
		menu.add(new MenuItem(" Save as", new MenuShortcut('A')));
		menu.addSeparator();
		menu.add(new MenuItem(" Exit", new MenuShortcut('X')));
		menuBar.add(menu);
		if (bix != null) {
			Menu sendMenu = new Menu(" Send");
			sendMenu.add(new MenuItem(" Message", new MenuShortcut('D')));
			menuBar.add(sendMenu);
		}
		setMenuBar(menuBar);
	}

	// overriding Frame method
	public boolean handleEvent(Event event) {
		boolean handled = false;
		if (event.id == Event.WINDOW_DESTROY) {
			if(OK.okToReplace(this, saved)) {
				setupExit();
				dispose();
				handled = true;
			}
		}
		else if (event.id == Event.ACTION_EVENT) {
			if (event.target instanceof MenuItem) {
				if(" New".equals(event.arg)) {
					if(OK.okToReplace(this, saved)) {
						setText("");
						fileName = null;
					}
					handled = true;
				}
				else if(" Open".equals(event.arg)) {
					if(OK.okToReplace(this, saved)) {
						openFile();
					}
					handled = true;
				}
				else if(" Save".equals(event.arg)) {
					if(fileName == null) {
						saveAsFile();
					}
					else {
						saveFile();
					}
					handled = true;
				}
				else if(" Save as".equals(event.arg)) {
					saveAsFile();
					handled = true;
				}
				else if(" Exit".equals(event.arg)) {
					if(OK.okToReplace(this,saved)) {
						setupExit();
						dispose();
					}
					handled = true;
				}
				else if(" Message".equals(event.arg)) {
					if (bix != null && bix.isLoggedOn()) {
						fileName = "autosave.bix";
						saveFile();
						bix.sendMessage(textArea.getText(), conferenceName, topicName, messageNumber);
						setupExit();
						dispose();
					}
					else {
						String text[] = {"","You are not logged on",""};
						String buttons[] = {"Close"};
						MessageDialog messageDialog = new MessageDialog(this, "Connection error", true, text, Label.CENTER, buttons);
						messageDialog.show();
					}
					handled = true;
				}
			}
		}

		return handled;
	}

	void setupExit() {
		// record the size and position of the edit window
		Rectangle editDiminsions = this.getBounds();
		// ignore implausibly small window sizes
		if (editDiminsions.width > 64 && editDiminsions.height > 64) {
			iniBIX.setEditWindow(editDiminsions);
		}
	}


	public EditWindow(BIXini iniBIX) {
		bix = null;
		this.iniBIX = iniBIX;
		setup("","",0);
		this.setText("Title: ");
		enableTextListener();
		saved = true;
		this.show();
	}
	public EditWindow(ProcessBIX bix, String initText) {
		this.bix = bix;
		this.iniBIX = bix.iniBIX;
		setup("","",-1);
		this.setText(initText);
		enableTextListener();
		saved = true;
		this.show();
	}

	public EditWindow(ProcessBIX bix, String conference, String topic) {
		this.bix = bix;
		this.iniBIX = bix.iniBIX;
		setup(conference, topic, 0);
		this.setText("Title: ");
		enableTextListener();
		saved = true;
		this.show();
	}


	public EditWindow(ProcessBIX bix, String conference, String topic, String initText) {
		this.bix = bix;
		this.iniBIX = bix.iniBIX;
		setup(conference, topic, 0);
		this.setText(initText);
		enableTextListener();
		this.saved = true;
		this.show();
	}

	public EditWindow(ProcessBIX bix, String conference, String topic, int messageNumber, String quote) {
		this.bix = bix;
		this.iniBIX = bix.iniBIX;
		setup(conference, topic, messageNumber);
		this.setText(quoteText(quote));
		enableTextListener();
		this.saved = true;
		this.show();
	}

}
