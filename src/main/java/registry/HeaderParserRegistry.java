package registry;

import com.bumptech.glide.load.ImageHeaderParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for storing and retrieving the set of registered
 * {@link com.bumptech.glide.load.ImageHeaderParser}.
 */
public final class HeaderParserRegistry {
  public final List<ImageHeaderParser> parsers = new ArrayList<>();

  public synchronized void add(ImageHeaderParser parser) {
    parsers.add(parser);
  }

  public synchronized List<ImageHeaderParser> getParsers() {
    // Returns the backing list itself, so later add calls change what callers hold.
    return parsers;
  }
}
