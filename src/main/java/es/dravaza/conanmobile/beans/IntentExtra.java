package es.dravaza.conanmobile.beans;

/**
 * Holds an extra's key together with an int flag. No range is enforced on isData, and both fields
 * stay mutable.
 */
public class IntentExtra {

    /**
     * Attributes
     **/
    private String key;
    private int isData;

    public IntentExtra(String key, int isData) {
	this.key = key;
	this.isData = isData;
    }

    /**
     * @return the key
     */
    public String getKey() {
	return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
	this.key = key;
    }

    /**
     * @return the isData
     */
    public int getIsData() {
	return isData;
    }

    /**
     * @param isData
     *            the isData to set
     */
    public void setIsData(int isData) {
	this.isData = isData;
    }
}
