package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.File;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.util.Lock;

public class BuddyPageFileFactory
    extends PageFileFactory
{
    public PageFile create(File dir, String name, int VID)
    {
        // The same directory is passed to PageFileImpl for both of its directory arguments.
        return PageFileImpl.create(dir, dir, name, VID);
    }

    public PageFile open(File dir, String name)
    {
        return PageFileImpl.open(dir, dir, name);
    }
    
    public PageFile open(File dir, String name, Lock lock)
    {
        return PageFileImpl.open(dir, dir, name, lock);
    }
    
    /**
     * Delete a pagefile
     *
     * @param name pagefile name
     */
    public boolean delete(File dir, String name) 
    {
        return PageFileImpl.delete(dir, dir, name);
    }

    /**
     * Check if a pagefile exists
     *
     * @param name pagefile name
     */
    public boolean exists(File dir, String name)
    {
        return PageFileImpl.exists(dir, dir, name);
    }

    /**
     * Rename a pagefile
     *
     * @param oldname The current name of the pagefile
     * @param newname The new name for the pagefile
     */
    public boolean rename(File olddir, String oldname, File newdir, String newname)
    {
        // The file is renamed from olddir into newdir.
        return PageFileImpl.rename(olddir, oldname, newdir, newname);
    }

    /**
     * VID check a pagefile ID.
     *
     * @param name pagefile name
     */
    public boolean check(File dir, String name, int VID) 
    {
        return PageFileImpl.check(dir, dir, name, VID);
    }
}
