package es.dravaza.conanmobile.common.bean;

import android.graphics.drawable.Drawable;

/**
 * Bean genérico para representar un grupo de items en Conan
 * 
 * 
 * 
 */
public class Group {

    /** The group name. */
    private final transient String groupName;

    /** The group desc. */
    private final transient String groupDesc;

    /** The group icon. */
    private final transient Drawable groupIcon;

    /**
     * Instantiates a new group.
     * 
     * @param name the name of the group
     * @param desc the description of the group
     * @param icon the drawable of the group
     */
    public Group(final String name, final String desc, final Drawable icon) {
        // All three values are stored exactly as given, with no null check. The fields are final,
        // so a Group never changes after it is built, and any getter may return null.
        groupName = name;
        groupDesc = desc;
        groupIcon = icon;
    }

    /**
     * Returns the name of the group.
     * 
     * @return the name of the group
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns the description of the group.
     * 
     * @return the description of the group
     */
    public String getGroupDesc() {
        return groupDesc;
    }

    /**
     * A drawable of the logo of the group.
     * 
     * @return the group's logo.
     */
    public Drawable getGroupIcon() {
        // Returns the same Drawable instance passed to the constructor, so changes made to it
        // through one caller are seen by every holder.
        return groupIcon;
    }

}
