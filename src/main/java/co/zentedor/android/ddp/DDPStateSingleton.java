/*
 * Wraps one DDP client and observes it, so every server message arrives in update. update copies
 * published documents into an in-memory map, logs in again with a stored session on connect, and
 * broadcasts what changed. Login and sign-up go through callLogin. On success it stores the resume
 * token and the user id and sets the logged-in flag, then broadcasts the login. Other method calls
 * go through call, which refuses to send without a live connection. Screens read documents from
 * the map and learn of changes only through the broadcasts.
 */
package co.zentedor.android.ddp;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import co.zentedor.android.EnvironmentHelper;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.model.User;

import com.keysolutions.ddpclient.DDPClient;

import java.math.BigInteger;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's side of the DDP connection. It keeps the collections that the server publishes, logs
 * in with Meteor's accounts-password methods, keeps the session (user id and resume token) in the
 * default preferences, and broadcasts connection, login, logout, errors and collection changes
 * through LocalBroadcastManager to the DDPBroadcastReceivers.
 */
public class DDPStateSingleton implements Observer {
    public static final String MESSAGE_INTENT = "co.zentedor.android.ddp.MESSAGE";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_CHANGE_TYPE = "change_type";
    public static final String EXTRA_COLLECTION = "collection";
    public static final String EXTRA_DOC_ID = "doc_id";
    public static final String TYPE_CONNECT = "connect";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LOGOUT = "logout";
    public static final String TYPE_ERROR = "error";
    public static final String TYPE_SUBSCRIPTION = "subscription";
    /**
     * Key of the resume token in the default SharedPreferences.
     */
    private static final String PREF_RESUME_TOKEN = "resume_token";

    protected final Context mContext;
    protected final DDPClient mDDP;
    /** collection name -> document id -> fields. A document map is replaced, never changed, on an update. */
    private final Map<String, Map<String, Map<String, Object>>> mCollections = new ConcurrentHashMap<>();
    /**
     * volatile, so a write on one thread is seen by reads on any other.
     */
    private volatile boolean mLoggedIn;

    protected DDPStateSingleton(Context context) {
        mContext = context;
        try {
            mDDP = new DDPClient(EnvironmentHelper.getMeteorServer(), EnvironmentHelper.getMeteorPort(), EnvironmentHelper.useSSL());
        } catch (URISyntaxException e) {
            // A bad server address makes construction fail outright.
            throw new IllegalStateException(e);
        }
        // From here on, update receives every message the client passes to its observers.
        mDDP.addObserver(this);
    }

    public DDPClient getDDPClient() {
        return mDDP;
    }

    public boolean isConnected() {
        return mDDP.getState() == DDPClient.CONNSTATE.Connected;
    }

    public void connectIfNeeded() {
        if (!isConnected()) {
            mDDP.connect();
        }
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public String getResumeToken() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_RESUME_TOKEN, null);
    }

    public String getUserId() {
        return ZentedorApplication.getStoredUserId();
    }

    public String getUsername(String userId) {
        // Built from the local users collection, so it only knows about users the server has
        // published.
        return getUser(userId).username.getValue();
    }

    public String getUserEmail(String userId) {
        return getUser(userId).email.getValue();
    }

    public String getUserDisplayName(String userId) {
        return getUser(userId).displayName.getValue();
    }

    private User getUser(String userId) {
        return new User(userId, getDocument(User.COLLECTION_NAME, userId));
    }

    public Map<String, Object> getDocument(String collectionName, String docId) {
        Map<String, Map<String, Object>> collection = mCollections.get(collectionName);
        // Null when the collection has never received a document, when docId is null, or when no
        // document has that id.
        return collection == null || docId == null ? null : collection.get(docId);
    }

    public void call(String method, Object[] params, DDPListener listener) throws NotConnectedException {
        call(method, params, listener, true);
    }

    /**
     * @param connectIfNeeded starts connecting first when there is no connection; the call still
     *                        throws, since the connection is not up yet
     */
    public void call(String method, Object[] params, DDPListener listener, boolean connectIfNeeded) throws NotConnectedException {
        if (connectIfNeeded) {
            connectIfNeeded();
        }
        // A connection started just above does not count; unless the client already reports
        // Connected, the call throws.
        if (!isConnected()) {
            throw new NotConnectedException("Not connected to the server");
        }
        // A null params becomes an empty array.
        mDDP.call(method, params == null ? new Object[0] : params, listener);
    }

    public void subscribe(String name, Object[] params) {
        mDDP.subscribe(name, params);
    }

    public void login(String usernameOrEmail, String password) {
        Map<String, Object> user = new HashMap<>();
        user.put(usernameOrEmail.contains("@") ? "email" : "username", usernameOrEmail);
        Map<String, Object> params = new HashMap<>();
        params.put("user", user);
        // Only the digest map is sent, not the plain password.
        params.put("password", digest(password));
        callLogin("login", params, "Login failed:");
    }

    public void registerUser(String username, String email, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("email", email);
        params.put("password", digest(password));
        callLogin("createUser", params, "Sign up failed:");
    }

    public void logout() {
        // The server is told only over a live connection; the local session is cleared either way.
        if (isConnected()) {
            mDDP.call("logout", new Object[0]);
        }
        mLoggedIn = false;
        // commit writes synchronously, so the token is gone before the logout broadcast goes out.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(PREF_RESUME_TOKEN).commit();
        broadcast(new Intent(MESSAGE_INTENT).putExtra(EXTRA_TYPE, TYPE_LOGOUT));
    }

    /** Meteor's accounts-password form: the hex SHA-256 digest of the password. */
    private static Map<String, Object> digest(String password) {
        Map<String, Object> digest = new HashMap<>();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, hash) reads the 32 bytes as a positive number, and %064x pads the
            // result to 64 hex digits, so a hash starting with a zero byte still begins with "00".
            digest.put("digest", String.format("%064x", new BigInteger(1, hash)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        digest.put("algorithm", "sha-256");
        return digest;
    }

    /** login and createUser both answer {id, token, tokenExpires}. */
    private void callLogin(String method, Map<String, Object> params, final String errorTitle) {
        // Starts connecting when needed but, unlike call, sends without checking the connection
        // state.
        connectIfNeeded();
        mDDP.call(method, new Object[]{params}, new DDPListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Map<String, Object> resultFields) {
                if (resultFields.containsKey("error")) {
                    Map<String, Object> error = (Map<String, Object>) resultFields.get("error");
                    // A failure is only broadcast as an error with the server's reason; the stored
                    // token and the flag are left as they were.
                    broadcastError(errorTitle, (String) error.get("reason"));
                    return;
                }
                Map<String, Object> result = (Map<String, Object>) resultFields.get("result");
                String userId = (String) result.get("id");
                PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                        .putString(PREF_RESUME_TOKEN, (String) result.get("token")).commit();
                ZentedorApplication.setUserId(userId);
                ZentedorApplication.setUsername(getUsername(userId));
                // Set before the broadcast, so a receiver that reacts to the login already sees
                // isLoggedIn return true.
                mLoggedIn = true;
                broadcast(new Intent(MESSAGE_INTENT).putExtra(EXTRA_TYPE, TYPE_LOGIN));
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        Map<String, Object> message = (Map<String, Object>) data;
        String type = (String) message.get(DDPClient.DdpMessageField.MSG);
        String collection = (String) message.get(DDPClient.DdpMessageField.COLLECTION);
        String id = (String) message.get(DDPClient.DdpMessageField.ID);

        if (DDPClient.DdpMessageType.CONNECTED.equals(type)) {
            // A stored session logs in again by token.
            String token = getResumeToken();
            // Without a stored token, the connection stays without a user until login or
            // registerUser succeeds.
            if (token != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("resume", token);
                callLogin("login", params, "Login failed:");
            }
            // The connect broadcast goes out after the resume login is sent, not after the server
            // answers it.
            broadcast(new Intent(MESSAGE_INTENT).putExtra(EXTRA_TYPE, TYPE_CONNECT));
        } else if (DDPClient.DdpMessageType.CLOSED.equals(type)) {
            // Only the flag drops; nothing is broadcast and the stored token stays, so the next
            // CONNECTED logs in again.
            mLoggedIn = false;
        } else if (DDPClient.DdpMessageType.ERROR.equals(type)) {
            String reason = (String) message.get(DDPClient.DdpMessageField.REASON);
            // The reason field is used when present; otherwise the errormsg field fills in.
            broadcastError("Connection error:", reason != null ? reason : (String) message.get(DDPClient.DdpMessageField.ERRORMSG));
        } else if (DDPClient.DdpMessageType.ADDED.equals(type) || DDPClient.DdpMessageType.CHANGED.equals(type)
                || DDPClient.DdpMessageType.REMOVED.equals(type)) {
            Map<String, Map<String, Object>> documents = mCollections.get(collection);
            // A collection's map is made on its first message.
            if (documents == null) {
                documents = new ConcurrentHashMap<>();
                mCollections.put(collection, documents);
            }
            if (DDPClient.DdpMessageType.REMOVED.equals(type)) {
                documents.remove(id);
            } else {
                Map<String, Object> document = new HashMap<>();
                // CHANGED starts from a copy of the stored fields, while ADDED starts empty and so
                // replaces any earlier document. The new fields are then laid over it and the
                // cleared names removed. Example: stored {a:1, b:2}, CHANGED with fields {b:3} and
                // cleared [a], gives {b:3}.
                if (DDPClient.DdpMessageType.CHANGED.equals(type) && documents.containsKey(id)) {
                    document.putAll(documents.get(id));
                }
                Map<String, Object> fields = (Map<String, Object>) message.get(DDPClient.DdpMessageField.FIELDS);
                if (fields != null) {
                    document.putAll(fields);
                }
                List<String> cleared = (List<String>) message.get(DDPClient.DdpMessageField.CLEARED);
                if (cleared != null) {
                    document.keySet().removeAll(cleared);
                }
                documents.put(id, document);
                // A change to this user's own document refreshes the stored username.
                if (User.COLLECTION_NAME.equals(collection) && id.equals(getUserId())) {
                    ZentedorApplication.setUsername(getUsername(id));
                }
            }
            // Every ADDED, CHANGED and REMOVED message is broadcast after the map is updated, with
            // its change type, collection and document id.
            broadcast(new Intent(MESSAGE_INTENT).putExtra(EXTRA_TYPE, TYPE_SUBSCRIPTION)
                    .putExtra(EXTRA_CHANGE_TYPE, type).putExtra(EXTRA_COLLECTION, collection).putExtra(EXTRA_DOC_ID, id));
        }
    }

    private void broadcastError(String title, String msg) {
        broadcast(new Intent(MESSAGE_INTENT).putExtra(EXTRA_TYPE, TYPE_ERROR).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MSG, msg));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager keeps these broadcasts inside the app process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
