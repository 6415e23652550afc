package es.dravaza.conanmobile.common.utils;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Clase que se encarga de realizar la planificación de tareas.
 *
 */
public final class TaskScheduler {
    /**
     * Constructor vacio.
     */
    private TaskScheduler() {
        super();
    }

    /**
     * Ejecuta la AsyncTask, con executeOnExecutor si se pide y la API es mayor que 10.
     * @param asyncTask Tarea que se quiere ejecutar.
     * @param execOnExecutor Si se debe ejecutar con execOnExecutor o no.
     * @param params Parámetros a pasar a la tarea.
     */
    public static void execute(final AsyncTask asyncTask, final boolean execOnExecutor, final Object... params) {
        // executeOnExecutor exists from API 11 on. THREAD_POOL_EXECUTOR lets tasks run in parallel
        // instead of one at a time.
        if (execOnExecutor && (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
                asyncTask.execute(params);
            }
    }
}
