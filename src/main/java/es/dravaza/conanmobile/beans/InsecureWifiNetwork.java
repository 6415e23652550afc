/*
 * A SecureSetting fixed at Severity.DANGER, passing false as the last constructor argument, with
 * its own informative and correction messages that start empty and are replaced through the
 * overridden setters.
 */
package es.dravaza.conanmobile.beans;

public class InsecureWifiNetwork extends SecureSetting {
    private String informativeMessage;
    private String correctionMessage;

    public InsecureWifiNetwork(String name, String id, String severity, String value, String recommended) {
        super(name, id, severity, value, recommended, Severity.DANGER, false);
        // Empty strings rather than null, so the getters return "" until a message is set.
        this.informativeMessage = "";
        this.correctionMessage = "";

    }

    @Override
    public String getCorrectionMessage() {
        return correctionMessage;
    }

    @Override
    public void setCorrectionMessage(String correctionMessage) {
        this.correctionMessage = correctionMessage;
    }

    @Override
    public String getInformativeMessage() {
        return informativeMessage;
    }

    @Override
    public void setInformativeMessage(String informativeMessage) {
        this.informativeMessage = informativeMessage;
    }

}
