package app.gif;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;

/**
 * Holds only static constants; the public no-argument constructor makes an instance with no state.
 */
public final class GifOptions {
    public GifOptions(){}
    /**
     * Option holding the decode format used for GIFs.
     */
        public static final Option<DecodeFormat> DECODE_FORMAT = Option.memory(
            "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat", DecodeFormat.DEFAULT
    );

    /**
     * Flag that disables GIF animation; when set, {@link StreamGifDecoder} does not handle the
     * source.
     */
    public static final Option<Boolean> DISABLE_ANIMATION = Option.memory(
            "com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation", Boolean.FALSE
    );
}
