/*
 * Holds one system broadcast to register for: its action name, its data scheme and a list of
 * extras to read.
 */
package es.dravaza.conanmobile.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast del sistema que se registra, con su esquema de datos ("none" si no tiene) y los extras
 * que se leen de él. El riesgo del fichero de datos no se usa.
 */
public class BroadcastClassifiedAction {

    private final String name;
    private final String scheme;
    /**
     * getExtraKeys returns this list directly, so callers fill it in place; it starts empty and is
     * never null.
     */
    private final List<IntentExtra> extraKeys = new ArrayList<IntentExtra>();

    public BroadcastClassifiedAction(String name, String risk, String scheme) {
        this.name = name;
        this.scheme = scheme;
    }

    public String getName() {
        return name;
    }

    public String getScheme() {
        return scheme;
    }

    public List<IntentExtra> getExtraKeys() {
        return extraKeys;
    }
}
