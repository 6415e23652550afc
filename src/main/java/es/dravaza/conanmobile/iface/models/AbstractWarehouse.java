/*
 * Base model for result stores: a subclass fills data and flags, and getErrorCode turns them into
 * one status code read by the screens. Extending Observable lets stores notify observers, and the
 * flags start false, so a fresh store reports NOT_SET.
 */
package es.dravaza.conanmobile.iface.models;

import java.util.Observable;

/**
 * Clase base de la que heredan todos los almacenes de información.
 */
public abstract class AbstractWarehouse extends Observable {
    public static final int NOT_SET = -2;
    public static final int CONNERROR = -1;
    public static final int GOOD = 0;
    public static final int MINOR_ERROR = 2;
    public static final int BAD = 1;
    public static final int ALMOST_GOOD = 3;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTED = 1;
    public static final int HISTORIC_DATA = 2;
    public static final int REAL_TIME = 1;
    private boolean setted;
    private boolean somethingWrong;
    private boolean connectionError;

    public boolean isSet() {
        return this.setted;
    }

    public boolean isConnectionError() {
        return this.connectionError;
    }

    /**
     * Marks the store as set, so a true connError makes getErrorCode return CONNERROR whatever the
     * data says.
     */
    public void disableWarehouse(boolean connError) {
        connectionError = connError;
        setted = true;
    }

    /**
     * Checks in fixed order: unset, connection error, then problems split into minor or bad, then
     * neutral versus good. With the base defaults, a set store with somethingWrong true and no
     * connection error returns BAD (1), since isMinorErrorOnly is false.
     */
    public final int getErrorCode() {
        if (!isSet()) {
            return NOT_SET;
        } else {
            if (isConnectionError()) {
                return CONNERROR;
            } else {
                if (isSomethingWrong()) {
                    if (isMinorErrorOnly()) {
                        return MINOR_ERROR;
                    } else {
                        return BAD;
                    }
                } else {
                    if (isNeutral()) {
                        return ALMOST_GOOD;
                    } else {
                        return GOOD;
                    }
                }
            }
        }
    }
    public abstract void cleanWarehouse();

    /**
     * Subclasses override these two to reach MINOR_ERROR and ALMOST_GOOD; with these defaults
     * neither code is returned.
     */
    protected boolean isMinorErrorOnly() {
        return false;
    }

    protected boolean isNeutral() {
        return false;
    }

    protected boolean isSetted() {
        return setted;
    }

    protected void setSetted(boolean setted) {
        this.setted = setted;
    }

    protected boolean isSomethingWrong() {
        return somethingWrong;
    }

    public void setSomethingWrong(boolean somethingWrong) {
        this.somethingWrong = somethingWrong;
    }

    protected void setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }
}
