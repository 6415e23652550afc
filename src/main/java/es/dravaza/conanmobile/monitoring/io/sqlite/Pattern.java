/*
 * Pairs a pattern identifier with a reasons string. contentValues writes the identifier into the
 * _id column and the reasons into the "reasons" column. Unlike Ip, Reason and Salt, it declares no
 * table name constant.
 */
package es.dravaza.conanmobile.monitoring.io.sqlite;

import android.content.ContentValues;

public class Pattern {
    public static final String REASONS = "reasons";
    public static final String INDEX = "_id";

// VARIABLES
    private final transient String patternIdentifier;
    private final transient String reason;

    public Pattern(final String pattern, final String reason) {
        this.patternIdentifier = pattern;
        this.reason = reason;
    }

    public String getPatternIdentifier() {
        return patternIdentifier;
    }

    public String getReasons() {
        return reason;
    }

    public static ContentValues contentValues(final Pattern data) {
        final ContentValues result = new ContentValues(2);

        result.put(Pattern.INDEX, data.getPatternIdentifier());
        result.put(Pattern.REASONS, data.getReasons());

        return result;
    }
}
