package filter;

/** Filter values stored in the camera preferences: 100 is the face filter of the left panel. */
public class FilterConfig {
    public static final int NO_FILTER = 100;
}
