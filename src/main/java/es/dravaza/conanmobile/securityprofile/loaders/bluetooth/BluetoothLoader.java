package es.dravaza.conanmobile.securityprofile.loaders.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.loaders.AbstractBaseBluetoothLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * <h1>Bluetooth checker.</h1> <p> Clase para obtener las comprobaciones necesarias para tecnología Bluetooth para API posterior a la 18.
 */
@SuppressWarnings("squid:S1172")
public final class BluetoothLoader extends AbstractBaseBluetoothLoader {

	/**
	 * Constructor de la clase.
	 *
	 * @param context Contexto.
	 */
	public BluetoothLoader(final Context context) {
		super(context);
	}

	/**
	 * Comprueba el bluetooth mediante el BluetoothManager de las versiones modernas del SDK.
	 *
	 * @return Lista de entradas del perfil de seguridad.
	 */
	@Override
	public List<SecurityProfileEntry> loadInBackground() {
		setIsWorking(true);
		final List<SecurityProfileEntry> result = new ArrayList<SecurityProfileEntry>();
		// getSystemService() yields null where the Bluetooth service is absent. That case and a
		// null bonded set both produce an error entry.
		final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			// A missing or disabled adapter is reported as Bluetooth off, not as an error.
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
				if (pairedDevices != null) {
					// Copies the bonded set into a list for probeDevices().
					final List<BluetoothDevice> devices = Arrays.asList(pairedDevices.toArray(new BluetoothDevice[] {}));
					result.addAll(super.probeDevices(devices));
				} else {
					result.add(super.generateError());
				}
			} else {
				result.add(generateOff(getContext()));
			}
		} else {
			result.add(super.generateError());
		}
		setIsWorking(false);
		return result;
	}

}
