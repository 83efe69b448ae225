/*
 * Abstract factory for page files addressed by a directory and a name: create with a VID, open
 * with or without a Lock, delete, test existence, rename and VID-check. BUDDY_ALLOCATOR is the
 * buddy-allocator instance, whose methods forward to PageFileImpl.
 */
package st.ata.diskstorage.pagefile;

import java.io.File;

import st.ata.diskstorage.pagefile.buddyallocator.BuddyPageFileFactory;
import st.ata.util.Lock;

/**
 * Exposes the public API for the pagefile component.
 */
public abstract class PageFileFactory
{
    // Buddy allocator pagefile factory.
    public static final PageFileFactory BUDDY_ALLOCATOR = new BuddyPageFileFactory();

    /**
     * @return a PageFile instance.
     */
    public abstract PageFile create(File dir, String name, int VID);

    public abstract PageFile open(File dir, String name);
    public abstract PageFile open(File dir, String name, Lock lock);
    public abstract boolean delete(File dir, String name);
    public abstract boolean exists(File dir, String name);
    public abstract boolean rename(File olddir, String oldname, File newdir, String newname);
    public abstract boolean check(File dir, String name, int VID);
}
