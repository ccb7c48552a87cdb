/*
 * Stand-in for the conferencing server that BIXjoe logs on to over Telnet (port 23). It is not
 * part of the program: a small working replacement, written from what the program sends and what
 * ProcessBIX looks for, so that the program can be run and tested here. It is seeded from a plain
 * text data file, keeps all its state in memory and writes nothing back.
 *
 * Start (as root, for port 23): java stubs/ConferenceServer.java [data file] [idle seconds]
 * (defaults stubs/conference.txt and 300).
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class ConferenceServer {

    static final Object LOCK = new Object();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, List<Msg>> topics = new LinkedHashMap<>();
    static final List<Session> sessions = new ArrayList<>();
    static int idleMillis;

    static class User {
        String name, password, lastOn = "never";
        List<String> resume, scratch = new ArrayList<>();
        List<Msg> mail = new ArrayList<>();
        Map<String, TreeSet<Integer>> read = new LinkedHashMap<>();
        String topic, mode = "reference";
        int current;

        TreeSet<Integer> read(String topic) {
            return read.computeIfAbsent(topic, t -> new TreeSet<>());
        }
    }

    static class Msg {
        String where, author, date, body;
        int number, commentTo;
    }

    static String today() {
        return new SimpleDateFormat("dMMMyy", Locale.US).format(new Date());
    }

    /** Reads the seed: user, resume, topic, message and mail lines; bodies end at a line ".". */
    static void load(String file) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
        for (int i = 0; i < lines.size(); i++) {
            String[] w = lines.get(i).trim().split("\\s+");
            if (w[0].equals("user")) {
                User u = new User();
                u.name = w[1];
                u.password = w[2];
                if (w.length > 3) u.lastOn = w[3];
                users.put(u.name, u);
            } else if (w[0].equals("topic")) {
                topics.put(w[1], new ArrayList<>());
            } else if (w[0].equals("resume") || w[0].equals("message") || w[0].equals("mail")) {
                List<String> body = new ArrayList<>();
                while (!lines.get(++i).equals(".")) body.add(lines.get(i));
                if (w[0].equals("resume")) {
                    users.get(w[1]).resume = body;
                } else if (w[0].equals("message")) {
                    add(topics.get(w[1]), w[1], w[2], w[3], w.length > 4 ? Integer.parseInt(w[4]) : 0, body);
                } else {
                    add(users.get(w[1]).mail, "mail", w[2], w[3], 0, body);
                }
            }
        }
    }

    static Msg add(List<Msg> list, String where, String author, String date, int commentTo, List<String> body) {
        Msg m = new Msg();
        m.where = where;
        m.author = author;
        m.date = date;
        m.commentTo = commentTo;
        m.body = String.join("\n", body) + "\n";
        m.number = list.size() + 1;
        list.add(m);
        return m;
    }

    static String format(Msg m, boolean withBody) {
        String s = "========\r\n" + m.where + " #" + m.number + ", from " + m.author + ", "
            + m.body.length() + " chars, " + m.date + "\r\n";
        if (!withBody) return s;
        if (m.commentTo > 0) s += "(comment to #" + m.commentTo + ")\r\n";
        return s + m.body.replace("\n", "\r\n");
    }

    public static void main(String[] args) throws IOException {
        load(args.length > 0 ? args[0] : "stubs/conference.txt");
        idleMillis = 1000 * (args.length > 1 ? Integer.parseInt(args[1]) : 300);
        try (ServerSocket server = new ServerSocket(23)) {
            System.out.println("Conference server stand-in listening on port 23.");
            while (true) {
                new Thread(new Session(server.accept())).start();
            }
        }
    }

    static class Session implements Runnable {
        final Socket socket;
        InputStream in;
        OutputStream out;
        StringBuilder line = new StringBuilder();
        boolean lastCR, asked, inMail, collecting, action, on;
        String state = "login", proposed, password;
        User user;
        List<String> editor;   // the line editor's buffer, null when it is closed
        String editing;        // "scr", "resume" or "say"
        int commentTo;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket s = socket) {
                in = new BufferedInputStream(s.getInputStream());
                out = new BufferedOutputStream(s.getOutputStream());
                out.write(new byte[] { (byte) 255, (byte) 253, 24, (byte) 255, (byte) 251, 1 });
                send("Welcome to the conference server stand-in.\r\n"
                    + "At the login: prompt enter bix, nlz or testnlz.\r\nlogin: ");
                while (true) {
                    String l;
                    try {
                        l = readLine();
                    } catch (SocketTimeoutException e) {
                        if (asked) {
                            send("Goodbye.. Call back soon.");
                            break;
                        }
                        asked = true;
                        send("\r\n\u0007Are you there? ");
                        continue;
                    }
                    if (l == null) break;
                    boolean answer = asked && l.trim().equalsIgnoreCase("yes");
                    asked = false;
                    synchronized (LOCK) {
                        if (answer) send(": ");
                        else if (!(on ? command(l) : logon(l))) break;
                    }
                }
            } catch (IOException e) {
                // the connection is gone
            } finally {
                synchronized (LOCK) {
                    sessions.remove(this);
                }
            }
        }

        /** A line ends at CR, or at LF not straight after a CR; IAC sequences are dropped. */
        String readLine() throws IOException {
            while (true) {
                int b = in.read();
                if (b < 0) return null;
                if (b == 255) {
                    int c = in.read();
                    if (c == 250) {
                        for (int p = 0; (c = in.read()) >= 0 && !(p == 255 && c == 240); ) p = c;
                    } else if (c >= 251 && c <= 254) {
                        in.read();
                    }
                } else if (b == '\r' || b == '\n' && !lastCR) {
                    lastCR = b == '\r';
                    String s = line.toString();
                    line.setLength(0);
                    return s;
                } else if (b == '\n') {
                    lastCR = false;
                } else {
                    lastCR = false;
                    line.append((char) b);
                }
            }
        }

        void send(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        void sendln(String s) throws IOException {
            send(s + "\r\n");
        }

        boolean logon(String l) throws IOException {
            String t = l.trim();
            if (state.equals("login")) {
                if (t.matches("(?i)bix|nlz|testnlz")) {
                    state = "name";
                    send("Name? ");
                } else {
                    send("login: ");
                }
            } else if (state.equals("name")) {
                String name = t.split(";")[0].trim();
                if (name.equals("new")) {
                    int n = 1;
                    while (users.containsKey("guest" + n)) n++;
                    proposed = "guest" + n;
                    state = "proposed";
                    send("Proposed nickname: " + proposed + ". Is that nickname acceptable (y/n)? ");
                } else if (users.containsKey(name)) {
                    user = users.get(name);
                    state = "password";
                    send("Password: ");
                } else {
                    send("No user " + name + " here. To register, type new at the Name? prompt.\r\nName? ");
                }
            } else if (state.equals("password")) {
                if (!l.equals(user.password)) {
                    sendln("Login incorrect.");
                    return false;
                }
                loggedOn();
            } else if (state.equals("proposed") && t.toLowerCase().startsWith("y")) {
                nickname(proposed);
            } else if (state.equals("proposed")) {
                state = "nickname";
                send("Desired nickname? ");
            } else if (state.equals("nickname")) {
                nickname(t);
            } else if (state.equals("new password")) {
                password = l;
                state = "re-enter";
                send("Re-enter new password: ");
            } else if (!l.equals(password)) {
                state = "new password";
                send("Passwords differ.\r\nNew password: ");
            } else {
                user = new User();
                user.name = proposed;
                user.password = password;
                users.put(user.name, user);
                loggedOn();
            }
            return true;
        }

        void nickname(String name) throws IOException {
            if (name.isEmpty() || users.containsKey(name)) {
                state = "nickname";
                send("That nickname is taken.\r\nDesired nickname? ");
            } else {
                proposed = name;
                state = "new password";
                send("New password: ");
            }
        }

        void loggedOn() throws IOException {
            sendln("Last on " + user.lastOn + ".");
            user.lastOn = today();
            user.topic = null;
            user.current = 0;
            on = true;
            sessions.add(this);
            socket.setSoTimeout(idleMillis);
            sendln("You are a member of " + topics.keySet().stream().map(t -> t.split("/")[0]).distinct().count()
                + " conferences.");
            sendln("::: Ready!");
            send(": ");
        }

        List<Msg> topic() {
            return topics.get(user.topic);
        }

        Msg message(int number) {
            return number > 0 && number <= topic().size() ? topic().get(number - 1) : null;
        }

        /** The next unread message of the current topic in the user's read mode, or null. */
        Msg nextUnread() {
            Msg next = null;
            for (Msg m : topic()) {
                if (user.read(user.topic).contains(m.number)) continue;
                if (user.mode.equals("reference") && m.commentTo == user.current && user.current > 0) return m;
                if (next == null || user.mode.equals("backward")) next = m;
            }
            return next;
        }

        int unread(String topic) {
            return topics.get(topic).size() - user.read(topic).size();
        }

        void show(Msg m) throws IOException {
            user.read(user.topic).add(m.number);
            user.current = m.number;
            send(format(m, true));
        }

        void join(String topic) throws IOException {
            user.topic = topic;
            user.current = 0;
            inMail = false;
            sendln("Joining " + topic + " " + unread(topic) + " new messages");
        }

        /** At top level or at the end of a topic: joins the first topic with unread messages. */
        void joinNext() throws IOException {
            for (String topic : topics.keySet()) {
                if (unread(topic) > 0) {
                    join(topic);
                    return;
                }
            }
            user.topic = null;
            sendln("No unread messages.");
        }

        boolean command(String l) throws IOException {
            String t = l.trim();
            if (editor != null) {
                editor(l, t);
                return true;
            }
            if (t.isEmpty()) {
                Msg m = user.topic == null ? null : nextUnread();
                if (m != null) show(m);
                else joinNext();
            } else if (t.matches("forward|backward|reference")) {
                user.mode = t;
                sendln("Read mode is now " + t + ".");
            } else if (t.startsWith("j ")) {
                if (topics.containsKey(t.substring(2).trim())) join(t.substring(2).trim());
                else sendln("No conference " + t.substring(2).trim() + ".");
            } else if (t.equals("bye")) {
                send("Goodbye.. Call back soon.");
                return false;
            } else if (t.equals("who")) {
                List<String> names = new ArrayList<>();
                for (Session s : sessions) names.add(s.user.name);
                sendln("Users on now: " + String.join(", ", names) + ".");
            } else if (t.startsWith("sho res ")) {
                User u = users.get(t.substring(8).trim());
                if (u == null || u.resume == null) {
                    sendln("No resume for " + t.substring(8).trim() + ".");
                } else {
                    sendln("Resume of " + u.name);
                    sendln("Last on " + u.lastOn);
                    for (String r : u.resume) sendln(r);
                }
            } else if (t.equals("echo") || t.startsWith("echo ")) {
                sendln(t.substring(4).trim());
            } else if (t.equals("clear")) {
                user.scratch = new ArrayList<>();
            } else if (t.equals("edit scr") || t.equals("edit resume")) {
                editing = t.substring(5);
                List<String> text = editing.equals("scr") ? user.scratch : user.resume;
                editor = new ArrayList<>(text == null ? new ArrayList<>() : text);
            } else if (t.equals("mail")) {
                inMail = true;
                user.topic = null;
                sendln("Mail: " + user.mail.size() + " messages.");
            } else if (inMail && t.matches("\\d+ stall")) {
                for (int i = Math.max(Integer.parseInt(t.split(" ")[0]), 1); i <= user.mail.size(); i++) {
                    send(format(user.mail.get(i - 1), true));
                }
            } else if (t.equals("q")) {
                if (inMail || user.topic != null) sendln("Back at top level.");
                inMail = false;
                user.topic = null;
            } else if (user.topic == null) {
                sendln(t.matches("first|last|ori|roo|hea|say|com \\d+|ski .*|\\d+")
                    ? "Not in a conference." : "Unknown command: " + l);
            } else if (!topicCommand(t)) {
                sendln("Unknown command: " + l);
            }
            send(": ");
            return true;
        }

        /** The commands that act on the current topic; false for a line that is none of them. */
        boolean topicCommand(String t) throws IOException {
            if (t.equals("first") || t.equals("last") || t.matches("\\d+")) {
                int n = t.equals("first") ? 1 : t.equals("last") ? topic().size() : Integer.parseInt(t);
                if (message(n) != null) show(message(n));
                else sendln("No such message " + t + ".");
            } else if (t.equals("ori") || t.equals("roo")) {
                Msg m = message(user.current);
                if (m == null || m.commentTo == 0) {
                    sendln("Message #" + user.current + " is not a comment.");
                } else {
                    m = message(m.commentTo);
                    while (t.equals("roo") && m.commentTo > 0) m = message(m.commentTo);
                    show(m);
                }
            } else if (t.matches("ski (\\d+|ba -?\\d+|to fir|to las)")) {
                TreeSet<Integer> read = user.read(user.topic);
                if (t.equals("ski to fir")) {
                    read.clear();
                } else if (t.equals("ski to las")) {
                    for (Msg m : topic()) read.add(m.number);
                } else if (t.startsWith("ski ba ")) {
                    for (int n = Math.abs(Integer.parseInt(t.substring(7))); n > 0 && !read.isEmpty(); n--) {
                        read.pollLast();
                    }
                } else {
                    for (int n = Integer.parseInt(t.substring(4)); n > 0 && nextUnread() != null; n--) {
                        read.add(nextUnread().number);
                    }
                }
                sendln(unread(user.topic) + " unread messages in " + user.topic + ".");
            } else if (t.equals("hea")) {
                for (Msg m : topic()) send(format(m, false));
            } else if (t.equals("say") || t.matches("com \\d+")) {
                commentTo = t.equals("say") ? 0 : Integer.parseInt(t.substring(4));
                if (commentTo > 0 && message(commentTo) == null) {
                    sendln("No such message " + commentTo + ".");
                } else {
                    editing = "say";
                    editor = new ArrayList<>(user.scratch);
                }
            } else {
                return false;
            }
            return true;
        }

        /** The line editor: a, 1,$c, w and q; after a say or com its q asks add or quit. */
        void editor(String l, String t) throws IOException {
            if (collecting) {
                if (!l.equals(".")) {
                    editor.add(l);
                    return;
                }
                collecting = false;
            } else if (action) {
                if (t.equals("add")) {
                    Msg m = add(topic(), user.topic, user.name, today(), commentTo, editor);
                    user.read(user.topic).add(m.number);
                    sendln("Adding " + user.topic + " #" + m.number + "... added.");
                } else if (!t.equals("quit")) {
                    send("Action (add/quit)? ");
                    return;
                }
                action = false;
                editor = null;
            } else if (t.equals("a") || t.equals("1,$c")) {
                if (t.equals("1,$c")) editor.clear();
                collecting = true;
                return;
            } else if (t.equals("w")) {
                if (editing.equals("scr")) user.scratch = new ArrayList<>(editor);
                if (editing.equals("resume")) user.resume = new ArrayList<>(editor);
            } else if (t.equals("q") && editing.equals("say")) {
                action = true;
                send("Action (add/quit)? ");
                return;
            } else if (t.equals("q")) {
                editor = null;
            } else {
                sendln("Unknown command: " + l);
            }
            send(": ");
        }
    }
}
