package workmode;

/**
 * The work mode of the second camera UI's gimbal work: normal, fine tracking, fine time-lapse.
 */
public enum WorkState {
    WORK_FINE_NORMAL,
    WORK_FINE_TRACK,
    WORK_FINE_TIME_LAPSE
}
