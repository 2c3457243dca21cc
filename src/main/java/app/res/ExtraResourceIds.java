package app.res;

/**
 * Further resource identifiers as raw values.
 */
public final class ExtraResourceIds {
    /**
     * Also compile-time constants; recompile callers after changing either value.
     */
    public static final int idExtraA = 2131755179;
    public static final int idExtraB = 2131755182;
}
