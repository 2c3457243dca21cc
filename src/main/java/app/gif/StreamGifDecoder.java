package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import app.option.h_2;
import app.option.i_2;
import o4.u_2;
import p4.b_2;

public class StreamGifDecoder implements i_2<InputStream, CameraBase> {
    public final List<ImageHeaderParser> parsers;
    public final i_2<ByteBuffer, CameraBase> gifDecoder;
    public final b_2 bitmapPool;

    public StreamGifDecoder(
            List<ImageHeaderParser> parsers, i_2<ByteBuffer, CameraBase> decoder,
            b_2 bitmapPool) {
        this.parsers = parsers;
        this.gifDecoder = decoder;
        this.bitmapPool = bitmapPool;
    }

    /**
     * Reads the whole stream into memory in 16 KB chunks. A read failure returns null instead of
     * throwing. The stream is not closed here.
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
    public u_2<CameraBase> b(InputStream source, int width, int height,
                                       h_2 options) throws IOException {
        byte[] data = readStream(source);
        // A failed read gives no result rather than an exception.
        if (data == null) {
            return null;
        }
        // wrap shares the array rather than copying it.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.b(byteBuffer, width, height, options);
    }

    @Override
    public boolean a(InputStream source, h_2 options) throws IOException {
        // The animation flag is tested first, so when it is set the stream is never read for
        // header detection.
        return !options.c(GifOptions.DISABLE_ANIMATION)&& ImageHeaderParserUtils.getType(parsers, source, bitmapPool) == ImageHeaderParser.ImageType.GIF;
    }
}
