/*
 * Reads one byte array holding each kind of Telnet command through BIXInputStream. It checks both
 * the text that comes out and the refusals written to a BIXOutputStream over a byte array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class BIXInputStreamTest {

    @Test
    public void telnetCommandsAreTakenOutAndOptionsRefused() throws Exception {
        // Inside the subnegotiation, IAC IAC clears the remembered byte, so only the final IAC SE
        // ends it. The IAC 241 before 'e' is dropped.
        byte[] sent = { 'a', (byte) 255, (byte) 253, 24, 'b', (byte) 255, (byte) 251, 1,
            (byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 255, (byte) 255, (byte) 240,
            'c', (byte) 255, (byte) 255, 'd', (byte) 255, (byte) 241, 'e' };
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        BIXInputStream in = new BIXInputStream(new ByteArrayInputStream(sent), new BIXOutputStream(answers));
        StringBuilder text = new StringBuilder();
        for (int ch; (ch = in.read()) != -1; ) {
            text.append((char) ch);
        }
        assertEquals("abc\u00ffde", text.toString());
        assertArrayEquals(new byte[] { (byte) 255, (byte) 252, 24, (byte) 255, (byte) 254, 1 }, answers.toByteArray());
    }
}
