package st.ata.util;

import java.io.File;

/**
 * Free disk space.
 */
public final class DiskUtil {

    private DiskUtil() {}

    /** Bytes available to this program on the volume holding {@code path}. */
    public static long availableDiskSpace(String path) {
        // File.getUsableSpace returns 0 when the path does not name an existing file or directory,
        // so 0 can also mean a bad path.
        return new File(path).getUsableSpace();
    }

    /** Bytes available to this program on the volume holding {@code path}. */
    public static long getDiskSpace(String path) {
        return availableDiskSpace(path);
    }
}
