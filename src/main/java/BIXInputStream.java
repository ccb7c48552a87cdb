import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that takes the Telnet commands out of what BIX sends,
 * and refuses every option BIX asks for through the matching BIXOutputStream.
 */


public class BIXInputStream extends InputStream
{

    // Telnet command bytes.
    static final int IAC = 255;
    static final int DONT = 254;
    static final int DO = 253;
    static final int WONT = 252;
    static final int WILL = 251;
    static final int SB = 250;
    static final int SE = 240;

    private InputStream in;
    private BIXOutputStream outStream;

    /**
     * Returns the next byte of text, or -1 at the end. IAC IAC gives the data byte 255;
     * DO x is answered IAC WONT x and WILL x IAC DONT x; DONT, WONT, a subnegotiation
     * up to IAC SE and the other two-byte commands are dropped.
     */
    public int read() throws IOException
    {
	int ch = in.read();
	while (ch == IAC) {
	    int command = in.read();
	    if (command == IAC || command == -1) return command;
	    if (command >= WILL) {
		int option = in.read();
		if (option == -1) return -1;
		if (command == DO) refuse(WONT, option);
		if (command == WILL) refuse(DONT, option);
	    } else if (command == SB) {
		int last = 0;
		while ((ch = in.read()) != -1 && !(last == IAC && ch == SE)) {
		    last = (last == IAC && ch == IAC) ? 0 : ch;
		}
		if (ch == -1) return -1;
	    }
	    ch = in.read();
	}
	return ch;
    }

    private void refuse(int answer, int option)
    {
	outStream.write(new byte[] { (byte)IAC, (byte)answer, (byte)option }, 0, 3);
	outStream.flush();
    }

    public BIXInputStream(InputStream in, BIXOutputStream out)
    {
	this.in = in;
	outStream = out;
    }

}
