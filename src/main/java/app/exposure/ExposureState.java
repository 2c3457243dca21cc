/*
 * Process-wide holder, as a single-constant enum, of the selected exposure mode and a support
 * flag. The mode starts at None, and LongExposureController sets it through setMode and reads both
 * values.
 */
package app.exposure;

import android.os.Build;

public enum ExposureState {
  Instance;

  private ExposureMode mode = ExposureMode.None;
  private boolean supported = true;

  /**
   * Runs once, when the enum is first used, and reads Build.MODEL at that point.
   */
  ExposureState() {
    String devInfo = Build.MODEL;

    // the model list does not restrict anything: every device ends up supported
    if (devInfo.contains("VTR-AL00") ||
        devInfo.contains("VKY-AL00") ||
        devInfo.contains("VIE-AL10") ||
        devInfo.contains("EVA-AL00") ||
        devInfo.contains("SM-G955" ) ||
        devInfo.contains("SM-G950" ) ||
        devInfo.contains("MHA-L"   ) ||
        devInfo.contains("MHA-AL00"   ) ||
            true
    ) {
      supported = true;
    }
  }

  public ExposureMode getMode() {
    return mode;
  }

  public boolean isSupported() {
    return supported;
  }

  public void setMode(ExposureMode mode) {
    this.mode = mode;
  }
}
