/*
 * Extends the base record with username, email and display name, read from a server user document
 * whose email sits in an "emails" list and whose display name sits in a "profile" map. Static
 * helpers either send a named DDP method call through the DDPState singleton or query the local
 * SQLite users table through a new DatabaseHandler. addFriend joins the two: it stores the user
 * returned by the server locally before passing the reply on.
 */
package co.zentedor.android.model;

import co.zentedor.android.ZentedorApplication;
import co.zentedor.android.NotConnectedException;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.sqlite.DatabaseHandler;
import co.zentedor.android.util.Field;

import java.util.List;
import java.util.Map;

public class User extends Record {
    public static final String COLLECTION_NAME = "users";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_EMAILS = "emails";
    public static final String FIELD_EMAIL_ADDRESS = "address";
    public static final String FIELD_PROFILE = "profile";
    public static final String FIELD_DISPLAY_NAME = "display_name";
    /**
     * Method names sent as the first argument to DDPState.call.
     */
    private static String METHOD_MY_FRIENDS = "myFriends";
    private static String METHOD_ADD_FRIEND = "addFriend";
    private static String METHOD_ADD_GCM_REG_ID = "addGcmRegistrationId";
    private static String METHOD_REMOVE_GCM_REG_ID = "removeGcmRegistrationId";
    private static String METHOD_UPDATE_USERNAME = "updateUsername";
    private static String METHOD_UPDATE_DISPLAY_NAME = "updateDisplayName";
    private static String METHOD_UPDATE_EMAIL = "updateEmail";
    private static String METHOD_KEEP_ALIVE = "keepAlive";

    /**
     * These have no initialisers on purpose. init runs from the Record constructor before subclass
     * field initialisers would run, so an initialiser here would replace the values init loaded.
     */
    public Field<String> username;
    public Field<String> email;
    public Field<String> displayName;

    public User(String id, Map<String, Object> fields) {
        super(id, fields);
    }

    public User(Map<String, Object> fields) {
        super(fields);
    }

    public static User buildInstance(Map<String, Object> fields) {
        return new User(fields);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void init(String id, Map<String, Object> fields, boolean isNewRecord) {
        username = new Field<>(String.class, FIELD_USERNAME);
        email = new Field<>(String.class, FIELD_EMAIL_ADDRESS);
        displayName = new Field<>(String.class, FIELD_DISPLAY_NAME);

        if(fields != null) {
            username.init(fields);

            // Only the first entry of "emails" is used, and its map is handed to a field keyed
            // "address". An empty list leaves email unset.
            if(fields.containsKey(FIELD_EMAILS)) {
                List<Map<String, Object>> emails = (List) fields.get(FIELD_EMAILS);
                if(emails.size() > 0) {
                    Map<String, Object> emailField = emails.get(0);
                    email.init(emailField);
                }
            }

            // The map is fetched before the key check. A missing "profile" gives null here, and
            // the containsKey test keeps that null away from displayName.
            Map<String, Object> profile = (Map<String, Object>) fields.get(FIELD_PROFILE);
            if(fields.containsKey(FIELD_PROFILE)) {
                displayName.init(profile);
            }
        }

        // Called last so the base fields are set and initFields runs after the subclass fields
        // exist.
        super.init(id, fields, isNewRecord);
    }

    public String getName() {
        return displayName.getValue();
    }

    /**
     * Only the base id and timestamp fields are registered; username, email and displayName are
     * not added to the Fields list.
     */
    @Override
    public void initFields() {
        super.initFields();
    }

    public static void callMyFriends(DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_MY_FRIENDS, new Object[0], ddpListener);
    }

    public static void addFriend(String username, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_ADD_FRIEND, new Object[] {username}, new DDPListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Map<String, Object> fields) {
                // The user is stored only when the reply has no "error" key. It is built from the
                // map under "result" and saved with the database closed afterwards. The caller's
                // listener gets the reply in both cases, after any local save.
                if(!fields.containsKey("error")) {
                    DatabaseHandler databaseHandler = new DatabaseHandler(ZentedorApplication.context());
                    databaseHandler.addUser(new User((Map<String, Object>) fields.get("result")), true);
                }

                ddpListener.onResult(fields);
            }
        });
    }

    /**
     * Reads the local table, not the server. Page numbers start at 1, as DatabaseHandler computes
     * OFFSET as (page - 1) * per.
     */
    public static Map<String, Object> myFriends(int page, int per) {
        DatabaseHandler databaseHandler = new DatabaseHandler(ZentedorApplication.context());
        return databaseHandler.getFriends(page, per);
    }

    /**
     * Substring match on username or display name, paged the same way.
     */
    public static Map<String, Object> findFriends(String query, int page, int per) {
        DatabaseHandler databaseHandler = new DatabaseHandler(ZentedorApplication.context());
        return databaseHandler.getFriends(query, page, per);
    }

    public static void addGcmRegId(String regId, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_ADD_GCM_REG_ID, new Object[] {regId}, ddpListener);
    }

    public static void removeGcmRegId(String regId, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_REMOVE_GCM_REG_ID, new Object[] {regId}, ddpListener);
    }

    public static void updateUsername(String username, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_UPDATE_USERNAME, new Object[] {username}, ddpListener);
    }

    public static void updateDisplayName(String displayName, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_UPDATE_DISPLAY_NAME, new Object[] {displayName}, ddpListener);
    }

    public static void updateEmail(String email, DDPListener ddpListener) throws NotConnectedException {
        DDPState.getInstance().call(METHOD_UPDATE_EMAIL, new Object[] {email}, ddpListener);
    }

    public static void keepAlive() throws NotConnectedException {
        // Sends the call with null params and a null listener, so no reply is handled here.
        DDPState.getInstance().call(METHOD_KEEP_ALIVE, null, null, false);
    }
}
