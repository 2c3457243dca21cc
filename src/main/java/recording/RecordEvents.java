package recording;

/**
 * Recording events posted on the EventBus.
 */
public final class RecordEvents {

    private RecordEvents() {
    }

    public enum Action {
        /** Phone recording of the preview started (RenderManager.startRecording). */
        START_RECORD_BY_PHONE,
        /** Recording ended; RecordService finishes its file. */
        END_RECORD
    }
}
