import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Twin thread class.  Sets up the connection and streams to BIX and keeps
 * it open as thread #1, and passes input processing to a ProcessBIX
 * as thread #2.
 */
class PortTalk extends Thread {

    /**
     * Polled by run() at most every 2 seconds, so a stop can take up to that long to take effect.
     */
    volatile boolean doTerminate;   // when PortTalk thread has to terminate
    BIXini iniBIX;                    // copy of settings/options
    Socket connection;
    BIXOutputStream outStream;
    BIXInputStream inStream;
    ProcessBIX printer;
    MessageWindow window;

    /**
     * Gets the output stream object with which to talk to BIX.
     *
     * @return a BIXOutputStream interface for generating output for BIX.
     */
    public BIXOutputStream getOutStream() {
        return outStream;
    }

    /**
     * Gets the printer object.
     *
     * @return the ProcessBIX interface for processing input from BIX.
     */
    public ProcessBIX getPrinter() {
        return printer;
    }

    /**
     * Stop this thread.
     */
    public void stopThread() {
        doTerminate = true;
        if (iniBIX.getTraceEvents()) {
            System.out.println("PortTalk.stopThread() called");
        }
    }

    /**
     * This method has a loop that terminates when doTerminate is true.
     * The default is 2 second pause intervals between loops, but this
     * can be changed if necessary, such as to check for I/O events
     * or some other timely event.
     */
    public void run() {
        // The input-processing thread is started first, so input is handled while this thread only
        // waits.
        printer.start();
        if (iniBIX.getTraceEvents()) {
            System.out.print('+');
        }
        Thread.yield();

        while (!doTerminate) {
            try {
                // wait() requires holding this object's monitor. The 2-second timeout makes the
                // loop recheck doTerminate even without a notify.
                synchronized (this) {
                    if (iniBIX.getTraceEvents()) {
                        System.out.print('.');
                    }
                    wait(2000);
                }
            } catch (InterruptedException e) {
            }
        }

        try {
            // The socket is closed only after the loop ends.
            connection.close();
        } catch (IOException e) {
            error("IO error closing socket");
        }
        if (iniBIX.getTraceEvents()) {
            System.out.println("PortTalk terminated.");
        }
    }

    /**
     * As a convenience, this routine can be called from outside the thread.
     * The main program might want to shut down the thread, but let the
     * application 'catch up' before terminating it.
     *
     * @param waitForLogoff if true wait for logoff to complete, else immediate.
     */
    public void shutdown(boolean waitForLogoff) {
        if (iniBIX.getTraceEvents()) {
            System.out.println("PortTalk.shutdown() called");
        }
        // With waitForLogoff set, this returns only after printer reports it is logged off. It
        // yields in a busy loop until then.
        if (waitForLogoff && printer.isLoggedOn()) {
            while (printer.isLoggedOn()) {
                if (iniBIX.getTraceEvents()) {
                    System.out.print('-');
                }
                Thread.yield();
            }
        }
        stopThread();
    }

    /**
     * Print an error message and quit.
     *
     * @param s the error string
     */
    public void error(String s) {
        System.out.println(s);
        // Ends the whole process, so no caller code runs after an error.
        System.exit(1);
    }

    /**
     * Create a port talk thread.
     *
     * @param host   name of the host to connect to
     * @param port   number of the port to use
     * @param window a window for messages
     * @param iniBIX a copy of the settings/options
     */
    public PortTalk(String host, int port, MessageWindow window, BIXini iniBIX) {
        this.iniBIX = iniBIX;
        this.window = window;
        if (this.iniBIX.getTraceEvents()) {
            System.out.println("Attempting to connect to " + host + " on port " + port + ".");
        }

        // open the socket
        try {
            // Any failure here exits the process through error(), so the steps below always have
            // an open connection.
            connection = new Socket(host, port);
            connection.setSoLinger(true, 1000);  // linger up to 1000 seconds on close
        } catch (UnknownHostException e) {
            error("Unknown host: " + host);
        } catch (IOException e) {
            error("IO error creating socket");
        }

        // attach an input and output stream
        try {
            outStream = new BIXOutputStream(connection.getOutputStream());
            inStream = new BIXInputStream(connection.getInputStream(), outStream);
        } catch (IOException e) {
            error("IO error getting streams");
        }

        // attach a ProcessBIX input processing thread
        printer = new ProcessBIX(inStream, outStream, this.window, this, this.iniBIX);
        if (this.iniBIX.getTraceEvents()) {
            System.out.println("Connected to " + host + " on port " + port + ".");
        }
    }
}
