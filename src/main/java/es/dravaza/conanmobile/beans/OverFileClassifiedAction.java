/*
 * Describes one watched file path together with the accesses recorded for it.
 */
package es.dravaza.conanmobile.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Fichero vigilado y los accesos a él que se registran, por máscara de FileObserver.
 */
public class OverFileClassifiedAction {

    private final String path;
    /**
     * getAccesses hands out this map itself, so the caller adds the entries; each mask can appear
     * only once as a key.
     */
    private final Map<Integer, Access> accesses = new HashMap<Integer, Access>();

    public OverFileClassifiedAction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Map<Integer, Access> getAccesses() {
        return accesses;
    }
}
