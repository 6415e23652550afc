/*
 * Application subclass that, on startup, stores itself in a static field for app-wide context
 * access and then starts GCM registration. getContext returns null until onCreate has run.
 */
package es.dravaza.conanmobile;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

/**
 * Clase para añadir el contexto global
 *
 *
 */
public class ConanMobileApplication extends MultiDexApplication{
    public void onCreate() {
        super.onCreate();
        // The context is set before registering, so code reached from the registration call can
        // already use getContext.
        ConanMobileApplication.setmContext(this);
        GCMIntentService.register(this);
    }

    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    public static void setmContext(Context mContext) {
        ConanMobileApplication.mContext = mContext;
    }
}
