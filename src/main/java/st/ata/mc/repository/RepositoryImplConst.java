/*
 * Package-private constants for the repository implementation: three record lengths, major and
 * minor version numbers, the names of four files, and root ids named for the document, tag and
 * summary managers.
 */
package st.ata.mc.repository;

interface RepositoryImplConst {
  public static final int CREC_LENGTH = 44;
  public static final int CREC_LENGTH_01 = 28;
  public static final int CREC_LENGTH_00 = 12;
  public static final long REPOSITORY_MAJOR_VERSION = 0; 
  public static final long REPOSITORY_MINOR_VERSION = 1; 
  public static final String FNAME_CREC = "mail.cr";
  public static final String FNAME_CREC_PREV = "mail.bcr";
  public static final String FNAME_CTMP = "mail.ct";
  public static final String FNAME_LOCK = "mail.lck";
  public static final String DOCUMENTMGR_ROOTID = "documentmgr.DocumentPageFile";
  public static final String TAGMGR_ROOTID = "tagmgr.Tagdex";
  public static final String SUMMARYMGR_ROOTID = "summarymgr.SummaryManager.v2";
}
