package es.dravaza.conanmobile.securityprofile.loaders.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import es.dravaza.conanmobile.securityprofile.bean.SecurityProfileEntry;
import es.dravaza.conanmobile.securityprofile.loaders.AbstractBaseBluetoothLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * <h1>Bluetooth checker.</h1> <p> Clase para obtener las comprobaciones necesarias para tecnología Bluetooth para API anterior a la 18.
 */
public class BluetoothLoaderOld extends AbstractBaseBluetoothLoader {

	/**
	 * Constructor de la clase.
	 *
	 * @param context Contexto.
	 */
	public BluetoothLoaderOld(final Context context) {
		super(context);
	}

	/**
	 * Comprueba el bluetooth mediante el adaptador por defecto de las versiones antiguas del SDK.
	 * La comprobación se publica en el hilo principal y rellena la lista antes de devolverla.
	 *
	 * @return Lista de entradas del perfil de seguridad.
	 */
	@Override
	public List<SecurityProfileEntry> loadInBackground() {
		setIsWorking(true);
		// The check runs on the main thread's looper, not on this background thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		final List<SecurityProfileEntry> result = new ArrayList<SecurityProfileEntry>();
		final CountDownLatch checked = new CountDownLatch(1);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// getDefaultAdapter() returns null when the device has no Bluetooth, which gives
				// an error entry. A disabled adapter gives the "off" entry instead.
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter != null) {
					if (bluetoothAdapter.isEnabled()) {
						final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						if (pairedDevices != null) {
							final List<BluetoothDevice> devices = Arrays.asList(pairedDevices.toArray(new BluetoothDevice[] {}));
							result.addAll(probeDevices(devices));
						} else {
							result.add(generateError());
						}
					} else {
						result.add(generateOff(getContext()));
					}
				} else {
					result.add(generateError());
				}
				checked.countDown();
			}
		});
		// post() does not wait for run(), so the list is returned once run() has filled it.
		try {
			checked.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		setIsWorking(false);
		return result;
	}
}
