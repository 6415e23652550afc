/*
 * Registers itself for package added, removed and changed broadcasts as soon as it is built, and
 * marks the given loader's content as changed on each one.
 */
package es.dravaza.conanmobile.permissions.refreshers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.Loader;

/**
 * Recarga un listado de permisos (el del loader dado) cuando se instala, borra o cambia una aplicación.
 */
public class AppsObserver extends BroadcastReceiver {

    private final transient Loader<?> mLoader;

    public AppsObserver(Loader<?> loader) {
        mLoader = loader;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        // Registered on the loader's context; this class never unregisters itself, so that is left
        // to whoever creates it.
        mLoader.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onContentChanged makes the loader reload, or note that a reload is due while it is
        // stopped.
        mLoader.onContentChanged();
    }
}
