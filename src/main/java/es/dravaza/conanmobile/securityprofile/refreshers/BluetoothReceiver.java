/*
 * Registers itself for Bluetooth adapter state changes and device bond changes when constructed.
 * Each broadcast is reported to the loader as changed content, so the Bluetooth check is redone.
 */
package es.dravaza.conanmobile.securityprofile.refreshers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import es.dravaza.conanmobile.securityprofile.loaders.AbstractBaseBluetoothLoader;

/**
 * Recarga la comprobación de Bluetooth cuando cambia su estado o un emparejamiento.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private final transient AbstractBaseBluetoothLoader mLoader;

    public BluetoothReceiver(AbstractBaseBluetoothLoader loader) {
        mLoader = loader;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registration uses the loader's context; this class never unregisters itself, so that is
        // left to the owner of this receiver.
        mLoader.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; either action triggers the same reload.
        mLoader.onContentChanged();
    }
}
