/*
 * Groups Bluetooth devices under one profile entry with empty detail text, so a whole scan shows
 * as a single collapsible row; callers add devices, then read them back by count and index.
 */
package es.dravaza.conanmobile.securityprofile.bean;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class CollapsibleSecurityProfileBluetooth extends SecurityProfileEntry {


	private static final long serialVersionUID = 6262161543970824670L;
	private final transient List<BluetoothDevice> devices;

	public CollapsibleSecurityProfileBluetooth(String info,
			DangerLevel dangerLevel) {
		super(info, "", dangerLevel);
		devices = new ArrayList<BluetoothDevice>();
	}

	public void add(BluetoothDevice device) {
		devices.add(device);
	}

	public int getCount() {
		return devices.size();
	}

	public BluetoothDevice getDevice(int pos) {
		return devices.get(pos);
	}
}
