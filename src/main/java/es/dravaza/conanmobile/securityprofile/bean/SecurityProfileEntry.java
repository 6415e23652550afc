/*
 * Holds one line of a security report: a short message, optional detailed text and a danger level,
 * all fixed at construction. Value equality over those three fields lets entries be compared and
 * used as hash keys.
 */
package es.dravaza.conanmobile.securityprofile.bean;

public class SecurityProfileEntry {
    private final transient String mInfo;
    private final transient String detailedInfo;
    private final transient DangerLevel dangerLevel;

    /**
     * Mixes the same three fields that equals compares and counts null as 0, so equal entries
     * always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dangerLevel == null) ? 0 : dangerLevel.hashCode());
        result = prime * result + ((detailedInfo == null) ? 0 : detailedInfo.hashCode());
        result = prime * result + ((mInfo == null) ? 0 : mInfo.hashCode());
        return result;
    }


    public SecurityProfileEntry(String info, String detailedInfo,
                                DangerLevel dangerLevel) {
        mInfo = info;
        this.detailedInfo = detailedInfo;
        this.dangerLevel = dangerLevel;
    }

    public String getMsg() {
        return mInfo;
    }

    public String getDetailedInfo() {
        return detailedInfo;
    }

    public DangerLevel getDangerLevel() {
        return dangerLevel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // instanceof rather than a class check, so a subclass instance equals a plain entry that
        // has the same message, details and level.
        if (!(obj instanceof SecurityProfileEntry)) return false;
        SecurityProfileEntry other = (SecurityProfileEntry) obj;
        // Enum constants are singletons, so comparing by identity is enough.
        if (dangerLevel != other.dangerLevel) return false;
        if (detailedInfo == null) {
            if (other.detailedInfo != null) return false;
        } else if (!detailedInfo.equals(other.detailedInfo)) return false;
        if (mInfo == null) {
            if (other.mInfo != null) return false;
        } else if (!mInfo.equals(other.mInfo)) return false;
        return true;
    }


    public enum DangerLevel {
        DANGEROUS, INFORMATIVE, NEEDS_ATTENTION;
    }
}
