package st.ata.diskstorage.pagefile.buddyallocator;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * Additional (private) methods of PageFile for use by other
 * components within the package.
 */
interface PageFileInfra
    extends PageFile
{
    public long getDataLength();
    /**
     * setTail and getDataLength are for use within this package only.
     */
    public void setTail(long tail);

    /**
     * Check in a page, called from pagebuffer.
     */
    public void checkIn(PageBufferImpl pageBuffer, int dispose);

    public void freeBuffer(PageBufferImpl pageBuffer);

    /**
     * Read the PageBuffer for a pid
     */
    public PageBufferImpl readPage(long pid);
}
