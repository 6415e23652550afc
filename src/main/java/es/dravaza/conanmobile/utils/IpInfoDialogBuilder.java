/*
 * Shows a dialog with information about one IP address and starts the background lookup that fills
 * it in. buildIpInfoDialog takes the IP from the given text, inflates the popup layout, locks the
 * map fragment's gestures and pins its camera to the point IpInfoAsyncTask keeps in its static
 * camera field, sizes the map from the screen height, then shows the dialog and runs the task
 * against it. Dismissing the dialog cancels the task and removes the map fragment.
 */
package es.dravaza.conanmobile.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.service.ServiceFragment;

import java.util.StringTokenizer;

public class IpInfoDialogBuilder {

    /**
     * Fragment whose activity hosts the dialog and whose fragment manager removes the map fragment
     * on dismiss.
     */
    private final ServiceFragment parent;
    private GoogleMap googleMap = null;

    public IpInfoDialogBuilder(final ServiceFragment parent) {
        this.parent = parent;
    }

    private void deleteMapFragment() {
        parent.getFragmentManager().beginTransaction().remove(parent.getFragmentManager().findFragmentById(R.id.map))
                .commit();
    }

    public void buildIpInfoDialog(final String info) {
        /** Obtengo la actividad a partir del fragmento padre */
        final FragmentActivity activity = parent.getActivity();
        final IpInfoAsyncTask asyncInfo = new IpInfoAsyncTask(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View layoutAddService = inflater.inflate(R.layout.ip_info_popup, null);

        final AlertDialog.Builder alertaIpInfo = new AlertDialog.Builder(activity);
        StringTokenizer strTok = new StringTokenizer(info, " ");
        // Se obtiene la ip a partir del string que se escribe en pantalla
        String ip = strTok.nextToken(); 
        alertaIpInfo.setTitle(activity.getString(R.string.monitoring_connections_ip_info_popup_title) + " (" + ip + ")");
        /**
         * Codigo para el OnClickListener salir tras pulsar en el boton OK
         */
        alertaIpInfo.setView(layoutAddService);
        alertaIpInfo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        final Dialog dialog = alertaIpInfo.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Cancelling with interruption stops further progress updates from reaching the
                // dismissed dialog's views.
                asyncInfo.cancel(true);
                deleteMapFragment();

            }
        });

        final SupportMapFragment fMap = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        fMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap m) {
                // The map's settings are applied once the map is handed over.
                googleMap = m;
            UiSettings usettings = googleMap.getUiSettings();
            usettings.setScrollGesturesEnabled(false);
            usettings.setZoomGesturesEnabled(false);

            // OnCameraChangeListener para mantener el mapa fijo en el punto calculado.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    // Move camera.
                    if (IpInfoAsyncTask.camera != null) {
                        googleMap.moveCamera(IpInfoAsyncTask.camera);
                    }
                }
            });
            }
        });
        View viewMap = fMap.getView();

        Display display = activity.getWindowManager().getDefaultDisplay();

        int height;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            height = display.getHeight(); // Old API (deprecated in API > 12)
        } else {
            // Alguna similitud con la API antigua, pero la API nueva evita el uso de deprecated
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        }
        // The map gets the screen height divided by 2.5, in pixels, with a floor of 150: a 1280 px
        // screen gives 512, a 300 px screen gives 120, which is raised to 150.
        int mapHeight = (int) (height / 2.5);
        if (mapHeight < 150) {
            mapHeight = 150;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, mapHeight);
        viewMap.setLayoutParams(params);

        // The dialog is shown before the task starts because the task writes its results into
        // views it finds through this dialog.
        dialog.show();
        asyncInfo.execute(dialog, ip);
    }
}
