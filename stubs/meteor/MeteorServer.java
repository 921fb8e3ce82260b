// Stands in for the app's Meteor server: a DDP "1" server (JSON over WebSocket) with accounts-password login, users, friends and pins, kept in memory.
package meteor;

import com.google.gson.Gson;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One lock (this) guards all data and sessions. After every client message the server compares
 * what each session should see (its own user document, and its pins while "inbox" is subscribed)
 * with what it was sent, and sends the added / changed / removed messages that close the gap.
 * "inbox" holds the first page of myInbox at subscription time (what the app has already loaded)
 * and every pin that comes after it, not the older pins that the app pages in itself.
 */
public class MeteorServer {
    private static final String ID_CHARS = "23456789ABCDEFGHJKLMNPQRSTWXYZabcdefghijkmnopqrstuvwxyz";
    private static final long TOKEN_LIFETIME = 90L * 24 * 60 * 60 * 1000;
    private static final int INBOX_PAGE = 25; // PinsAdapter's page size

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Object>> userDocs = new LinkedHashMap<>();
    private final Map<String, String[]> passwords = new HashMap<>(); // user id -> {salt, salted hash of the digest}
    /**
     * Tokens are stored as given, whereas Meteor's accounts stores only a hash of each login
     * token.
     */
    private final Map<String, String> tokens = new HashMap<>(); // resume token -> user id
    private final Map<String, Long> tokenExpires = new HashMap<>();
    private final Map<String, Map<String, Object>> pinDocs = new LinkedHashMap<>(); // in insertion order
    private final Map<WebSocket, Session> sessions = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final int port;
    private final WebSocketServer server;
    private volatile Exception startError;

    private static class Session {
        final WebSocket ws;
        String userId;
        String token;
        String inboxSub;
        final Set<String> inboxOlder = new HashSet<>(); // pins left out of "inbox"
        String sentUserId;
        Map<String, Object> sentUser;
        final Map<String, Map<String, Object>> sentPins = new HashMap<>();

        Session(WebSocket ws) {
            this.ws = ws;
        }
    }

    private static class MeteorError extends RuntimeException {
        final int code;

        MeteorError(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private MeteorServer(int port) {
        this.port = port;
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket ws, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket ws, int code, String reason, boolean remote) {
                synchronized (MeteorServer.this) {
                    sessions.remove(ws);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                handle(ws, text);
            }

            @Override
            public void onError(WebSocket ws, Exception e) {
                if (ws == null) {
                    startError = e;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
    }

    public static MeteorServer startLocal() {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MeteorServer meteor = new MeteorServer(port);
        meteor.server.start();
        try {
            if (!meteor.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("DDP server did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (meteor.startError != null) throw new IllegalStateException(meteor.startError);
        return meteor;
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized String createUser(String username, String email, String password) {
        return addUser(username, email, sha256(password), null);
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> user(String username) {
        Map<String, Object> u = byField("username", username);
        return u == null ? null : (Map<String, Object>) copy(u);
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> pins() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> pin : pinDocs.values()) out.add((Map<String, Object>) copy(pin));
        return out;
    }

    // ---- DDP messages

    @SuppressWarnings("unchecked")
    private synchronized void handle(WebSocket ws, String text) {
        Map<String, Object> m;
        try {
            m = gson.fromJson(text, Map.class);
        } catch (RuntimeException e) {
            return;
        }
        String type = m == null ? null : (String) m.get("msg");
        if ("connect".equals(type)) {
            // Only "1" is accepted, and the reply always proposes "1". A real Meteor DDP server
            // also accepts "pre2" and "pre1".
            if (!"1".equals(m.get("version"))) {
                send(ws, map("msg", "failed", "version", "1"));
                return;
            }
            sessions.put(ws, new Session(ws));
            send(ws, map("msg", "connected", "session", newId(17)));
        } else if ("ping".equals(type)) {
            send(ws, m.containsKey("id") ? map("msg", "pong", "id", m.get("id")) : map("msg", "pong"));
        } else if (sessions.containsKey(ws)) {
            Session s = sessions.get(ws);
            if ("method".equals(type)) method(s, m);
            else if ("sub".equals(type)) subscribe(s, m);
            else if ("unsub".equals(type)) unsubscribe(s, m);
        }
    }

    @SuppressWarnings("unchecked")
    private void method(Session s, Map<String, Object> m) {
        Object id = m.get("id");
        List<Object> params = m.get("params") instanceof List ? (List<Object>) m.get("params") : new ArrayList<>();
        Map<String, Object> reply = map("msg", "result", "id", id);
        try {
            reply.put("result", call(s, (String) m.get("method"), params));
        } catch (MeteorError e) {
            reply.put("error", error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a missing parameter or a wrong type, is reported
            // as 400 "Match failed". Meteor instead reports unexpected errors as 500 "Internal
            // server error".
            reply.put("error", error(400, "Match failed"));
        }
        flush();
        send(s.ws, reply);
        send(s.ws, map("msg", "updated", "methods", Collections.singletonList(id)));
    }

    private void subscribe(Session s, Map<String, Object> m) {
        Object name = m.get("name");
        if ("inbox".equals(name)) {
            s.inboxSub = (String) m.get("id");
            s.inboxOlder.clear();
            if (s.userId != null) {
                for (Map<String, Object> pin : pinDocs.values()) {
                    if (involves(pin, s.userId)) s.inboxOlder.add((String) pin.get("_id"));
                }
                for (Object pin : myInbox(s.userId, 1, INBOX_PAGE)) s.inboxOlder.remove(((Map<?, ?>) pin).get("_id"));
            }
            flush();
            send(s.ws, map("msg", "ready", "subs", Collections.singletonList(s.inboxSub)));
        } else {
            send(s.ws, map("msg", "nosub", "id", m.get("id"), "error", error(404, "Subscription '" + name + "' not found")));
        }
    }

    private void unsubscribe(Session s, Map<String, Object> m) {
        Object id = m.get("id");
        if (s.inboxSub != null && (s.inboxSub.equals(id) || "inbox".equals(m.get("name")))) {
            id = s.inboxSub;
            s.inboxSub = null;
            flush();
        }
        if (id != null) send(s.ws, map("msg", "nosub", "id", id));
    }

    /** Brings every session's view (its users document, its inbox pins) up to date. */
    private void flush() {
        for (Session s : sessions.values()) {
            Map<String, Object> u = s.userId == null ? null : publicDoc(userDocs.get(s.userId));
            if (u != null) u.remove("_id");
            if (s.sentUserId != null && !s.sentUserId.equals(s.userId)) {
                send(s.ws, map("msg", "removed", "collection", "users", "id", s.sentUserId));
                s.sentUserId = null;
            }
            if (u != null && s.sentUserId == null) send(s.ws, map("msg", "added", "collection", "users", "id", s.userId, "fields", u));
            else if (u != null && !u.equals(s.sentUser)) send(s.ws, map("msg", "changed", "collection", "users", "id", s.userId, "fields", u));
            s.sentUserId = s.userId;
            s.sentUser = u;

            Map<String, Map<String, Object>> want = new LinkedHashMap<>();
            if (s.inboxSub != null && s.userId != null) {
                for (Map<String, Object> pin : pinDocs.values()) {
                    if (involves(pin, s.userId) && !s.inboxOlder.contains(pin.get("_id"))) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> fields = (Map<String, Object>) copy(pin);
                        fields.remove("_id");
                        want.put((String) pin.get("_id"), fields);
                    }
                }
            }
            for (String id : new ArrayList<>(s.sentPins.keySet())) {
                if (!want.containsKey(id)) {
                    s.sentPins.remove(id);
                    send(s.ws, map("msg", "removed", "collection", "pins", "id", id));
                }
            }
            for (Map.Entry<String, Map<String, Object>> e : want.entrySet()) {
                Map<String, Object> old = s.sentPins.put(e.getKey(), e.getValue());
                if (old == null || !old.equals(e.getValue())) {
                    send(s.ws, map("msg", old == null ? "added" : "changed", "collection", "pins", "id", e.getKey(), "fields", e.getValue()));
                }
            }
        }
    }

    // ---- methods

    @SuppressWarnings("unchecked")
    private Object call(Session s, String name, List<Object> p) {
        if ("login".equals(name)) return login(s, (Map<String, Object>) p.get(0));
        if ("createUser".equals(name)) {
            Map<String, Object> o = (Map<String, Object>) p.get(0);
            Object profile = o.get("profile");
            String display = profile instanceof Map ? (String) ((Map<String, Object>) profile).get("display_name") : null;
            String userId = addUser((String) o.get("username"), (String) o.get("email"), digest(o.get("password")), display);
            return loggedIn(s, userId, newToken(userId));
        }
        if ("logout".equals(name)) {
            if (s.token != null) {
                tokens.remove(s.token);
                tokenExpires.remove(s.token);
            }
            s.userId = null;
            s.token = null;
            return null;
        }
        if (s.userId == null) throw new MeteorError(403, "You must be logged in");
        Map<String, Object> me = userDocs.get(s.userId);
        switch (name) {
            case "updateUsername": {
                String username = (String) p.get(0);
                Map<String, Object> other = byField("username", username);
                if (other != null && other != me) throw new MeteorError(403, "Username already exists.");
                me.put("username", username);
                return true;
            }
            case "updateEmail": {
                String email = (String) p.get(0);
                Map<String, Object> other = byField("email", email);
                if (other != null && other != me) throw new MeteorError(403, "Email already exists.");
                me.put("emails", emails(email));
                return true;
            }
            case "updateDisplayName":
                ((Map<String, Object>) me.get("profile")).put("display_name", (String) p.get(0));
                return true;
            case "addGcmRegistrationId": {
                List<Object> ids = (List<Object>) me.get("gcm_registration_ids");
                if (!ids.contains(p.get(0))) ids.add((String) p.get(0));
                return true;
            }
            case "removeGcmRegistrationId":
                ((List<Object>) me.get("gcm_registration_ids")).remove(p.get(0));
                return true;
            case "keepAlive":
                me.put("last_seen", date(System.currentTimeMillis()));
                return true;
            case "addFriend": {
                Map<String, Object> friend = byField("username", (String) p.get(0));
                if (friend == null) throw new MeteorError(404, "User not found");
                if (friend == me) throw new MeteorError(403, "You can't add yourself as a friend");
                List<Object> friends = (List<Object>) me.get("friend_ids");
                if (!friends.contains(friend.get("_id"))) friends.add(friend.get("_id"));
                return publicDoc(friend);
            }
            case "myFriends": {
                List<Object> out = new ArrayList<>();
                for (Object id : (List<Object>) me.get("friend_ids")) out.add(publicDoc(userDocs.get(id)));
                return out;
            }
            case "submitPin":
                return submitPin(me, num(p.get(0)), (List<Object>) p.get(1), p.size() > 2 ? (Map<String, Object>) p.get(2) : null);
            case "myInbox":
                return myInbox(s.userId, num(p.get(0)), num(p.get(1)));
            case "replyToPin": {
                Map<String, Object> pin = pin(s.userId, p.get(0), true);
                Map<String, Object> reply = (Map<String, Object>) p.get(1);
                Map<String, Object> recipient = (Map<String, Object>) pin.get("recipient");
                recipient.put("lat_lon", latLon(reply.get("lat_lon")));
                recipient.put("here_at", date(millis(reply.get("here_at"))));
                if (reply.get("colour") != null) pin.put("colour", num(reply.get("colour")));
                answered(pin);
                return true;
            }
            case "acceptMeetupInvite":
            case "turnDownMeetupInvite": {
                Map<String, Object> pin = pin(s.userId, p.get(0), true);
                ((Map<String, Object>) pin.get("recipient")).put("is_going", "acceptMeetupInvite".equals(name));
                answered(pin);
                return true;
            }
            case "removePin":
                pinDocs.remove(pin(s.userId, p.get(0), false).get("_id"));
                return true;
            default:
                throw new MeteorError(404, "Method '" + name + "' not found");
        }
    }

    @SuppressWarnings("unchecked")
    private Object login(Session s, Map<String, Object> a) {
        if (a.containsKey("resume")) {
            String token = (String) a.get("resume");
            String userId = tokens.get(token);
            if (userId == null || tokenExpires.get(token) < System.currentTimeMillis()) {
                throw new MeteorError(403, "You've been logged out by the server. Please log in again.");
            }
            return loggedIn(s, userId, token);
        }
        Object who = a.get("user");
        Map<String, Object> u;
        if (who instanceof String) {
            u = byField("username", (String) who);
            if (u == null) u = byField("email", (String) who);
        } else {
            Map<String, Object> w = (Map<String, Object>) who;
            if (w.containsKey("username")) u = byField("username", (String) w.get("username"));
            else if (w.containsKey("email")) u = byField("email", (String) w.get("email"));
            else u = userDocs.get(w.get("id"));
        }
        if (u == null) throw new MeteorError(403, "User not found");
        String userId = (String) u.get("_id");
        String[] stored = passwords.get(userId);
        if (stored == null || !stored[1].equals(sha256(stored[0] + digest(a.get("password"))))) {
            throw new MeteorError(403, "Incorrect password");
        }
        return loggedIn(s, userId, newToken(userId));
    }

    private Map<String, Object> loggedIn(Session s, String userId, String token) {
        s.userId = userId;
        s.token = token;
        flush();
        return map("id", userId, "token", token, "tokenExpires", date(tokenExpires.get(token)));
    }

    private String addUser(String username, String email, String digest, String displayName) {
        if (username == null && email == null) throw new MeteorError(400, "Need to set a username or email");
        if (username != null && byField("username", username) != null) throw new MeteorError(403, "Username already exists.");
        if (email != null && byField("email", email) != null) throw new MeteorError(403, "Email already exists.");
        String id = newId(17);
        Map<String, Object> profile = new LinkedHashMap<>();
        if (displayName != null) profile.put("display_name", displayName);
        Map<String, Object> u = map("_id", id, "username", username,
                "emails", email == null ? new ArrayList<>() : emails(email), "profile", profile,
                "friend_ids", new ArrayList<>(), "gcm_registration_ids", new ArrayList<>(),
                "created_at", date(System.currentTimeMillis()));
        String salt = newId(16);
        // This stores a salted SHA-256 of the digest. Meteor's accounts-password stores a bcrypt
        // hash of the digest instead.
        passwords.put(id, new String[] {salt, sha256(salt + digest)});
        userDocs.put(id, u);
        return id;
    }

    private String newToken(String userId) {
        String token = newId(43);
        tokens.put(token, userId);
        tokenExpires.put(token, System.currentTimeMillis() + TOKEN_LIFETIME);
        return token;
    }

    private List<String> submitPin(Map<String, Object> me, int type, List<Object> recipientIds, Map<String, Object> pin) {
        if (recipientIds.isEmpty()) throw new MeteorError(400, "Choose at least one recipient");
        for (Object r : recipientIds) {
            if (!userDocs.containsKey(r)) throw new MeteorError(404, "User not found");
        }
        long now = System.currentTimeMillis();
        List<String> ids = new ArrayList<>();
        for (Object r : recipientIds) {
            Map<String, Object> sender = map("username", me.get("username"));
            if (pin != null && pin.get("lat_lon") != null) sender.put("lat_lon", latLon(pin.get("lat_lon")));
            if (pin != null && pin.get("here_at") != null) sender.put("here_at", date(millis(pin.get("here_at"))));
            String id = newId(17);
            Map<String, Object> doc = map("_id", id, "_type", type, "_status", 1);
            if (pin != null && pin.get("colour") != null) doc.put("colour", num(pin.get("colour")));
            doc.put("sender_id", me.get("_id"));
            doc.put("recipient_id", r);
            doc.put("sender", sender);
            doc.put("recipient", map("username", userDocs.get(r).get("username")));
            doc.put("created_at", date(now));
            doc.put("updated_at", date(now));
            pinDocs.put(id, doc);
            ids.add(id);
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private List<Object> myInbox(String userId, int page, int per) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> pin : pinDocs.values()) {
            if (involves(pin, userId)) mine.add(0, pin); // newest inserted first, kept by the stable sort
        }
        mine.sort((a, b) -> Long.compare(millis(b.get("created_at")), millis(a.get("created_at"))));
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, (page - 1) * per); i < Math.min(mine.size(), page * per); i++) {
            Map<String, Object> pin = (Map<String, Object>) copy(mine.get(i));
            pin.put("is_recipient", userId.equals(pin.get("recipient_id")));
            out.add(pin);
        }
        return out;
    }

    private Map<String, Object> pin(String userId, Object id, boolean recipientOnly) {
        Map<String, Object> pin = pinDocs.get(id);
        if (pin == null) throw new MeteorError(404, "Pin not found");
        if (recipientOnly && !userId.equals(pin.get("recipient_id"))) throw new MeteorError(403, "Only the recipient can answer this pin");
        if (!involves(pin, userId)) throw new MeteorError(403, "This pin is not yours");
        return pin;
    }

    private static void answered(Map<String, Object> pin) {
        pin.put("_status", 3);
        pin.put("updated_at", date(System.currentTimeMillis()));
    }

    // ---- helpers

    @SuppressWarnings("unchecked")
    private Map<String, Object> byField(String field, String value) {
        if (value == null) return null;
        for (Map<String, Object> u : userDocs.values()) {
            if ("email".equals(field)) {
                for (Object e : (List<Object>) u.get("emails")) {
                    if (value.equalsIgnoreCase((String) ((Map<String, Object>) e).get("address"))) return u;
                }
            } else if (value.equalsIgnoreCase((String) u.get(field))) {
                return u;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> publicDoc(Map<String, Object> u) {
        return map("_id", u.get("_id"), "username", u.get("username"), "emails", copy(u.get("emails")),
                "profile", copy(u.get("profile")));
    }

    private static List<Object> emails(String address) {
        List<Object> list = new ArrayList<>();
        list.add(map("address", address, "verified", false));
        return list;
    }

    private static boolean involves(Map<String, Object> pin, String userId) {
        return userId.equals(pin.get("sender_id")) || userId.equals(pin.get("recipient_id"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> latLon(Object o) {
        Map<String, Object> m = (Map<String, Object>) o;
        return map("lat", ((Number) m.get("lat")).doubleValue(), "lon", ((Number) m.get("lon")).doubleValue());
    }

    /** Epoch milliseconds from a number or an EJSON {"$date": ms}. */
    @SuppressWarnings("unchecked")
    private static long millis(Object o) {
        return o instanceof Map ? ((Number) ((Map<String, Object>) o).get("$date")).longValue() : ((Number) o).longValue();
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    private static Map<String, Object> date(long millis) {
        return map("$date", millis);
    }

    private static Map<String, Object> error(int code, String reason) {
        return map("error", code, "reason", reason, "message", reason + " [" + code + "]", "errorType", "Meteor.Error");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) m.put(e.getKey(), copy(e.getValue()));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<Object>) o) l.add(copy(e));
            return l;
        }
        return o;
    }

    /** A password arrives as {"digest": hex SHA-256, "algorithm": "sha-256"} or, from older clients, as plain text. */
    @SuppressWarnings("unchecked")
    private static String digest(Object password) {
        if (password instanceof String) return sha256((String) password);
        return ((String) ((Map<String, Object>) password).get("digest")).toLowerCase();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    private void send(WebSocket ws, Object message) {
        try {
            ws.send(gson.toJson(message));
        } catch (RuntimeException e) {
            // the socket closed meanwhile
        }
    }
}
