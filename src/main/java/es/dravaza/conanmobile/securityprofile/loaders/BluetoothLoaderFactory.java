/*
 * Picks the Bluetooth loader that suits the running Android version: below API level 18
 * (JELLY_BEAN_MR2) it returns the older implementation, otherwise the newer one. The private
 * constructor means the class has no instances.
 */
package es.dravaza.conanmobile.securityprofile.loaders;

import android.content.Context;
import android.os.Build;

import es.dravaza.conanmobile.securityprofile.loaders.bluetooth.BluetoothLoader;
import es.dravaza.conanmobile.securityprofile.loaders.bluetooth.BluetoothLoaderOld;

public final class BluetoothLoaderFactory {
    private BluetoothLoaderFactory() {

    }

    public static AbstractBaseBluetoothLoader getDefaultLoader(Context ctx) {
        AbstractBaseBluetoothLoader loader = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            loader = new BluetoothLoaderOld(ctx);
        } else {
            loader = new BluetoothLoader(ctx);
        }
        return loader;
    }
}
