package es.dravaza.conanmobile.beans;

/**
 * Pairs an access type code with a risk string. Neither value is checked, and both can be changed
 * after construction.
 */
public class Access {

    /**
     * Attributes
     **/
    private int accessType;
    private String risk;

    public Access(int accessType, String risk) {
	this.accessType = accessType;
	this.risk = risk;
    }

    /**
     * @return the accessType
     */
    public int getAccessType() {
	return accessType;
    }

    /**
     * @param accessType
     *            the accessType to set
     */
    public void setAccessType(int accessType) {
	this.accessType = accessType;
    }

    /**
     * @return the risk
     */
    public String getRisk() {
	return risk;
    }

    /**
     * @param risk
     *            the risk to set
     */
    public void setRisk(String risk) {
	this.risk = risk;
    }
}
