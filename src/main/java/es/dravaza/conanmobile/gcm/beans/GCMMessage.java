package es.dravaza.conanmobile.gcm.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Representa la estructura de un mensaje entrante de GCM.
 */
public class GCMMessage {

    /**
     * Referencia.
     */
    private final transient List<GCMContent> messages;

    /**
     * Referencia.
     */
    private final transient List<AbstractGCMFilter> filters;

    /**
     * Referencia.
     */
    private final transient List<AbstractGCMCompat> compatibilityDirectives;

    /**
     * Constructor.
     *
     * @param messagesCont the messages cont
     * @param filtersCol   the filters col
     * @param compatDirs   the compat dirs
     */
    public GCMMessage(final Collection<GCMContent>
                              messagesCont,
                      final Collection<AbstractGCMFilter> filtersCol,
                      final List<AbstractGCMCompat> compatDirs) {
        // The lists are copied, so later changes to the caller's collections do not affect the
        // message. Null stays null.
        if (messagesCont == null) {
            this.messages = null;
        } else {
            this.messages = new ArrayList<>(messagesCont);
        }
        if (filtersCol == null) {
            this.filters = null;
        } else {
            this.filters = new ArrayList<>(filtersCol);
        }
        if (compatDirs == null) {
            this.compatibilityDirectives = null;
        } else {
            this.compatibilityDirectives = new ArrayList<>(compatDirs);
        }
    }

    /**
     * Getter para los mensajes.
     *
     * @return the messages
     */
    public List<GCMContent> getMessages() {
        return messages;
    }

    /**
     * Getter.
     *
     * @return los filtros si existen, null de otra forma
     */
    public List<AbstractGCMFilter> getFilters() {
        return filters;
    }

    /**
     * Getter.
     *
     * @return the compatibilityDirectives
     */
    public List<AbstractGCMCompat> getCompatibilityDirectives() {
        return compatibilityDirectives;
    }

    /**
     * Indica si el mensaje es valido.
     *
     * @return true, si es valido
     */
    public boolean isValid() {
        // All three checks must pass. Missing or empty contents fail, while null filter and
        // directive lists pass.
        return this.validContents()
                && this.validFilters()
                && this.validCompatDirectives();
    }

    /**
     * ¿Está filtrado el mensaje con un tipo de filtro?
     *
     * @param filterType el tipo de filtro
     * @return true, if is filtered by
     */
    public boolean isFilteredBy(final AbstractGCMFilter.Filter filterType) {
        return this.getFilter(filterType) != null;
    }

    /**
     * ¿Tiene la directiva?
     *
     * @param directiveType the directive type
     * @return true, if successful
     */
    public boolean hasDirective(final AbstractGCMCompat.Directive directiveType) {
        return this.getDirective(directiveType) != null;
    }

    /**
     * Obtiene el filtro del tipo requerido.
     *
     * @param filterType la clase que debe pedirse
     * @return la instancia o null
     */
    public AbstractGCMFilter getFilter(final AbstractGCMFilter.Filter filterType) {
        AbstractGCMFilter filter = null;
        if (this.filters != null) {
            for (AbstractGCMFilter filterAux : this.filters) {
                // Returns the first filter of that type, and any later ones of the same type are
                // never returned.
                if (filterAux.getType().equals(filterType)) {
                    filter = filterAux;
                    break;
                }
            }
        }

        return filter;
    }

    /**
     * Obtiene la directiva de compatibilidad del tipo requerido.
     *
     * @param directiveType la clase que debe pedirse
     * @return la instancia o null
     */
    public AbstractGCMCompat getDirective(final AbstractGCMCompat.Directive directiveType) {
        AbstractGCMCompat directive = null;
        if (this.compatibilityDirectives != null) {
            for (AbstractGCMCompat directAux :
                    this.compatibilityDirectives) {
                // Returns the first directive of that type.
                if (directAux.getType().equals(directiveType)) {
                    directive = directAux;
                    break;
                }
            }
        }

        return directive;
    }

    /**
     * Comprueba que los contenidos son validos y que hay como mucho uno por defecto.
     *
     * @return true if valid
     */
    private boolean validContents() {
        if (this.messages == null || this.messages.isEmpty()) {
            return false;
        }

        boolean valid = true;
        boolean defaultIsSet = false;
        // The loop does not stop early, so every content is checked. Any invalid content, or a
        // second default, makes the message invalid. For example, contents marked default, not
        // default, default give false.
        for (GCMContent content : this.messages) {
            if (!content.isValid()) {
                valid = false;
            }
            if (content.isDefaultMsg() && defaultIsSet) {
                valid = false;
            }
            if (content.isDefaultMsg() && !defaultIsSet) {
                defaultIsSet = true;
            }
        }

        return valid;
    }

    /**
     * Comprueba que es valido.
     *
     * @return true if valid
     */
    private boolean validFilters() {
        // A message with no filter list passes. An empty list also passes, because the loop never
        // runs.
        if (this.filters == null) {
            return true;
        }
        boolean valid = true;
        for (AbstractGCMFilter filter : this.filters) {
            if (!filter.isValid()) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * Comprueba si es valido.
     *
     * @return true(normal)
     */
    private boolean validCompatDirectives() {
        // Null and empty directive lists both pass.
        if (this.compatibilityDirectives == null) {
            return true;
        }
        boolean valid = true;
        for (AbstractGCMCompat compatDirective : this.compatibilityDirectives) {
            if (!compatDirective.isValid()) {
                valid = false;
                break;
            }
        }
        return valid;
    }
}
