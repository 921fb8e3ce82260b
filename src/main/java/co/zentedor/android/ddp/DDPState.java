/*
 * Holds the process's DDPState; initInstance replaces any earlier instance, and getInstance
 * returns null until initInstance has been called.
 */
package co.zentedor.android.ddp;

import android.content.Context;

/**
 * The app's one DDPStateSingleton, made by ZentedorApplication.onCreate.
 */
public class DDPState extends DDPStateSingleton {
    private static DDPState instance;

    private DDPState(Context context) {
        super(context);
    }

    public static void initInstance(Context context) {
        instance = new DDPState(context);
    }

    public static DDPState getInstance() {
        return instance;
    }
}
