// Stand-in for the app's chat relay: the TCP server that lib.ChatService and lib.ChatThread connect to.
//
// The client writes records without line ends, fields joined by "|||":
//   iam|||nick|||uid|||deviceId   msg|||text|||uid|||uidTo   start_typing|||text|||uid|||uidTo   stop_typing|||…
// The relay records each msg in the store (so get_chat lists it) and forwards it to every socket of the
// addressee as   msg||<senderId>||<text>|||END   (TabScreenActivity takes split("\\|\\|")[1] as the sender and
// counts only text holding "|||END"); typing notices go out as   start_typing||<senderId>||<text>   and
// stop_typing||<senderId>||<text>   (no END, so they are never counted as messages).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatRelay {
    private static final String CMD = "(?:iam|msg|start_typing|stop_typing)\\|\\|\\|";
    private static final Pattern START = Pattern.compile(CMD);
    /** One record; the last field is a user id, or for iam the device id running up to the next record. */
    private static final Pattern RECORD = Pattern.compile(
            "(iam|msg|start_typing|stop_typing)\\|\\|\\|(.*?)\\|\\|\\|(-?\\d+)\\|\\|\\|(-?\\d+|.*?(?=" + CMD + "|\\z))", Pattern.DOTALL);
    /** The client reads a burst of bytes as one message: writes to one socket are spaced by this much. */
    private static final long GAP_MS = 150;

    private final Store store;
    private final ServerSocket server;
    private final Map<Integer, Set<Conn>> byUser = new ConcurrentHashMap<>();
    private final Set<Conn> all = ConcurrentHashMap.newKeySet();

    private static final class Conn {
        final Socket socket;
        int uid;
        long lastWrite;

        Conn(Socket s) {
            socket = s;
        }
    }

    ChatRelay(Store store, int port) throws IOException {
        this.store = store;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "stub-chat-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : all) drop(c);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                all.add(c);
                Thread t = new Thread(() -> serve(c), "stub-chat");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn c) {
        try {
            InputStream in = c.socket.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StringBuilder pending = new StringBuilder();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
                if (in.available() > 0) continue;
                pending.append(bytes.toString(StandardCharsets.UTF_8));
                bytes.reset();
                parse(c, pending);
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            drop(c);
        }
    }

    private void parse(Conn c, StringBuilder sb) {
        while (sb.length() > 0) {
            Matcher m = RECORD.matcher(sb);
            if (m.lookingAt()) {
                String cmd = m.group(1), text = m.group(2), last = m.group(4);
                int from = Store.num(m.group(3));
                sb.delete(0, m.end());
                handle(c, cmd, text, from, last);
                continue;
            }
            // Not a whole record: skip to the next record start, else keep a started one for more bytes.
            Matcher next = START.matcher(sb);
            boolean atStart = next.lookingAt();
            if (next.find(atStart ? 1 : 0)) {
                sb.delete(0, next.start());
                continue;
            }
            if (!atStart || sb.length() > 65536) sb.setLength(0);
            return;
        }
    }

    private void handle(Conn c, String cmd, String text, int from, String last) {
        if (StubServer.LOG) System.err.println("[chat] " + cmd + " from " + from + " to " + last + ": " + StubServer.shorten(text));
        if (cmd.equals("iam")) {
            register(c, from);
            return;
        }
        if (c.uid == 0) register(c, from);
        int to = Store.num(last);
        if (store.user(to) == null) return;
        if (cmd.equals("msg")) {
            store.addMessage(from, to, text);
            if (!store.blocked(to, from)) send(to, "msg||" + from + "||" + text + "|||END");
        } else if (!store.blocked(to, from)) {
            send(to, cmd + "||" + from + "||" + text);
        }
    }

    private void register(Conn c, int uid) {
        synchronized (c) {
            if (c.uid == uid || uid == 0) return;
            unregister(c);
            c.uid = uid;
        }
        byUser.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(c);
        store.connected(uid, true);
    }

    private void unregister(Conn c) {
        Set<Conn> set = c.uid == 0 ? null : byUser.get(c.uid);
        if (set != null && set.remove(c)) store.connected(c.uid, false);
    }

    private void send(int to, String text) {
        for (Conn c : byUser.getOrDefault(to, Set.of())) {
            synchronized (c) {
                try {
                    long wait = c.lastWrite + GAP_MS - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    c.socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
                    c.socket.getOutputStream().flush();
                    c.lastWrite = System.currentTimeMillis();
                } catch (IOException e) {
                    drop(c);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void drop(Conn c) {
        synchronized (c) {
            unregister(c);
            c.uid = 0;
        }
        all.remove(c);
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }
}
