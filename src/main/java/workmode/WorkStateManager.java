package workmode;

/**
 * Holds the current work mode; a mode switched off leaves the normal mode.
 */
public class WorkStateManager {
    public static final WorkStateManager instance = new WorkStateManager();

    public volatile WorkState state = WorkState.WORK_FINE_NORMAL;

    public static WorkStateManager getInstance() {
        return instance;
    }

    public WorkState getState() {
        return state;
    }

    public void setWorkMode(WorkState mode, boolean on) {
        if (on) {
            state = mode;
        } else if (state == mode) {
            state = WorkState.WORK_FINE_NORMAL;
        }
    }
}
