/*
 * Long-exposure mode held by ExposureState; None means no long exposure is selected.
 */
package app.exposure;

public enum  ExposureMode {
  Overlay,
  Lighten,
  None,
}
