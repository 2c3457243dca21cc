package filter;

/** The stored filter value that is no entry of the scene-filter list (the face filter sets it). */
public class FilterConfig {
    public static final int NO_FILTER = 100;
}
