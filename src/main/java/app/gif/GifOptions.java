package app.gif;

import app.option.b_2;
import app.option.g_2;

/**
 * Holds only static constants; the public no-argument constructor makes an instance with no state.
 */
public final class GifOptions {
    public GifOptions(){}
    /**
     * Option holding the decode format used for GIFs.
     */
        public static final g_2<b_2> DECODE_FORMAT = g_2.f(
            "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", b_2.c
    );

    /**
     * Flag that disables GIF animation; when set, {@link StreamGifDecoder} does not handle the
     * source.
     */
    public static final g_2<Boolean> DISABLE_ANIMATION = g_2.f(
            "com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE
    );
}
