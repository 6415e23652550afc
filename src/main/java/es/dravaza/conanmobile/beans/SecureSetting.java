/*
 * Describes one checked setting: its key, the value currently read, the value it should have, a
 * message explaining the correction, an optional fixed value and further settings keyed under it.
 * matchingValues compares the current value against the expected one. Severity and the
 * show-if-parent-incorrect flag are fixed at construction, since they have no setters.
 * SettingToChange extends it with API-level bounds.
 */
package es.dravaza.conanmobile.beans;

import java.util.Map;

public class SecureSetting  {

	public static enum Severity {
		DANGER,
		RISK,
		INFORMATIVE
	}

    private String key;
    private String value;
    private String correctValue;
    private String correctionMessage;
    private String constantValue; // When it has a fixed value
    private Map<String, SecureSetting> dependentSettings; // To X -> Map<Change1,SecureSetting1>
    private String informativeMessage;
    private String valueToShowDependent;
	/**
	 * Final and set only in the constructor; with no setter, a different severity needs a new
	 * instance.
	 */
	private final transient Severity severity;
    private final transient boolean checkIfParentIncorrect;

    public SecureSetting(String key, String value, String correctValue, String correctionMessage, String constantValue,
    		Severity level, boolean checkIfParentIncorrect) {
        this.key = key;
        this.value = value;
        this.correctValue = correctValue;
        this.correctionMessage = correctionMessage;
        this.constantValue = constantValue;
        this.severity = level;
        this.checkIfParentIncorrect = checkIfParentIncorrect;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean mustShowIfParentIncorrect(){ return this.checkIfParentIncorrect; }

    public String getValueToShowDependent() {
        return this.valueToShowDependent;
    }

    public void setValueToShowDependent(String valueToShowDependent){
        this.valueToShowDependent = valueToShowDependent;
    }

    public String getCorrectValue() {
        return correctValue;
    }

    public String getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(String constantValue) {
        this.constantValue = constantValue;
    }

    public void setCorrectValue(String correctValue) {
        this.correctValue = correctValue;
    }

    public String getCorrectionMessage() {
        return correctionMessage;
    }

    public void setCorrectionMessage(String correctionMessage) {
        this.correctionMessage = correctionMessage;
    }

    /**
     * Calls equals on correctValue, so correctValue must be non-null; a null current value simply
     * gives false. The comparison is exact and case-sensitive, so "1" against "true" does not
     * match.
     */
    public boolean matchingValues() {
        if (this.correctValue.equals(getValue()))
            return true;

        return false;
    }

    public String getInformativeMessage() {
        return informativeMessage;
    }

    public void setInformativeMessage(String informativeMessage) {
        this.informativeMessage = informativeMessage;
    }

    public Map<String, SecureSetting> getDependentSettings() {
        return dependentSettings;
    }

    public void setDependentSettings(Map<String, SecureSetting> dependentSettings) {
        this.dependentSettings = dependentSettings;
    }
    
	public Severity getSeverity() {
		return severity;
	}

}
