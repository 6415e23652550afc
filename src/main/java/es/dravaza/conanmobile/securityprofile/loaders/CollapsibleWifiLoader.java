/*
 * Loads the device's saved Wi-Fi configurations in the background. It reduces them to at most one
 * DANGEROUS entry listing networks with duplicated SSIDs, WEP or no security. It gives a single
 * informative line instead when Wi-Fi is off or unavailable, or when nothing was flagged.
 * loadInBackground builds the list, and deliverResult caches it in mWifis and hands it on while
 * the loader is started. onStartLoading redelivers the cache and creates one ConnectivityReceiver,
 * and onReset cancels loading, clears the cache and unregisters that receiver.
 */
package es.dravaza.conanmobile.securityprofile.loaders;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.securityprofile.IWorkReportingLoader;
import es.dravaza.conanmobile.securityprofile.bean.CollapsibleSecurityProfileWifi;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.refreshers.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollapsibleWifiLoader extends AsyncTaskLoader<List<SecurityProfileEntry>> implements IWorkReportingLoader {


    private transient List<SecurityProfileEntry> mWifis = null;
    /**
     * volatile because loadInBackground writes it on a worker thread while isWorking may be read
     * from another thread.
     */
    private transient volatile boolean itIsWorking = false;
    private transient ConnectivityReceiver mConnectivityObserver;

    public CollapsibleWifiLoader(Context context) {
        super(context);
    }

    /**
     * Each configuration is checked twice: first its SSID against those seen before, then, when
     * its allowed key management includes NONE, its WEP keys. Flags add up per configuration. If
     * an open network shares its SSID with an earlier one, the later network gets FLAG_REPEATED
     * and then FLAG_NO_SEC, stored as 5, while the earlier one gets only 4. A configuration with a
     * unique SSID and without NONE key management is not added.
     */
    private List<SecurityProfileEntry> probeNetworks(List<WifiConfiguration> availableWifis) {
        CollapsibleSecurityProfileWifi profile = new CollapsibleSecurityProfileWifi(
                getContext().getString(R.string.wifi_entry), SecurityProfileEntry.DangerLevel.DANGEROUS);
        // SSIDs seen so far; only the second and later occurrences of an SSID are flagged as
        // repeated, never the first.
        List<String> taken = new ArrayList<String>();
        // PROBE THE SSID'S
        for (WifiConfiguration w : availableWifis) {
            if (taken.contains(w.SSID)) {
                profile.add(w, CollapsibleSecurityProfileWifi.FLAG_REPEATED);
            } else
                taken.add(w.SSID);
            // PROBE THE NETS SECURITY
            if (w.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                // With NONE key management, any non-null WEP key marks the network as WEP; a null
                // key array or all-null keys count as no security.
                if (w.wepKeys != null) {
                    if (isWep(w)) {
                        profile.add(w, CollapsibleSecurityProfileWifi.FLAG_WEP);
                    } else {
                        profile.add(w, CollapsibleSecurityProfileWifi.FLAG_NO_SEC);
                    }
                } else {

                    profile.add(w, CollapsibleSecurityProfileWifi.FLAG_NO_SEC);
                }


            }
        }
        final List<SecurityProfileEntry> data;

        // An empty result stays empty so deliverResult can put the no-networks line in its place.
        if (profile.getCount() == 0) {
            data = new ArrayList<SecurityProfileEntry>();
        } else {
            // Single-element fixed-size list; loadInBackground copies it into its own ArrayList
            // with addAll.
            data = Arrays.<SecurityProfileEntry>asList(profile);
        }


        return data;
    }


    @Override
    public List<SecurityProfileEntry> loadInBackground() {
        itIsWorking = true;
        WifiManager wManager = (WifiManager) getContext().getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        final List<WifiConfiguration> availableWifis;
        final List<SecurityProfileEntry> data = new ArrayList<SecurityProfileEntry>();
        // Three outcomes: no Wi-Fi service gives the error entry, Wi-Fi off gives the off entry,
        // and enabled Wi-Fi with a null configuration list also gives the error entry.
        if (wManager == null) {
            data.add(createWifiError());
        } else if (wManager.isWifiEnabled()) {
            availableWifis = wManager.getConfiguredNetworks();
            if (availableWifis == null) {
                data.add(createWifiError());
            } else {
                // data is a mutable ArrayList, which deliverResult relies on when it adds the
                // no-networks entry to an empty result.
                data.addAll(probeNetworks(availableWifis));
            }
        } else {
            data.add(createWifiOff(getContext()));
        }
        itIsWorking = false;
        return data;
    }

    @Override
    public void deliverResult(List<SecurityProfileEntry> profileList) {


        // Changes the given list, so it must accept add; every list returned by loadInBackground
        // is an ArrayList.
        if (profileList != null && profileList.isEmpty()) {
            profileList.add(new SecurityProfileEntry(getContext().getString(R.string.wifi_no_networks), null,
                    SecurityProfileEntry.DangerLevel.INFORMATIVE));
        }

        if (isReset() && profileList != null) {
            // The Loader has been reset; ignore the result and invalidate the
            // data.
            onReleaseResources(profileList);
        }
        // Keep the delivered data so it can be redelivered on the next start.
        mWifis = profileList;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(profileList);
        }

        // onReleaseResources does nothing in this class, so this call matters only to subclasses
        // that override it.
        if (profileList != null) {
            onReleaseResources(profileList);
        }
    }

    /**
     * Hook for subclasses to free anything tied to a result list; it does nothing by default.
     */
    protected  void onReleaseResources(List<SecurityProfileEntry> profileList) {
    }


    @Override
    protected void onStartLoading() {
        if (getmWifis() != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(getmWifis());
        }

        // The null check keeps repeated starts from creating a second receiver while one is held.
        if (mConnectivityObserver == null) {
            mConnectivityObserver = new ConnectivityReceiver(this);
        }

    }


    @Override
    protected void onReset() {
        // Ensure the loader is stopped.
        super.onReset();
        onStopLoading();

        // At this point we can release the resources associated with the
        // loaded data if needed.
        if (getmWifis() != null) {
            onReleaseResources(getmWifis());
            mWifis = null;
        }

        // Unregistered and cleared so the next onStartLoading makes a new receiver.
        if (mConnectivityObserver != null) {
            getContext().unregisterReceiver(mConnectivityObserver);
            mConnectivityObserver = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<SecurityProfileEntry> apps) {
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }


    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Returns the cached result, which is null before any delivery and after a reset.
     */
    public List<SecurityProfileEntry> getmWifis() {
        return mWifis;
    }

    /**
     * Static, so the off entry can be built from any context without a loader instance.
     */
    public static SecurityProfileEntry createWifiOff(Context ctx) {

        return new SecurityProfileEntry(ctx.getString(R.string.wifi_off), ctx.getString(R.string.wifi_off_extended),
                SecurityProfileEntry.DangerLevel.INFORMATIVE);

    }

    private SecurityProfileEntry createWifiError() {

        return new SecurityProfileEntry(getContext().getString(R.string.wifi_error),
                getContext().getString(R.string.wifi_error_extended), SecurityProfileEntry.DangerLevel.INFORMATIVE);

    }

    /**
     * True when at least one WEP key slot is non-null; the caller has already checked that wepKeys
     * itself is non-null. An array of four nulls returns false.
     */
    private boolean isWep(WifiConfiguration w) {

        boolean wep = false;
        for (int i = 0; i < w.wepKeys.length; i++) {
            if (w.wepKeys[i] != null && w.wepKeys.length != 0) {
                wep = true;
                break;
            }
        }
        return wep;

    }

    /**
     * True from the start of loadInBackground until it returns its list.
     */
    @Override
    public boolean isWorking() {
        return itIsWorking;
    }


}
