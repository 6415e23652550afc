/*
 * Describes one checkable device setting: its name, the API range it applies to, the expected
 * value and how to compare against it, its danger level, visibility, server key and category.
 * Setters fill it in, and subclasses fix the category in their constructors. deviceInApi tests
 * whether an API level falls in the range. The CorrectValue held in checkStatus judges a value
 * read from the device.
 */
package es.dravaza.conanmobile.securityprofile.bean;

public class ConfigurationOption {
    private String name;
    /**
     * -1 means no lower bound; maxApiLevel uses -1 the same way for no upper bound.
     */
    private int minApiLevel = -1;
    private int maxApiLevel = -1;
    private transient CorrectValue checkStatus;
    private SecurityProfileEntry.DangerLevel dangerLevel;
    private boolean hidden;
    private String serverKey;
    private Category category;

    public String getName() {
        return name;
    }

    public int getMinApiLevel() {
        return minApiLevel;
    }

    public int getMaxApiLevel() {
        return maxApiLevel;
    }

    private boolean minIsIn(int apiLevel) {
        if (minApiLevel == -1) {
            return true;
        }
        return minApiLevel <= apiLevel;
    }

    private boolean maxIsIn(int apiLevel) {
        if (maxApiLevel == -1) {
            return true;
        }
        return maxApiLevel >= apiLevel;
    }

    /**
     * Both bounds are inclusive and -1 turns a bound off: with min 16 and max -1, level 14 fails
     * while 16 and 30 pass.
     */
    public boolean deviceInApi(int apiLevel) {
        return maxIsIn(apiLevel) && minIsIn(apiLevel);
    }

    public CorrectValue getCheck() {
        return checkStatus;
    }

    public SecurityProfileEntry.DangerLevel getDangerLevel() {
        return dangerLevel;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMinApiLevel(int minApiLevel) {
        this.minApiLevel = minApiLevel;
    }

    public void setMaxApiLevel(int maxApiLevel) {
        this.maxApiLevel = maxApiLevel;
    }

    public void setCheckStatus(CorrectValue checkStatus) {
        this.checkStatus = checkStatus;
    }

    public void setDangerLevel(SecurityProfileEntry.DangerLevel dangerLevel) {
        this.dangerLevel = dangerLevel;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Protected, so only subclasses and classes in this package can change the category;
     * ObserverOption and SpecialOption set it in their constructors.
     */
    protected void setCategory(Category category) {
        this.category = category;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public enum Category {OBSERVER, DEVICE_ADMIN, OPERATION, OTHER}

    public enum Operation {
        MAX_ALLOWED, MIN_ALLOWED, EQUALS
    }


    /**
     * Pairs a reference value with the comparison that a value read from the device must pass.
     */
    public static class CorrectValue<T extends Comparable<T>> {
        private final transient T data;
        private final transient Operation operation;

        public CorrectValue(T data, Operation operation) {
            this.data = data;
            this.operation = operation;
        }

        public T getData() {
            return data;
        }

        public Operation getOperation() {
            return operation;
        }


        /**
         * MAX_ALLOWED passes when the value is at or below data, MIN_ALLOWED when it is at or
         * above, and EQUALS when equals holds. With data 5 and MAX_ALLOWED, 3 and 5 pass and 6
         * fails. A null toCompare throws a NullPointerException.
         */
        public boolean isOk(T toCompare) {
            switch (operation) {
                case MAX_ALLOWED:
                    return toCompare.compareTo(data) <= 0;
                case MIN_ALLOWED:
                    return toCompare.compareTo(data) >= 0;
                case EQUALS:
                    return toCompare.equals(data);
            }
            return false;
        }


    }


}
