package preview;

/**
 * Default size and an enable flag.
 */
public class PreviewConfig {

  /**
   * Mutable statics, so a change here is seen by every reader in the process.
   */
  public static int defaultWidth = 480;

  public static int defaultHeight = 360;

  public static boolean enabled = true;

}
