/*
 * Base for background loaders that report Bluetooth devices as security profile entries.
 * Subclasses do the scanning and use probeDevices, generateError and generateOff to build results.
 * deliverResult caches the last list in mBluetooths so onStartLoading can redeliver it.
 * onStartLoading also creates one BluetoothReceiver bound to this loader, and onReset cancels
 * work, drops the cache and unregisters that receiver. The working flag is exposed through
 * IWorkReportingLoader.
 */
package es.dravaza.conanmobile.securityprofile.loaders;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.securityprofile.IWorkReportingLoader;
import es.dravaza.conanmobile.securityprofile.bean.CollapsibleSecurityProfileBluetooth;
import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.refreshers.BluetoothReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractBaseBluetoothLoader extends AsyncTaskLoader<List<SecurityProfileEntry>> implements
        IWorkReportingLoader {
    /**
     * Last delivered result; null before the first delivery and again after onReset.
     */
    private transient List<SecurityProfileEntry> mBluetooths;
    private boolean itIsWorking = false;
    private transient BluetoothReceiver mBluetoothObserver;

    public AbstractBaseBluetoothLoader(Context context) {
        super(context);
    }


    @Override
    public void deliverResult(List<SecurityProfileEntry> devices) {

        // An empty list gets a single INFORMATIVE no-devices entry, so an empty result still shows
        // one line; the list passed in must accept add.
        if (devices != null && devices.isEmpty()) {
            devices.add(new SecurityProfileEntry(getContext().getString(R.string.bt_no_devices), null,
                    SecurityProfileEntry.DangerLevel.INFORMATIVE));
        }

        if (isReset() && devices != null) {
            onReleaseResources(devices);
        }
        mBluetooths = devices;

        // Only a started loader passes data to the client; a stopped one just keeps the cache for
        // the next onStartLoading.
        if (isStarted()) {
            super.deliverResult(devices);
        }


        if (devices != null) {
            onReleaseResources(devices);
        }


    }


    /**
     * Hook for subclasses to free anything tied to a result list; it does nothing here.
     */
    protected void onReleaseResources(List<SecurityProfileEntry> devices) {
    }


    @Override
    public void onCanceled(List<SecurityProfileEntry> data) {
        super.onCanceled(data);
        onReleaseResources(data);

    }

    /**
     * Folds all devices into one NEEDS_ATTENTION entry: three devices give a one-element list
     * whose entry reports getCount 3. No devices give an empty mutable list, which deliverResult
     * then turns into the no-devices line.
     */
    protected List<SecurityProfileEntry> probeDevices(List<BluetoothDevice> devices) {
        CollapsibleSecurityProfileBluetooth info = new CollapsibleSecurityProfileBluetooth(getContext().getString(
                R.string.bluetooth_entry), SecurityProfileEntry.DangerLevel.NEEDS_ATTENTION);
        for (BluetoothDevice dev : devices) {
            info.add(dev);
        }

        final List<SecurityProfileEntry> data;
        if (info.getCount() == 0) {
            data = new ArrayList<SecurityProfileEntry>();
        } else {
            // Fixed-size list, but it is never empty, so deliverResult never tries to add to it.
            data = Arrays.<SecurityProfileEntry>asList(info);
        }

        return data;
    }

    protected SecurityProfileEntry generateError() {
        return new SecurityProfileEntry(getContext().getString(R.string.bt_error),
                getContext().getString(R.string.bt_error_extended), SecurityProfileEntry.DangerLevel.INFORMATIVE);
    }

    /**
     * Static, so callers without a loader instance can build the Bluetooth-off entry.
     */
    public static SecurityProfileEntry generateOff(Context ctx) {
        return new SecurityProfileEntry(ctx.getString(R.string.bt_off), ctx.getString(R.string.bt_off_extended),
                SecurityProfileEntry.DangerLevel.INFORMATIVE);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Cancels any running load before the cache and the receiver are dropped.
        onStopLoading();
        if (mBluetooths != null) {
            onReleaseResources(mBluetooths);
            mBluetooths = null;
        }

        // Unregistered and cleared so a later onStartLoading builds a fresh receiver.
        if (mBluetoothObserver != null) {
            getContext().unregisterReceiver(mBluetoothObserver);
            mBluetoothObserver = null;
        }

    }

    @Override
    protected void onStartLoading() {
        if (this.mBluetooths != null) {
            this.deliverResult(mBluetooths);
        }
        // The null check keeps repeated starts from creating a second receiver while one is held.
        if (mBluetoothObserver == null) {
            mBluetoothObserver = new BluetoothReceiver(this);
        }

    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }


    @Override
    public boolean isWorking() {
        return itIsWorking;
    }

    /**
     * Subclasses set this around their background work so isWorking can report it.
     */
    protected void setIsWorking(boolean isWorking) {
        this.itIsWorking = isWorking;
    }

}
