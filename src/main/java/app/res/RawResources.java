package app.res;

import com.dy.capture.google.R;

public final class RawResources {
    public static final int SOUND_CLICK = R.raw.sound_click;
}
