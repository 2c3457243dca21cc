package beauty;

/**
 * A preview effect that follows the chosen beautify mode.
 */
public interface EffectCallback {

    void applyMode(BeautifyMode mode);
}
