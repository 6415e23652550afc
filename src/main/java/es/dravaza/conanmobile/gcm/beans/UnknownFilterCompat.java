package es.dravaza.conanmobile.gcm.beans;

import es.dravaza.conanmobile.common.ComLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Directiva que define la acción que tomará Conan ante un filtro que no
 * reconozca.
 */
public class UnknownFilterCompat extends AbstractGCMCompat {

    /**
     * Constante de log.
     */
    private static final String LOGTAG = "UnknwonFilterCompat";
    /**
     * Constante para el campo item 'ignore'.
     */
    private static final String KEY_IGNORE = "ignore";
    /**
     * Referencia.
     */
    private Boolean ignore;

    /**
     * Constructor.
     *
     * @param filter el trozo del JSON que recee la directiva
     */
    public UnknownFilterCompat(final JSONObject filter) {
        super(Directive.UNK_FIL);
        this.createFilter(filter);
    }


    /**
     * Crea el filtro procesando el JSON para extraer los campos necesarios.
     *
     * @param filter el filtro
     */
    private void createFilter(final JSONObject filter) {
        // A null object leaves ignore null, so the directive is invalid.
        if (filter == null) {
            return;
        }
        try {
            // getBoolean throws when the key is missing, so a missing "ignore" is logged and
            // leaves the field null.
            this.ignore = filter.getBoolean(KEY_IGNORE);
        } catch (JSONException je) {
            ComLog.e(LOGTAG,
                    "No se ha podido parsear la directiva de compatibilidad "
                            + "(" + this.getType() + ")", je);
        }
    }

    @Override
    public boolean isValid() {
        // ignore is a boxed Boolean so that "not given" can be told apart from false. An explicit
        // false is still valid.
        if (this.ignore == null) {
            return false;
        }
        return true;
    }

}
