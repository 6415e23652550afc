package es.dravaza.conanmobile.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.FileObserver;

import es.dravaza.conanmobile.ConanMobileApplication;
import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.OverFileClassifiedAction;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.notifications.NotificationGenerator;
import es.dravaza.conanmobile.notifications.NotificationsFactory;
import es.dravaza.conanmobile.service.bean.actions.FileLogAction;
import es.dravaza.conanmobile.service.persistence.ServicePersist;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sistema de monitorizaci&oacute;n de accesos a ficheros. <br/>
 * <p>
 * Esta clase abstrae al sistema de monitorizaci&oacute;n de ficheros. Para ello
 * se utiliza el protipo del kernel inotify a través de
 * la clase {@link FileObserver}.
 * </p>
 */
public class FileScanner extends FileObserver {

    private static final String LOGTAG = "FileScanner";
    private final transient OverFileClassifiedAction overFileClassifiedAction;
    private final transient Context context;

    /**
     * Constructor principal de la clase.
     *
     * @param overFileClassifiedAction OverFileClassifiedAction
     * @param context                  Context
     */
    public FileScanner(final OverFileClassifiedAction overFileClassifiedAction, Context context) {
        // Monitorizar todos los eventos
        super(overFileClassifiedAction.getPath(), ALL_EVENTS);
        // The context is kept for the preference lookup, notifications and persistence in onEvent.
        this.overFileClassifiedAction = overFileClassifiedAction;
        this.context = context;
    }

    /**
     * Notificica el suceso al Servicio para que lo registre.
     *
     * @param event Integer
     * @param path  String
     */
    @Override
    public void onEvent(final int event, final String path) {

        //Se genera el objeto con las acciones
        Map<String, String> val = new TreeMap<String, String>();
        // The raw FileObserver event mask is stored as decimal text. The relative path argument is
        // never stored, so "file" is always the watched path.
        val.put("access", Integer.toString(event));

        //Se especifica el nombre del fichero
        val.put("file", overFileClassifiedAction.getPath());

        // Se genera el objeto con todas las propiedades
        FileLogAction fileTrigger = new FileLogAction(System.currentTimeMillis(),
                val);

        // Only an event whose exact mask appears as a key in getAccesses is notified and stored.
        // Any other event builds the action and discards it.
        if (overFileClassifiedAction.getAccesses().containsKey(event)) {

            // Notificar si así se especifica en las opciones (def: sí)
            boolean notificationState = Environment.getConfigurationPreferences(
                    context).getBoolean(
                    "prefMonitoringEvents",
                    true);

            // Only the notification depends on prefMonitoringEvents (default true). The action is
            // stored either way.
            if (notificationState) {
                // Construir y mostrar notificación de acceso
                NotificationsFactory.getNotification(context,
                        context.getString(R.string.notification_files, overFileClassifiedAction.getPath()),
                        R.drawable.logs_files, NotificationGenerator.ID_FILES,
                        NotificationGenerator.Type.EVENT,
                        null);

            }
            //Almacenar en la BD la acción
            ServicePersist.insert(context, fileTrigger);


        }
    }

    /**
     * Lee el fichero de licencias.
     * @param fileName Nombre del fichero.
     * @return El contenido del fichero.
     */
    public static String readLicencesFile(String fileName) {
        // Reads from the application assets. Lines are concatenated without separators, so line
        // breaks are lost. Returns null when the asset is missing or unreadable.
        AssetManager assets = ConanMobileApplication.getContext().getAssets();

        try {
            InputStream input = assets.open(fileName);

            if (input != null) {
                InputStreamReader isr = new InputStreamReader(input);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                input.close();
                reader.close();
                return buffer.toString();
            } else {
                return "";
            }
        } catch (FileNotFoundException e) {
            ComLog.e(LOGTAG, "Fichero de licencias no encontrado: " + e.toString());
            return null;
        } catch (IOException e) {
            ComLog.e(LOGTAG, "No se puede leer el fichero de licencias: " + e.toString());
            return null;
        }
    }

}
