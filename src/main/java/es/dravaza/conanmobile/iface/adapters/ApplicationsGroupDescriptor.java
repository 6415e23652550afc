/*
 * Immutable holder for one category header of the application list: its title, message and icon
 * resource, fixed at construction.
 */
package es.dravaza.conanmobile.iface.adapters;

public class ApplicationsGroupDescriptor {
private final transient String catTitle;
    private final transient String catMessage;
    private final transient int catRes;
    
    public ApplicationsGroupDescriptor(String catTitle, String catMessage, int catRes){
        this.catMessage = catMessage;
        this.catTitle = catTitle;
        this.catRes = catRes;
    }
    public String getCatTitle() {
        return catTitle;
    }
    public String getCatMessage() {
        return catMessage;
    }
    /**
     * Drawable resource id the list adapter hands to setImageResource.
     */
    public int getCatRes() {
        return catRes;
    }
}
