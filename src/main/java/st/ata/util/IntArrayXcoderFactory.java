package st.ata.util;

/**
 * Hands out the IntArrayXcoder of the on-disk formats. The choice is persisted: do not change it.
 */
public final class IntArrayXcoderFactory {

    /**
     * Created once when the class loads; every caller gets this same instance.
     */
    private static final IntArrayXcoder sXcoder = new GapXcoder(GapXcoder.ELIAS_DELTA);

    private IntArrayXcoderFactory() {}

    public static IntArrayXcoder getXcoder() {
        return sXcoder;
    }
}
