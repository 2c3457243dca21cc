/*
 * Pairs a crop rectangle with an integer index that the constructor leaves at zero.
 */
package preview;

import android.graphics.Rect;

public class CropInfo {
  public Rect bounds;

  public int index;

  public CropInfo(Rect bounds) {
    this.bounds = bounds;
  }
}
