package workmode;

/**
 * The phone's fine work mode: normal shooting, subject tracking or time-lapse.
 */
public enum WorkState {
    WORK_FINE_NORMAL, WORK_FINE_TRACK, WORK_FINE_TIME_LAPSE
}
