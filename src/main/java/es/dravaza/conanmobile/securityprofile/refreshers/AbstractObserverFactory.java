/*
 * Picks the settings ContentObserver for the running platform and passes it the same handler,
 * loader, profile and base URI. Below Jelly Bean MR1 it returns SettingsObserverOld, which
 * compares cached values; otherwise it returns SettingsObserver, which matches per-setting URIs.
 * The private constructor leaves the static method as the only way in.
 */
package es.dravaza.conanmobile.securityprofile.refreshers;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;

import java.util.List;

/**
 * 
 *         Creates different ContentObservers depending on the version of the
 *         platform
 */
public abstract class AbstractObserverFactory {
    private AbstractObserverFactory() {
    }

    public static ContentObserver getObserver(Handler handler, AsyncTaskLoader<List<SecurityProfileEntry>> loader,
            List<ConfigurationOption> profile, Uri baseUri) {
        ContentObserver res;
        // The older observer re-reads every cached setting on each notification, while the newer
        // one only checks the reported URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            res = new SettingsObserverOld(handler, loader, profile, baseUri);
        } else {
            res = new SettingsObserver(handler, loader, profile, baseUri);
        }
        return res;
    }
}
