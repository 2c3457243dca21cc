package app.capture.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import prefs.PrefStore;

public class SoundPlayer {
    static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    private static final SparseIntArray loadedSamples = new SparseIntArray();
    static {
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId, 1, 1, 0, 0, 1);
            }
        });
    }

    /**
     * Loads the sample on the first call and replays the loaded sample afterwards; on the first call
     * the listener plays it once loading completes, whatever
     * the status. The camera_sound preference turns this off and defaults to on.
     */
    public static synchronized void playSound(Context context, int id){
        if (PrefStore.getBoolean(context, "camera_sound", true)) {
            int sampleId = loadedSamples.get(id, 0);
            if (sampleId != 0) {
                soundPool.play(sampleId, 1, 1, 0, 0, 1);
            } else {
                loadedSamples.put(id, soundPool.load(context, id, 1));
            }
        }
    }
}
