package tracking;

/** Where the subject tracker stands: locked on its target, or searching for it. */
public class TrackResult {
    public final boolean locked;
    public final boolean searching;

    public TrackResult(boolean locked, boolean searching) {
        this.locked = locked;
        this.searching = searching;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSearching() {
        return searching;
    }
}
