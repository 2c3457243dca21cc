/*
 * Chooses an ES 2 config, with a 16-bit depth buffer when depth is true.
 */
package app.render3;

public class DepthConfigChooser extends ConfigSpecChooser {
    public DepthConfigChooser(boolean depth) {
        super(depth, 2);
    }
}
