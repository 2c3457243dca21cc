package app.capture.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import prefs.PrefStore;

public class SoundPlayer {
    static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    static {
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId, 1, 1, 0, 0, 1);
            }
        });
    }

    /**
     * Loads the sample again on each call; the listener plays it once loading completes, whatever
     * the status. The camera_sound preference turns this off and defaults to on.
     */
    public static synchronized void playSound(Context context, int id){
        if (PrefStore.getBoolean(context, "camera_sound", true)) {
            soundPool.load(context, id, 1);
        }
    }
}
