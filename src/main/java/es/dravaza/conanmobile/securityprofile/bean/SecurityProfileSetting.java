/*
 * A report entry that also keeps the ConfigurationOption it was built from, so a consumer can
 * reach the option behind a displayed line.
 */
package es.dravaza.conanmobile.securityprofile.bean;

public class SecurityProfileSetting extends SecurityProfileEntry {


    private final transient ConfigurationOption option;

    public SecurityProfileSetting(String info, String detailedInfo, DangerLevel dangerLevel, ConfigurationOption option) {
        super(info, detailedInfo, dangerLevel);
        this.option = option;
    }

    public ConfigurationOption getOption() {
        return option;
    }


}
