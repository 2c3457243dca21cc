package app.render3;

/**
 * Configure the context for ES2.0
 */
public class Gles2ContextFactory extends EglContextFactory {
    /**
     * Version 2 here must stay in step with DepthConfigChooser's ES 2 configs.
     */
    public Gles2ContextFactory() {
        super(2);
    }
}
