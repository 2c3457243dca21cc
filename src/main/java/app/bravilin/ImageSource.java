package app.bravilin;

import android.net.Uri;

/**
 * A URI with a label.
 */
public class ImageSource {
  public String label;
  public Uri uri;

  /**
   * Parameters come in the order uri, label, the reverse of the field order.
   */
  public ImageSource(Uri uri, String label) {
    this.uri = uri;
    this.label = label;
  }
}
