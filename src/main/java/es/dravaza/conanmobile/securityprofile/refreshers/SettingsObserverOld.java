/*
 * Reloads a loader when an observed setting changes on platforms before Jelly Bean MR1, by
 * comparing values instead of URIs. At construction it queries the current integer value of each
 * observer option in the base table that names a constant, and caches it by constant name. Each
 * onChange re-queries every cached setting, triggers a reload for each one whose value differs and
 * stores the new value.
 */
package es.dravaza.conanmobile.securityprofile.refreshers;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings.NameValueTable;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.securityprofile.bean.ConfigurationOption;
import es.dravaza.conanmobile.securityprofile.bean.ObserverOption;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Settings observer for pre-jellybeanmr1 platforms.
 *
 */

class SettingsObserverOld extends ContentObserver {

	private final transient AsyncTaskLoader<List<SecurityProfileEntry>> mLoader;
	private final transient Uri baseUri;
	/**
	 * Keyed by constant name. A value is null when the settings table has no row for that name.
	 */
	private final transient Map<String, Integer> cache;

	public SettingsObserverOld(Handler handler,
			AsyncTaskLoader<List<SecurityProfileEntry>> loader,
			List<ConfigurationOption> profile, Uri baseUri) {
		super(handler);
		this.mLoader = loader;
		this.baseUri = baseUri;
		cache = populateCache(profile);
	}

	/**
	 * Observer options are found by category before the cast, so the cast assumes every OBSERVER
	 * option is an ObserverOption. A constant listed twice ends up as one entry.
	 */
	private Map<String, Integer> populateCache(List<ConfigurationOption> profile) {
		Map<String, Integer> res = new TreeMap<String, Integer>();
		for (ConfigurationOption current : profile) {
			if (!current.getCategory().equals(
					ConfigurationOption.Category.OBSERVER)) {
				continue;
			}
			// An option without a constant is skipped, as the newer observer does.
			if (baseUri.equals(((ObserverOption) current).getContentUri())
					&& ((ObserverOption) current).getConstant() != null) {
				res.put(((ObserverOption) current).getConstant(),
						obtainValue(((ObserverOption) current).getConstant()));
			}
		}
		return res;
	}

	/**
	 * Queries the value column of the row whose name equals the constant and reads it as an int.
	 * It returns null when no row matches, and finally still closes the cursor on that early
	 * return.
	 */
	private Integer obtainValue(String constant) {
		String[] projection = new String[] { NameValueTable.VALUE };
		String selection = NameValueTable.NAME + "=?";
		String[] selectionArgs = new String[] { constant };
		Cursor cursor = null;
		Integer res = null;
		try {
			cursor = mLoader.getContext().getContentResolver()
					.query(baseUri, projection, selection, selectionArgs, null);
			if (!cursor.moveToFirst()) {
				return null;
			}
			res = cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Every cached setting is queried again on each notification, so the work grows with the
		// number of observed settings.
		for (Map.Entry<String, Integer> current : cache.entrySet()) {
			Integer newValue = obtainValue(current.getKey());
			Integer cachedValue = current.getValue();
			// The comparison is null-safe: null against null counts as unchanged, while null
			// against 0 counts as changed.
			if (cachedValue == null ? newValue == null : cachedValue.equals(newValue)) {
				continue;
			} else {
				// Called once for each setting that changed, so two settings changing together
				// trigger two reloads. The new value is written back through the map entry so
				// later notifications compare against it.
				mLoader.onContentChanged();
				// update cache
				current.setValue(newValue);
			}
		}
	}
}
