package co.zentedor.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import co.zentedor.android.activity.SplashActivity;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.model.User;
import co.zentedor.android.sqlite.DatabaseHandler;

import java.util.HashMap;
import java.util.Map;

public class ZentedorApplication extends Application {
	public static final String PREFS_STYLE = "style";
    public static final String PREFS_STYLE_COLOUR = "colour";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";

	public static int frontCameraIndex;

    /**
     * Set in onCreate. Every static helper in this class reads it, so none of them work before the
     * application has been created.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        ZentedorApplication.context = getApplicationContext();
        // Runs after the context is stored, because DDPState is built from it.
        DDPState.initInstance(context);
    }

    public static Context context() {
        return ZentedorApplication.context;
    }
    
    public static Resources resources() {
        return context.getResources();
    }
    
    public static AssetManager assets() {
    	return context.getAssets();
    }

	public static DisplayMetrics windowMetrics() {
		WindowManager wm = (WindowManager)ZentedorApplication.context().
				getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return metrics;
	}
    
    public static void logout(final DDPListener ddpListener) {
    	ZentedorApplication.setUserId(null);
    	
		// Read before the GCM preferences are cleared below; afterwards it would be empty.
		String registrationId = ZentedorApplication.getRegistrationId(context);
        
    	SharedPreferences.Editor gcmPreferencesEditor = ZentedorApplication.getGCMPreferences(ZentedorApplication.context()).edit();
    	gcmPreferencesEditor.clear();
    	gcmPreferencesEditor.commit();
    	
        SharedPreferences.Editor stylePreferencesEditor = context.getSharedPreferences(PREFS_STYLE, Context.MODE_PRIVATE).edit();
        stylePreferencesEditor.clear();
        stylePreferencesEditor.commit();

        // This also wipes user_id and username, which live in the default preferences.
        SharedPreferences.Editor defaultPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        defaultPreferencesEditor.clear();
        defaultPreferencesEditor.commit();
        
        new DatabaseHandler(context).clearUserTable(true);
        try {
        	// The DDP logout and the caller's listener run once the server answers. If not
        	// connected, the server can't be told, and the logout ends here, as local data is
        	// already cleared.
        	User.removeGcmRegId(registrationId, new DDPListener() {
				
				@Override
				public void onResult(Map<String, Object> resultFields) {
					DDPState.getInstance().logout();
					ddpListener.onResult(resultFields);
					ZentedorApplication.setUserId(null);
				}
			});
		} catch (NotConnectedException e) {
			e.printStackTrace();
			DDPState.getInstance().logout();
			ddpListener.onResult(new HashMap<String, Object>());
		}
    }
    
    public static void setUserId(String id) {
    	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", id).commit();
    }
    
    public static String getStoredUserId() {
    	// Returns "" rather than null when no user is stored. Not named getUserId, which would
    	// clash with ContextWrapper's own getUserId().
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "");
    }

    public static void removeUserId() {
    	PreferenceManager.getDefaultSharedPreferences(context).edit().remove("user_id").commit();
    }

    public static void setUsername(String username) {
    	PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", username).commit();
    }
    
    public static String getUsername() {
    	return PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
    }

    public static int getPinColourPreference() {
    	// Defaults to 0 when no colour has been saved.
    	return context.getSharedPreferences(PREFS_STYLE, Context.MODE_PRIVATE).getInt(PREFS_STYLE_COLOUR, 0);
    }

	public static void setPinColourPreference(int pinColor) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_STYLE,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_STYLE_COLOUR, pinColor);
		editor.commit();
	}
	
	/**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
	public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
        	registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
            	registrationId = "";
            }
        }
        
        return registrationId;
    }

	/**
     * @return the {@code SharedPreferences} holding the GCM registration.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        // The file is named after SplashActivity's simple name. Renaming that class moves the file
        // and loses the stored registration.
        return context.getSharedPreferences(SplashActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Stored with the ID so getRegistrationId can drop it after an app update.
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Each call loads a new Typeface from assets.
     */
    public static Typeface fontAwesomeTypeface() {
    	return Typeface.createFromAsset(assets(), "fonts/fontawesome-webfont.ttf");
    }
    
    public static Typeface glyphiconsTypeface() {
    	return Typeface.createFromAsset(assets(), "fonts/glyphicons-regular.ttf");
    }
    
    public static Typeface octiconsTypeface() {
    	return Typeface.createFromAsset(assets(), "fonts/octicons.ttf");
    }
    
    public static Typeface weatherIconsTypeface() {
    	return Typeface.createFromAsset(assets(), "fonts/weathericons-regular-webfont.ttf");
    }
    
    public static Typeface damionTypeface() {
    	return Typeface.createFromAsset(assets(), "fonts/Damion-Regular.ttf");
    }    

    public static Typeface comfortaaTypeface() {
    	return Typeface.createFromAsset(assets(), "fonts/comfortaa_regular-webfont.ttf");
    }    
    
    /**
     * Camera.open() opens the first back-facing camera. Returns null if none exists or it cannot
     * be opened.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
        	c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            Log.e("Camera Error", e.getMessage()); // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
    
	/**
	 * Returns the first front-facing camera that opens, or null if none does. frontCameraIndex is
	 * set before each attempt.
	 */
	public static Camera getFrontFacingCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for ( int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++ ) {
			Camera.getCameraInfo( camIdx, cameraInfo );
			if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT  ) {
				// on failure, go on with the next front-facing camera
				try {
					frontCameraIndex = camIdx;
					return Camera.open( camIdx );
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
				
		return null;
	}
	
	public static int getFrontFacingCameraIndex() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
			Camera.getCameraInfo( camIdx, cameraInfo );
			if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT  ) {
				return camIdx;
			}
		}
				
		// No front-facing camera on this device.
		return -1;
	}
}
