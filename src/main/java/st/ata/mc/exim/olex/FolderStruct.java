package st.ata.mc.exim.olex;

/**
 * A collection of folder listings maintained by Outlook Express are called
 * "datastores", which are made available in dbx format.  The folder structure
 * is available in a file called "Folders.dbx".  The DBXReader class is used
 * to expose each index of that file in this FolderStruct class.
 */
public class FolderStruct {

    /**
     * Position of this entry in the index of the dbx; getFolders fills its array by the same
     * index.
     */
    public int num;
    
    public char type;
    
    public String name;
    
    /**
     * The name of the dbx file holding the contents of this folder, or
     * <code>null</code> if the folder has no such file.
     */
    public String fname;
    
    /**
     * Key used to link folders; parentid of other entries is matched against it.
     */
    public int id;
    
    /**
     * A value equal to id or to no known id marks a top-level folder.
     */
    public int parentid;

    public String toString() {
        return "FolderStruct :"
               + "[name=" + name + "]"
               + ", filename=[" + fname + "]"
               + ", id=[" + id + "]"
               + ", parentid[" + parentid + "]";
    }
}
