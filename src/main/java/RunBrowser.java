/*
 * Launches an external program on a piece of text, usually a link. Each constructor optionally
 * cleans the text with scrubUrl and then calls runBrowser. runBrowser picks the configured mail
 * program when the text looks like an email address and the HTML browser otherwise, both read from
 * the BIXini settings, and runs it with the text as its last argument. Progress and errors are
 * reported through the MessageWindow status line.
 */
import java.util.StringTokenizer;

/**
 * Start the configured HTML browser or email client with the given URL.
 *
 **/

public class RunBrowser {
    private void runBrowser(String string, MessageWindow status,
                            BIXini xini)
    {
        boolean isMailTo = false;
        if (string != null && string.startsWith("<URL:")) {
            string = string.substring(5);
            int index = string.indexOf(">");
            if (index >= 0) {
                string = string.substring(0, index);
            }
        }
        // The "mailto:" prefix is matched in any case and removed; bare text such as "joe@host",
        // with '@' not first and no '/' or ':', is also treated as an address.
        if (string != null && string.toLowerCase().startsWith("mailto:")) {
            isMailTo = true;
            string = string.substring(7);
        } else if (string != null &&
                   string.indexOf('@') > 0 &&
                   string.indexOf('/') < 0 &&
                   string.indexOf(':') < 0)
        {
            isMailTo = true;
        }
        String program = null;
        String name;
        if (isMailTo) {
            program = xini.getMailer();
            name = "email client";
        } else {
            program = xini.getBrowser();
            name = "HTML browser";
        }
        // When the chosen program setting is null or blank, nothing is launched and the status
        // line is left unchanged.
        if (program != null && program.trim().length() > 0) {
            status.setStatus("Starting " + name + ".");
            // The setting is split on whitespace into the executable and its own arguments, so
            // "prog -x" yields two tokens before the URL; a path containing spaces would be split
            // as well.
            StringTokenizer tokens = new StringTokenizer(program);
            boolean hasArgument = string != null && string.length() > 0;
            String[] command =
                new String[tokens.countTokens() + (hasArgument ? 1 : 0)];
            int count = 0;
            while (tokens.hasMoreTokens()) {
                command[count++] = tokens.nextToken();
            }
            if (hasArgument) {
                command[count] = string;
            }
            try {
                // exec returns once the process is created without waiting for it, so "started"
                // does not mean the program succeeded.
                Runtime.getRuntime().exec(command);
                status.setStatus(name + " started.");
            } catch (Exception exception) {
                String error = "Error starting " + name + ".";
                System.out.println(error);
                exception.printStackTrace();
                status.setStatus(error);
            }
        }
    }

    public static String scrubUrl(String s, MessageWindow status) {
        // Remove leading junk.
        String lead = " .,;()[]{}\"'<>";
        try {
            while (s.length() > 0 &&  lead.indexOf(s.charAt(0)) >= 0) {
                s = s.substring(1);
            }
            if (s.toUpperCase().startsWith("HREF=")) {
                s = s.substring(5);
                if (s.startsWith("\"")) {
                    s = s.substring(1);
                }
                int spaceIndex = s.indexOf(" ");
                int closeIndex = s.indexOf(">");
                if (spaceIndex < 0) spaceIndex = closeIndex;
                if (spaceIndex < 0) spaceIndex = s.length();
                if (closeIndex > 0 && closeIndex <= spaceIndex) {
                    s = s.substring(0, closeIndex);
                } else {
                    s = s.substring(0, spaceIndex);
                }
            }
            // Remove trailing junk.
            String tail = " .,;()[]{}\"'<>";
            while (s.length() > 0 && tail.indexOf(s.charAt(s.length() - 1)) >= 0) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.toUpperCase().startsWith("URL:")) {
                s = s.substring(4);
            }
            // Remove line breaks along with the white space around them.
            int index;
            int index0;
            int index1;
            while ((index = s.indexOf('\n')) >= 0) {
                index0 = index;
                while (index0 >= 0 &&
                           " \t\n\r".indexOf(s.charAt(index0)) >= 0) {
                    index0--;
                }
                index1 = index;
                while (index1 < s.length() &&
                           " \t\n\r".indexOf(s.charAt(index1)) >= 0) {
                    index1++;
                }
                s = s.substring(0, index0 + 1) + s.substring(index1);
            }
        } catch (NullPointerException exception) {
            String error = "RunBrowser.scrubUrl() got '" + s +
                "', caused: " + exception;
            System.out.println(error);
            exception.printStackTrace();
            status.setStatus(error);
            s = "";
        }
        return s;
    }

    public RunBrowser(MessageWindow status, BIXini xini) {
        // With no text, isMailTo stays false, so the browser is started with no URL argument.
        runBrowser(null, status, xini);
    }

    public RunBrowser(String string, MessageWindow status, BIXini xini) {
        string = (string != null ? scrubUrl(string, status) : null);
        runBrowser(string, status, xini);
    }

    public RunBrowser(String string, boolean scrub, MessageWindow status, BIXini xini) {
        // With scrub false the text is passed on exactly as given, though runBrowser still unwraps
        // "<URL:" and "mailto:".
        string = (string != null && scrub ? scrubUrl(string, status) : string);
        runBrowser(string, status, xini);
    }
}
