/*
 * Extends SecureSetting with the range of API levels a setting applies to and a flag telling
 * whether its default value is already incorrect. All of these are given through the single
 * constructor.
 */
package es.dravaza.conanmobile.beans;

/**
 * 
 * This Bean helps to instance the settings on the API. Also include the APIs on which the setting is affected (by default, from
 * API 1 to the actual release).
 */

public class SettingToChange extends SecureSetting {

    /**
     * These initial values are always replaced, because the only constructor assigns both bounds
     * from its arguments.
     */
    private int minApiLevel = 1;
    private int maxApiLevel = -1;
    /**
     * Transient like the parent's severity, and read only through defaultIsIncorrect.
     */
    private transient boolean defaultIncorrect;

    public SettingToChange(String key, String value, String correctValue, String correctionMessage,
                           int minApiLevel, int maxApiLevel, boolean defaultIncorrect,
                           String constantValue, Severity severity, boolean checkIfParentIncorrect)  {
        super(key, value, correctValue, correctionMessage, constantValue, severity, checkIfParentIncorrect);
        this.minApiLevel = minApiLevel;
        this.maxApiLevel = maxApiLevel;
        this.defaultIncorrect = defaultIncorrect;
    }

    public int getMinApiLevel() {
        return minApiLevel;
    }

    public void setMinApiLevel(int minApiLevel) {
        this.minApiLevel = minApiLevel;
    }

    public int getMaxApiLevel() {
        return maxApiLevel;
    }

    public void setMaxApiLevel(int maxApiLevel) {
        this.maxApiLevel = maxApiLevel;
    }

    public void setDefaultIncorrect(boolean defaultIncorrect) {
        this.defaultIncorrect = defaultIncorrect;
    }

    public boolean defaultIsIncorrect(){
        return defaultIncorrect;
    }


}
