/*
 * Exposes three fixed integer constants for small, medium and large padding.
 */
package resources;

public final class DimenIds {

    public final  static int paddingSmall = 2131165718;

    public final  static int paddingMedium = 2131165719;

    public final  static int paddingLarge = 2131165720;

}
