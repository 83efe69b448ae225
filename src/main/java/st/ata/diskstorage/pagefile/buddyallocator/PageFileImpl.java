package st.ata.diskstorage.pagefile.buddyallocator;

/**
 * The page file of the buddy allocator.
 */
final class PageFileImpl {

    private PageFileImpl() {}

    /** The length in KB of the page {@code pid}: its low four bits n give 2^(n-1). */
    static int length(long pid) {
        return 1 << (PageBufferImpl.lengthBits(pid) - 1);
    }
}
