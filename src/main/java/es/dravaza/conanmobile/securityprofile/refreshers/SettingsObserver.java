/*
 * Reloads a loader when one of the profile's observed settings changes, on platforms from Jelly
 * Bean MR1. At construction it builds a list of per-setting URIs from the observer options whose
 * content URI equals the base URI and that name a constant. onChange reloads only when the
 * reported URI is in that list.
 */
package es.dravaza.conanmobile.securityprofile.refreshers;

import android.annotation.TargetApi;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.bean.ObserverOption;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Settings observer that refreshes the loader when an observed setting changes.
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class SettingsObserver extends ContentObserver {

	private final transient AsyncTaskLoader<List<SecurityProfileEntry>> mLoader;
	private final transient Uri baseUri;
	private final transient List<Uri> notifiableUris;

	public SettingsObserver(Handler handler,
			AsyncTaskLoader<List<SecurityProfileEntry>> loader,
			List<ConfigurationOption> profile, Uri baseUri) {
		super(handler);
		this.mLoader = loader;
		this.baseUri = baseUri;
		notifiableUris = processProfile(profile);
	}

	private List<Uri> processProfile(List<ConfigurationOption> profile) {
		List<Uri> res = new ArrayList<>();
		for (ConfigurationOption current : profile) {
			if (current instanceof ObserverOption) {
				ObserverOption obsOpt = (ObserverOption) current;
				if (mustObserve(obsOpt)) {
					// actually, uri used to detect changes will be constant
					// specific
					Uri newUri = Uri.parse(obsOpt.getContentUri() + "/"
							+ obsOpt.getConstant());
					res.add(newUri);
				}
			}
		}
		return res;
	}

	/**
	 * Options for another table, or without a constant, are skipped because no per-setting URI can
	 * be formed for them.
	 */
	private boolean mustObserve(ObserverOption entry) {
		// entry must match baseUri and must specify a constant when requests
		// info
		if (entry.getContentUri().equals(baseUri)
				&& entry.getConstant() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// Changes to settings not in the list are ignored, and so is a null uri, because the list
		// only holds parsed URIs.
		if (notifiableUris.contains(uri)) {
			mLoader.onContentChanged();
		}
	}
}
