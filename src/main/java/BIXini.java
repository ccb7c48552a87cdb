/*
 * Loads a key=value settings file into fields when constructed, exposes them through getters and
 * setters, and rewrites the whole file on save. The constructor reads the file into one string,
 * then pulls single values with extractFromBIXini, window bounds with extractRectangle, and the
 * Strip and Black Hole line lists with vectorFromBIXini. Key lookup ignores sections, so a key is
 * found wherever it sits. Saving rebuilds the text in a fixed section order from the current field
 * values, writes it to backup.ini and then swaps that file in for the original.
 */
import java.awt.Rectangle;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface to all of the parameters found in the BIX.ini file.
 */


class BIXini {

    // Section name to search for in BIX.ini when getting
    // system configuration.
    private static final String BIX_SECTION = "[BIX]";
    // Section name for the black hole list.
    private static final String BLACK_HOLE_SECTION = "[Black Hole]";
    // Section name to search for in BIX.ini when
    // getting paths for executables.
    private static final String PROGRAM_SECTION = "[Programs]";
    // Section name to search for in BIX.ini when reading
    // the strip list.
    private static final String STRIP_SECTION = "[Strip]";
    // Section name to search for in BIX.ini when getting
    // window positions.
    private static final String WINDOW_SECTION = "[Window Positions]";

    private static final String AUTOMATIC_WHO = "automaticWho";
    private static final String BROWSER_PROGRAM = "browserProgram";
    private static final String ECHO_INPUT = "doEchoInput";
    private static final String ECHO_OUTPUT = "doEchoOutput";
    private static final String EDIT_WINDOW = "editWindow";
    private static final String HOST_NAME = "hostName";
    private static final String KEEP_ALIVE = "doKeepAlive";
    private static final String LOGIN_NAME = "loginName";
    private static final String LOGIN_PASSWORD = "loginPassword";
    private static final String MAILER_PROGRAM = "mailerProgram";
    private static final String MESSAGE_WINDOW = "messageWindow";
    private static final String READ_MODE = "readMode";
    private static final String SYSTEM_TYPE = "systemType";
    private static final String TRACE_EVENTS = "doTraceEvents";
    private static final String WORD_WRAP = "doWordWrap";

    private boolean doAutomaticWho;
    private boolean doEchoInput;
    private boolean doEchoOutput;
    private boolean doKeepAlive;
    private boolean doTraceEvents;
    private boolean doWordWrap;
    /**
     * Only the keys matter; every entry maps a name to the placeholder "X", so duplicate names
     * collapse to one.
     */
    private Hashtable blackHole;
    private Rectangle messageWindowRectangle;
    private Rectangle editWindowRectangle;
    private String browserProgram;
    private String hostName;
    private String iniFilename;
    private String loginName;
    private String loginPassword;
    private String mailerProgram;
    private String readMode;
    private String systemType;
    /**
     * Holds the raw lines of the Strip section in file order, written back verbatim on save.
     */
    private Vector stripVector;

    public boolean save(){
	return writeBIXini();
    }

    /**
     * Finds the keyword anywhere in the buffer, ignoring sections, and the first match wins.
     * Returns the text between the next '=' and the last ';' on that line, cut at a carriage
     * return, so a value may hold ';' itself. Returns "" if either delimiter is missing. For
     * example, "hostName=abc;\r\n" gives "abc".
     */
    private String extractFromBIXini(String buffer, String fieldToFind)
    {
	// This is a plain substring search, so the first occurrence wins even if it sits inside
	// another key's name, a value or a comment line.
	int fieldStart = buffer.indexOf(fieldToFind);
	String returnString = "";
	if (fieldStart >= 0) {
	    int fieldDelimiter =
		buffer.indexOf("=", fieldStart + 1);
	    if (fieldDelimiter > 0) {
		int endOfLine = buffer.indexOf("\n", fieldDelimiter + 1);
		// A last line with no newline still counts as a line ending at the end of the buffer.
		if (endOfLine < 0) endOfLine = buffer.length();
		int endOfData =
		    buffer.lastIndexOf(";", endOfLine);
		if (endOfData > fieldDelimiter) {
		    returnString =
			buffer.substring(fieldDelimiter + 1, endOfData);
		    int cr = returnString.indexOf('\r');	// should only be for M$
		    // Only a carriage return after the first character is trimmed; a value beginning with
		    // '\r' is returned unchanged.
		    if (cr>0) returnString = returnString.substring(0,cr);
		}
	    }
	}
	return returnString;
    }

    /**
     * Parses "x,y,width,height" and returns null when the key is absent, a field is empty, there
     * are fewer than three commas or any part is not an integer.
     */
    private Rectangle extractRectangle(String buffer, String fieldToFind)
    {
	String returnString = extractFromBIXini(buffer, fieldToFind);
	Rectangle rectangle = null;
	if (returnString.length() > 0) {
	    int comma1 = returnString.indexOf(',');
	    if (comma1 > 0) {
		int comma2 = returnString.indexOf(',', comma1 + 1);
		if (comma2 > comma1) {
		    int comma3 = returnString.indexOf(',', comma2 + 1);
		    if (comma3 > comma2) {
			try {
			    int x = Integer.parseInt(returnString.substring(0, comma1));
			    int y = Integer.parseInt(returnString.substring(comma1 + 1, comma2));
			    int width = Integer.parseInt(returnString.substring(comma2 + 1, comma3));
			    // A fourth comma leaves this substring unparseable, so the whole value is
			    // rejected.
			    int height = Integer.parseInt(returnString.substring(comma3 + 1));
			    // A negative origin is clamped to zero and the size shrunk to match, e.g.
			    // "-10,5,640,480" gives x=0, width=630.
			    if (x < 0) { width = width + x; x = 0; }
			    if (y < 0) { height = height + y; y = 0; }
			    rectangle = new Rectangle(x, y, width, height);
			} catch (NumberFormatException nfe) { }
		    }
		}
	    }
	}
	return rectangle;
    }

    /**
     * Turns the section's lines into a set keyed by line text; the value "X" only marks presence.
     */
    private Hashtable hashFromBIXini(String buffer, String sectionToFind)
    {
	Vector tempVector = vectorFromBIXini(buffer, sectionToFind);
	Hashtable tempHash = new Hashtable();
	Enumeration e = tempVector.elements();
	while (e.hasMoreElements())tempHash.put(e.nextElement(), "X");
	return tempHash;
    }

    /**
     * Collects each line after the first occurrence of the section header until a line starting
     * with '[' or the end of the buffer.
     */
    private Vector vectorFromBIXini(String buffer, String sectionToFind)
{
	int startPosition = 0;
	boolean goodLine = true;
	boolean finished = false;
	Vector tempVector = new Vector();
	startPosition = buffer.indexOf(sectionToFind);
	if (startPosition >= 0) {
	    // Skips to the start of the line after the header; a header on the last line yields an
	    // empty list.
	    startPosition = buffer.indexOf('\n', startPosition);
	    if (startPosition < 0)finished=true;
	    else {
                if (startPosition >= (buffer.length() -1 ))finished=true;
		else startPosition++;
	    }
            while (!finished) {
		int endPosition = buffer.indexOf('\n', startPosition);
		if (endPosition < 0) {
		    finished = true;
		    endPosition = buffer.length();
		}
		// The checks on startPosition keep it below the buffer length, so this charAt cannot run
		// past the end.
		if (buffer.charAt(startPosition) == '[') {	// new section started
		    finished = true;
		    goodLine = false;
		} else {			// check for comment
		    // Lines starting with ';' are treated as comments and skipped.
		    if (buffer.charAt(startPosition) == ';')goodLine = false;
		}
		if (goodLine && (endPosition > startPosition)) {
		    String strip = buffer.substring(startPosition,endPosition);
		    int cr = strip.indexOf('\r');
		    if (cr>0) strip = strip.substring(0,cr);
		    // A line that is only "\r" (an empty CRLF line) has cr == 0 and is dropped; empty LF
		    // lines fail the length test above.
		    if (cr != 0) tempVector.addElement(strip);
		}
                startPosition = endPosition + 1;
		if (startPosition >= (buffer.length() )) finished = true;
		// Each line is judged afresh, so a skipped comment does not hide the next line.
		goodLine = true;
            }
	}
	return tempVector;
    }

    /**
     * Returns the whole file as one string, or "" if the file does not exist or reading throws,
     * which leaves every setting at its default.
     */
    private String readBIXini(String filename)
    {
	String returnValue = "";
	File bixini = new File(filename);
	if (bixini.exists()) {
            char[] buf = new char[4096];
            StringBuffer sb = new StringBuffer("");
            InputStreamReader r = null;
	    try {
		r = new FileReader(filename);
		while (r.ready()) {
		    // Reads in chunks of up to 4096 characters while the reader reports more input.
		    int nc = r.read(buf, 0, 4096);
		    sb.append(buf, 0, nc);
		}
		r.close();
		returnValue = sb.toString();
	    } catch (IOException ioe) { }
	    // Closes again in case an exception skipped the close inside the try.
	    if (r != null)try {
		r.close();
	    } catch (IOException ioe) { }
	}
	return returnValue;
    }

    /**
     * Writes the same comma format extractRectangle reads, e.g. Rectangle(0,0,640,480) gives
     * "messageWindow=0,0,640,480;\n".
     */
    private String saveRectangle(String whatToSave, Rectangle rectangle)
    {
	return saveToBIXini(whatToSave,
			    rectangle.x + "," + rectangle.y + "," +
			    rectangle.width + "," + rectangle.height);
    }

    /**
     * Produces "keyword=value;\n"; since reading takes the text up to the last ';' on the line, a
     * value containing ';' survives a round trip.
     */
    private String saveToBIXini(String keyword, String string)
    {
	return keyword + "=" + string + ";\n";
    }

    private boolean writeBIXini()
    {
	boolean returnValue = false;
	StringBuffer sb = new StringBuffer("");
        sb.append(BIX_SECTION + "\n");
	sb.append(saveToBIXini(SYSTEM_TYPE, systemType));
        sb.append(saveToBIXini(HOST_NAME, hostName));
        sb.append(saveToBIXini(LOGIN_NAME, loginName));
        sb.append(saveToBIXini(LOGIN_PASSWORD, loginPassword));

	// This header has no constant, but reading ignores sections, so these keys are still found.
	sb.append("\n[BIXjoe]\n");	// program specific
        sb.append(saveToBIXini(AUTOMATIC_WHO, doAutomaticWho ? "true" : "false"));
	sb.append(saveToBIXini(ECHO_INPUT, doEchoInput ? "true" : "false"));
	sb.append(saveToBIXini(ECHO_OUTPUT, doEchoOutput ? "true" : "false"));
	sb.append(saveToBIXini(KEEP_ALIVE, doKeepAlive ? "true" : "false"));
	sb.append(saveToBIXini(TRACE_EVENTS, doTraceEvents ? "true" : "false"));
	sb.append(saveToBIXini(WORD_WRAP, doWordWrap ? "true" : "false"));
	sb.append(saveToBIXini(READ_MODE, readMode));

        sb.append("\n" + PROGRAM_SECTION + "\n");
	sb.append(saveToBIXini(BROWSER_PROGRAM, browserProgram));
	sb.append(saveToBIXini(MAILER_PROGRAM, mailerProgram));

        sb.append("\n" + WINDOW_SECTION + "\n");
	sb.append(saveRectangle(MESSAGE_WINDOW, messageWindowRectangle));
        sb.append(saveRectangle(EDIT_WINDOW, editWindowRectangle));

        // Strip lines are written unchanged; one beginning with '[' or ';' would end the section
        // or be skipped when read back.
        sb.append("\n" + STRIP_SECTION + "\n");
	Enumeration e = stripVector.elements();
	while (e.hasMoreElements())sb.append(e.nextElement()+"\n");

        sb.append("\n" + BLACK_HOLE_SECTION + "\n");
	// Hashtable key order is unspecified, so black hole entries may come out in a different order
	// on each save.
	e = blackHole.keys();
	while (e.hasMoreElements())sb.append(e.nextElement()+"\n");

	FileWriter bixini = null;
	try {
	    // The new text goes to backup.ini in the working directory first, then the original is
	    // deleted and the backup renamed over it.
	    bixini = new FileWriter("backup.ini");
	    bixini.write(sb.toString());
	    bixini.close();
            File bix = new File(iniFilename);
            File backup = new File("backup.ini");
            bix.delete();
            backup.renameTo(bix);
	    // True means the backup file was written and closed; the results of delete and renameTo
	    // are not checked.
	    returnValue=true;
	} catch (IOException ioe) { }
	// Closes again when the write failed before the close inside the try.
	if (bixini != null)try {
	    bixini.close();
	} catch (IOException ioe) { }
	return returnValue;
    }

    public final boolean getAutomaticWho(){return doAutomaticWho;}

    public void setAutomaticWho(boolean aw){doAutomaticWho = aw;}

    public void addToBlackHole(String s){
	// Re-adding an existing name just overwrites its placeholder.
	blackHole.put(s, "X");
    }

    public void removeFromBlackHole(String s){
	blackHole.remove(s);
    }

    public final boolean isBeyondEventHorizon(String s){
	// Exact, case-sensitive match on the whole name.
	return blackHole.containsKey(s);
    }

    public final Enumeration getBlackHoleEnumeration(){
	return blackHole.keys();
    }

    public final String getBrowser(){return browserProgram;}

    public void setBrowser(String s){browserProgram = s;}

    public final Rectangle getEditWindow(){return editWindowRectangle;}

    public void setEditWindow(Rectangle r){editWindowRectangle = r;}

    public final String getHostName(){return hostName;}

    public void setHostName(String s){hostName = s;}

    public final boolean getInputEcho(){return doEchoInput;}

    public void setInputEcho(boolean b){doEchoInput = b;}

    public final boolean getKeepAlive(){return doKeepAlive;}

    public void setKeepAlive(boolean b){doKeepAlive = b;}

    public final String getLoginName(){return loginName;}

    public void setLoginName(String s){loginName = s;}

    public final String getLoginPassword(){return loginPassword;}

    public void setLoginPassword(String s){loginPassword = s;}

    public final String getMailer(){return mailerProgram;}

    public void setMailer(String s){mailerProgram = s;}

    public final Rectangle getMessageWindow(){return messageWindowRectangle;}

    public void setMessageWindow(Rectangle r){messageWindowRectangle = r;}

    public final boolean getOutputEcho(){return doEchoOutput;}

    public void setOutputEcho(boolean b){doEchoOutput = b;}

    public final String getReadMode(){return readMode;}

    public void setReadMode(String s){readMode = s;}

    /**
     * Enumerates the live strip list in the order it was read.
     */
    public final Enumeration getStripEnumeration(){return stripVector.elements();}

    public final String getSystemType(){return systemType;}

    public void setSystemType(String s){systemType = s;}

    public final boolean getTraceEvents(){return doTraceEvents;}

    public void setTraceEvents(boolean b){doTraceEvents = b;}

    public final boolean getWordWrap(){return doWordWrap;}

    public void setWordWrap(boolean b){doWordWrap = b;}

    /**
     * Reads every setting once from the named file; a missing file or key leaves strings as "" and
     * booleans at their defaults.
     */
    public BIXini(String bixini)
    {
	iniFilename = bixini;
	    String buffer = readBIXini(bixini);
	    systemType = extractFromBIXini(buffer, SYSTEM_TYPE);
	    hostName = extractFromBIXini(buffer, HOST_NAME);
	    loginName = extractFromBIXini(buffer, LOGIN_NAME);
	    loginPassword = extractFromBIXini(buffer, LOGIN_PASSWORD);
	    // Most booleans are true only when the stored value is exactly "true"; anything else,
	    // including a missing key, gives false.
	    doAutomaticWho = "true".equals(
		extractFromBIXini(buffer, AUTOMATIC_WHO));
	    doEchoInput = "true".equals(
		extractFromBIXini(buffer, ECHO_INPUT));
	    doEchoOutput = "true".equals(
		extractFromBIXini(buffer, ECHO_OUTPUT));
	    // Keep-alive defaults to true and is false only for the exact value "false".
	    doKeepAlive = !"false".equals(
		extractFromBIXini(buffer, KEEP_ALIVE));
	    doTraceEvents = "true".equals(
		extractFromBIXini(buffer, TRACE_EVENTS));
	    // Word wrap uses the same default-true rule as keep-alive.
	    doWordWrap = !"false".equals(
		extractFromBIXini(buffer, WORD_WRAP));
	    readMode = extractFromBIXini(buffer, READ_MODE);
	    messageWindowRectangle =
		extractRectangle(buffer, MESSAGE_WINDOW);
	    // A missing or malformed rectangle falls back to 640 by 480 at the origin, so the window
	    // fields are never null after construction.
	    if (messageWindowRectangle == null)messageWindowRectangle =
		new Rectangle(0, 0, 640, 480);
	    editWindowRectangle =
		extractRectangle(buffer, EDIT_WINDOW);
	    if (editWindowRectangle == null)editWindowRectangle =
		new Rectangle(0, 0, 640, 480);
	    browserProgram =
		extractFromBIXini(buffer, BROWSER_PROGRAM);
	    mailerProgram =
		extractFromBIXini(buffer, MAILER_PROGRAM);
	    stripVector = vectorFromBIXini(buffer, STRIP_SECTION);
	    blackHole = hashFromBIXini(buffer, BLACK_HOLE_SECTION);
    }

}
