package beauty;

/**
 * Scene look applied with face beautify.
 */
public enum BeautifyMode {
    None, Warm, Night, Sunny
}
