package co.zentedor.android.ddp;

/**
 * What a screen hears from DDPStateSingleton's broadcasts.
 */
public interface DDPReceiver {

    void onSubscriptionUpdate(String changeType, String collectionName, String docId);

    void onError(String title, String msg);

    void onDDPConnect(DDPStateSingleton ddp);

    void onLogin();

    void onLogout();
}
