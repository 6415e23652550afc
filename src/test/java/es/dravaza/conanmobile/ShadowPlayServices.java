/*
 * Robolectric calls this static method in place of GooglePlayServicesUtil's own while the shadow
 * is active. Tests choose the result by installing the com.google.android.gms package or not, for
 * example with Stubs.install.
 */
package es.dravaza.conanmobile;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google Play services as a device has it: available when its package is installed. The real
 * check also verifies Google's signature, which no package made here can carry.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowPlayServices {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Flags 0 ask for no extra package details, and an absent package throws
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
