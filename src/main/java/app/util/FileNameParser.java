package app.util;

/**
 * Reads the time stamp out of a capture file path: the digits of its file name before the extension, for example
 * "/dcim/VID_20240101_120000." gives "20240101120000".
 */
public class FileNameParser {
    public static String extractTimestamp(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.replaceAll("\\.[^.]*$", "").replaceAll("[^0-9]", "");
    }
}
