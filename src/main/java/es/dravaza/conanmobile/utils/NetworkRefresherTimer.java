package es.dravaza.conanmobile.utils;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer singleton que realiza una tarea a intervalos.
 */
public final class NetworkRefresherTimer extends Observable {


    /**
     * Tiempo en milisegundos en que refresca las conexiones de red.
     */
    private static final long REFRESH_MS = 10000L;

    /**
     * Única instancia para esta clase.
     */
    private static NetworkRefresherTimer instance = null;

    /**
     * Timer central que actualiza la lista de conexiones.
     */
    private transient Timer timer;

    /**
     * Constructor.
     */
    private NetworkRefresherTimer() {
        super();
    }

    /**
     * Devuelve la única instancia para esta clase singleton.
     * @return la única instancia
     */
    public static NetworkRefresherTimer getInstance() {
        if (instance == null) {
            instance = new NetworkRefresherTimer();
        }
        return instance;
    }

    /**
     * Inicia el refresco de información.
     */
    public void start() {

        // Restarting cancels the previous timer, so only one schedule is active at a time.
        if (timer != null) {
            timer.cancel();
        }

        // Uses a non-daemon thread, so an unstopped timer keeps running in the background.
        timer = new Timer("networkRefresherTimer", false);

        // Fires immediately (delay 0) and then every REFRESH_MS (10 s), timed from the end of each
        // run. Observers run on the timer thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // notifyObservers does nothing unless the changed flag is set first.
                setChanged();
                notifyObservers();
            }
        },
                0, REFRESH_MS);
    }

    /**
     * Para el refresco.
     */
    public void stop() {

        if (timer != null) {
            timer.cancel();
        }

    }
}
