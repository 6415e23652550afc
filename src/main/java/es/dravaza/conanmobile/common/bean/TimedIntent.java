package es.dravaza.conanmobile.common.bean;

import android.content.Intent;
import android.net.NetworkInfo;

/**
 * Bean que envuelve un intent junto con el momento del sistema en el que fue generado. Es capaz de determinar si dos
 * Intents deben ser tratados como duplicados o no.
 * 
 * 
 * 
 */
public class TimedIntent {

    /** Threshold para comparar los Intents. */
    public final static long THRESHOLD = 3500L;

    /** Key del NetworkInfo. */
    public final static String KEY_NETWORK_INFO = "networkInfo";

    /** The intent. */
    private final transient Intent intent;

    /** The time. */
    private final transient long time;

    /**
     * Instantiates a new timed intent.
     * 
     * @param toCompare el intent del que vamos a generar una instancia.
     */
    public TimedIntent(final Intent toCompare) {
        intent = toCompare;
        // The timestamp is taken at construction, so isSameWifiBroadcast measures the age of this
        // stored intent from this moment, not from when the broadcast was sent.
        time = System.currentTimeMillis();
    }

    /**
     * Creates an instance of TimeIntent with custom time value in milliseconds.
     * 
     * @param timeInMillis the timed instance
     * @param byteIntent the packed intent
     */
    public TimedIntent(long timeInMillis, Intent byteIntent) {
        intent = byteIntent;
        // Rebuilds an entry with a stored time instead of the current clock, so ageing continues
        // from that original moment.
        time = timeInMillis;
    }

    /**
     * Determina si dos Intents son duplicados desde la perspectiva de la detección de redes Wi-Fi.
     * 
     * @param toCompare el intent contra el que se va a comparar (nulo admitido).
     * @return true si se debe considerar como una actualización del mismo estado, false si no.
     */
    public boolean isSameWifiBroadcast(final Intent toCompare) {
        // With THRESHOLD 3500, a stored time of 10000 and a call at 13500 still count as a
        // duplicate; a call at 13501 does not.
        final long newTime = System.currentTimeMillis();

        // Comprobamos si ambos Intents son nulos o ambos no lo son
        if (null == intent) {
            // Two null intents are treated as duplicates, while a null and a non-null intent never
            // are.
            return (null == toCompare);
        } else if (null == toCompare) {
            // No tiene sentido buscar entre los Intents anteriores algo que
            // sea NULL
            return false;
        }

        // Action comparison
        if (!sameString(intent.getAction(), toCompare.getAction())) {
            return false;
        }

        // Type and state cmp
        NetworkInfo oldNetInfo = null;
        if (intent.getExtras() != null) {
            // The extra under KEY_NETWORK_INFO must be a NetworkInfo or this cast throws. A
            // missing extra or a missing extras bundle leaves the value null.
            oldNetInfo = (NetworkInfo) intent.getExtras().get(
                    TimedIntent.KEY_NETWORK_INFO);
        }
        NetworkInfo newNetInfo = null;
        if (toCompare.getExtras() != null) {
            newNetInfo = (NetworkInfo) toCompare.getExtras().get(
                    TimedIntent.KEY_NETWORK_INFO);
        }
        // Type is checked before state. A missing NetworkInfo on both sides passes both checks.
        if (!sameNetworkType(oldNetInfo, newNetInfo)) {
            return false;
        }
        // Dos estados diferentes indica que hubo un cambio (ergo no es duplicado)
        if (!sameNetworkState(oldNetInfo, newNetInfo)) {
            return false;
        }

        // No se comparan el SSID ni el BSSID

        // if two actions are the same, check times.
        if (newTime - time > THRESHOLD) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Determina si dos cadenas son iguales o no. Si ambas son nulas, se considera que son iguales.
     * 
     * @param one la primera cadena (nula admitida)
     * @param other la segunda cadena (nula admitida)
     * @return true si ambas cadenas son iguales; false en cualquier otro caso
     */
    private boolean sameString(final String one, final String other) {
        if (null == one) {
            return (null == other);
        }

        return one.equals(other);
    }

    /**
     * Determina si dos tipos de redes Wi-Fi son iguales o no. Si ambas son nulas, se considera que son iguales.
     * 
     * @param one el primer tipo
     * @param other el segundo tipo
     * @return true si ambos tipos son iguales; false en caso contrario
     */
    private boolean sameNetworkType(final NetworkInfo one, final NetworkInfo other) {
        // -1 stands for a missing NetworkInfo, so two missing values compare as the same type.
        int type = -1;

        if (null != one) {
            type = one.getType();
        }
        int otherType = -1;
        if (null != other) {
            otherType = other.getType();
        }

        return (type == otherType);
    }

    /**
     * Determina si dos estados de red Wi-Fi son iguales o no. Si ambas son nulas, se considera que son iguales.
     * 
     * @param one el primer estado
     * @param other el segundo estado
     * @return true si ambos estados son iguales; false en caso contrario
     */
    private boolean sameNetworkState(final NetworkInfo one, final NetworkInfo other) {
        NetworkInfo.State state = null;
        if (null != one) {
            state = one.getState();
        }
        NetworkInfo.State otherState = null;
        if (null != other) {
            otherState = other.getState();
        }

        if (null == state) {
            return (null == otherState);
        } else {
            return (state.equals(otherState));
        }
    }
}
