/*
 * Describes one Android permission with a name, label, API level, two security levels, a comment
 * and the applications that use it. The constructor parses the API-level and security-level
 * strings, defaulting them when null, while the label is set later by setter. usedByApps starts
 * empty and is filled through the list its getter returns. Equality and hashing cover every field,
 * including the current contents of usedByApps.
 */
package es.dravaza.conanmobile.beans;

import java.util.ArrayList;
import java.util.List;

public class Permission {

    private String name;
    private String label;
    private int apiLvl;
    private String securityLvlByDravaza;
    private int securityLvlByApi;
    private String comment;
    /**
     * Final and created here, so it is never null and each Permission owns its own list.
     */
    private final transient List<Application> usedByApps = new ArrayList<>();

    public Permission(String securityLvlByDravaza, String name, String securityLvlByApi, String comment, String apiLvl) {
        super();
        this.securityLvlByDravaza = securityLvlByDravaza;
        this.name = name;
        // A null level defaults to 1 and a null apiLvl to 0; non-numeric text makes
        // Integer.valueOf throw NumberFormatException and construction fails. Example:
        // securityLvlByApi "3" with apiLvl null gives 3 and 0.
        if (securityLvlByApi != null) {
            this.securityLvlByApi = Integer.valueOf(securityLvlByApi);
        } else {
            this.securityLvlByApi = 1;
        }
        this.comment = comment;
        if (apiLvl == null) {
            this.apiLvl = 0;
        } else {
            this.apiLvl = Integer.valueOf(apiLvl);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSecurityLvlByDravaza() {
        return securityLvlByDravaza;
    }

    public void setSecurityLvlByDravaza(String securityLvlByDravaza) {
        this.securityLvlByDravaza = securityLvlByDravaza;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSecurityLvlByApi() {
        return securityLvlByApi;
    }

    public void setSecurityLvlByApi(int securityLvlByApi) {
        this.securityLvlByApi = securityLvlByApi;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the apiLvl
     */
    public int getApiLvl() {
        return apiLvl;
    }

    /**
     * @param apiLvl the apiLvl to set
     */
    public void setApiLvl(int apiLvl) {
        this.apiLvl = apiLvl;
    }

    /**
     * @return the usedByApps
     */
    public List<Application> getUsedByApps() {
        // Returns the live list, so callers add apps to it directly; each addition changes what
        // equals and hashCode return.
        return usedByApps;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.apiLvl;
        result = prime * result + (comment == null ? 0 : comment.hashCode());
        result = prime * result + (label == null ? 0 : label.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + this.securityLvlByApi;
        result = prime * result + (securityLvlByDravaza == null ? 0 : securityLvlByDravaza.hashCode());
        // Because the app list is part of the hash, a Permission used as a hash key is found only
        // while its app list matches what it held when inserted.
        result = prime * result + (usedByApps == null ? 0 : usedByApps.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Permission other = (Permission) obj;
        if (this.apiLvl != other.apiLvl) {
            return false;
        }
        if (this.comment == null) {
            if (other.comment != null) {
                return false;
            }
        } else if (!this.comment.equals(other.comment)) {
            return false;
        }

        if (this.label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!this.label.equals(other.label)) {
            return false;
        }

        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }

        // Both levels compare as ints, so a defaulted value equals an explicitly given one of the
        // same number.
        if (this.securityLvlByApi != other.securityLvlByApi) {
            return false;
        }

        if (this.securityLvlByDravaza == null) {
            if (other.securityLvlByDravaza != null) {
                return false;
            }
        } else if (!this.securityLvlByDravaza.equals(other.securityLvlByDravaza)) {
            return false;
        }


        // Lists compare element by element using Application.equals, so order and duplicates
        // matter.
        if (this.usedByApps == null) {
            if (other.usedByApps != null) {
                return false;
            }
        } else if (!this.usedByApps.equals(other.usedByApps)) {
            return false;
        }
        return true;
    }
}
