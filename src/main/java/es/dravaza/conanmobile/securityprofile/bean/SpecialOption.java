/*
 * A configuration option in the OPERATION category that carries a string id, which stays empty
 * until setId is called.
 */
package es.dravaza.conanmobile.securityprofile.bean;

public class SpecialOption extends ConfigurationOption {
    private transient String id;

    public SpecialOption() {
        id = "";
        setCategory(Category.OPERATION);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
