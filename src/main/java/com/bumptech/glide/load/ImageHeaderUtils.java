/*
 * Asks a list of header parsers, in list order, for an image's orientation or type, and returns
 * the first answer that is not the "unknown" value. The two stream variants make sure the stream
 * supports mark and reset, wrapping it in a RecyclableBufferedInputStream backed by the array pool
 * when it does not. They then mark it once and reset after each parser, so every parser starts
 * reading from the same position. The ByteBuffer variant hands the same buffer to each parser in
 * turn.
 */
package com.bumptech.glide.load;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageHeaderUtils {
    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream maybeWrapped, ArrayPool byteArrayPool) throws IOException {
        // A null stream gives -1 at once, and no parser is consulted.
        if(maybeWrapped == null) {
            return -1;
        } else {
            InputStream is = maybeWrapped;
            if(!maybeWrapped.markSupported()) {
                is = new RecyclableBufferedInputStream(maybeWrapped, byteArrayPool);
            }

            // The read limit is 5242880 bytes, which is 5 MiB. Under the InputStream contract, the
            // mark may be forgotten once more than that has been read, and then reset can fail.
            is.mark(5242880);
            int size = parsers.size();

            for(int i = 0; i < size; ++i) {
                ImageHeaderParser parser = parsers.get(i);

                int orientation;
                try {
                    orientation = parser.getOrientation(is, byteArrayPool);
                } finally {
                    // The reset sits in finally, so the stream goes back to the mark even when a
                    // parser throws. The exception still propagates.
                    is.reset();
                }

                // -1 means "not found". For example, if parser 0 returns -1 and parser 1 returns
                // 6, the result is 6 and later parsers are skipped. An empty list returns -1.
                if(orientation != -1) {
                    return orientation;
                }
            }

            return -1;
        }
    }

    public static ImageType getType(List<ImageHeaderParser> parsers, InputStream maybeWrapped, ArrayPool byteArrayPool) throws IOException {
        if(maybeWrapped == null) {
            return ImageType.UNKNOWN;
        } else {
            InputStream is = maybeWrapped;
            if(!maybeWrapped.markSupported()) {
                is = new RecyclableBufferedInputStream(maybeWrapped, byteArrayPool);
            }

            is.mark(5242880);
            int size = parsers.size();

            for(int i = 0; i < size; ++i) {
                ImageHeaderParser parser = parsers.get(i);

                ImageType imageType;
                try {
                    imageType = parser.getType(is);
                } finally {
                    is.reset();
                }

                // The first parser that gives a known type decides the result, and an empty list
                // gives UNKNOWN.
                if(imageType != ImageType.UNKNOWN) {
                    return imageType;
                }
            }

            return ImageType.UNKNOWN;
        }
    }

    public static ImageType getType(List<ImageHeaderParser> parsers, ByteBuffer byteBuffer) throws IOException {
        // A null buffer gives UNKNOWN without consulting any parser.
        if(byteBuffer == null) {
            return ImageType.UNKNOWN;
        } else {
            int size = parsers.size();

            for(int i = 0; i < size; ++i) {
                // The buffer is passed as is, with no mark or rewind here between parsers.
                ImageType imageType = parsers.get(i).getType(byteBuffer);
                if(imageType != ImageType.UNKNOWN) {
                    return imageType;
                }
            }

            return ImageType.UNKNOWN;
        }
    }
}
