package co.zentedor.android.ddp;

import java.util.Map;

/**
 * The app's listener for DDP method results. Callers override onResult and may call super.onResult,
 * which does nothing.
 */
public class DDPListener extends com.keysolutions.ddpclient.DDPListener {

    @Override
    public void onResult(Map<String, Object> resultFields) {
    }
}
