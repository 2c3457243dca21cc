/*
 * Decodes a GIF from an input stream by reading the whole stream into memory and handing it,
 * wrapped in a ByteBuffer, to the given decoder. handles() accepts a source only when animation is
 * not disabled in the options and the header parsers report a GIF.
 */
package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class StreamGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {
    public final List<ImageHeaderParser> parsers;
    public final ResourceDecoder<ByteBuffer, GifDrawable> gifDecoder;
    public final ArrayPool bitmapPool;

    public StreamGifDecoder(
            List<ImageHeaderParser> parsers, ResourceDecoder<ByteBuffer, GifDrawable> decoder,
            ArrayPool bitmapPool) {
        this.parsers = parsers;
        this.gifDecoder = decoder;
        this.bitmapPool = bitmapPool;
    }

    /**
     * Reads in 16 KB chunks until end of stream; on an IOException it logs a warning if that level
     * is enabled and returns null instead of throwing.
     */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
        try {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            if (Log.isLoggable("StreamGifDecoder", Log.WARN)) {
                Log.w("StreamGifDecoder", "Error reading data from stream", e);
            }
            return null;
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public Resource<GifDrawable> decode(InputStream source, int width, int height,
                                       Options options) throws IOException {
        byte[] data = readStream(source);
        // A failed read yields null rather than a resource.
        if (data == null) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.decode(byteBuffer, width, height, options);
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        // The option check comes first, so when animation is disabled the stream header is never
        // read.
        return !options.get(GifOptions.DISABLE_ANIMATION)&& ImageHeaderParserUtils.getType(parsers, source, bitmapPool) == ImageHeaderParser.ImageType.GIF;
    }
}
