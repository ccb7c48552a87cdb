import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that adds a "local echo" function, which can
 * echo a string as a single '*' character.
 */


public class BIXOutputStream extends PrintStream
{

    // These constants are used by the println(String, int) method.

    // Don't echo at all.
    static final int NO_ECHO = 0;
    // Echo the input string.
    static final int ALLOW_ECHO = 1;
    // Echo the input string as a single '*' character.
    static final int ALLOW_PROTECTED_ECHO = 2;
    // Always echo the input string.
    static final int ALWAYS_ECHO = 3;
    // Always echo the input string as a single '*' character.
    static final int ALWAYS_PROTECTED_ECHO = 4;

    private boolean doEcho;

    public boolean getEcho()
    {
	return doEcho;
    }

    public void setEcho(boolean newState)
    {
	doEcho = newState;
    }

    /**
     * Echoes whenever echo is on, never masked, whatever the flag constants say.
     */
    public void print(String s)
    {
	super.print(s);
	if (doEcho)System.out.println(s);
    }

    public void println() {
	println("", ALLOW_ECHO);
    }

    public void println(String s){
	println(s, ALLOW_ECHO);
    }

    /**
     * Ends the line with a bare carriage return and flushes before echoing. NO_ECHO and ALLOW_ECHO
     * echo only while echo is on, the ALWAYS flags echo regardless, and the PROTECTED flags echo
     * '*' instead of the text.
     */
    public void println(String s, int echoFlag)
    {
	super.print(s);
	super.print("\r");
	super.flush();
	if (doEcho ||
	    echoFlag==ALWAYS_ECHO ||
	    echoFlag==ALWAYS_PROTECTED_ECHO) {
	    if ((echoFlag==ALLOW_PROTECTED_ECHO) ||
		(echoFlag==ALWAYS_PROTECTED_ECHO)) {
		System.out.println('*');
	    } else {
		System.out.println(s);
	    }
	    System.out.flush();
	}
    }

    public BIXOutputStream(OutputStream out)
    {
	super(out);
    }

}
