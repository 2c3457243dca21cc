/*
 * A rectangle plus a visibility flag that starts false while bounds starts null.
 */
package preview;

import android.graphics.Rect;

public class RegionState {
  public boolean visible = false;
  public Rect bounds;

  public RegionState() {
  }
}
