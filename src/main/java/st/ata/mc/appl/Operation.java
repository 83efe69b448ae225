/*
 * A handle on an asynchronous activity. It exposes a type code, name, status with details, percent
 * completed, context and client data, and accepts a cancel request that isCancelled then reflects.
 */
package st.ata.mc.appl;

import st.ata.util.AList;

/**
 * An asynchronous activity on a background worker thread.
 */
public interface Operation
{
    /**
     * Type codes run consecutively from 1 (OT_BGTASK) to 28 (OT_CALENDAR_SUBSCRIBE), each defined
     * as the previous code plus one. Inserting a code therefore shifts every later value.
     * OT_TYPE_NAMES holds a placeholder at index 0 and the display name of each code at that
     * code's index, so a new code needs its name at the same position. For example, OT_QUERY is 6
     * and OT_TYPE_NAMES[6] is QUERY.
     */
    public static final int OT_BGTASK = 1;
    public static final int OT_DOWNLOAD = OT_BGTASK + 1;
    public static final int OT_UPLOAD = OT_DOWNLOAD + 1;
    public static final int OT_IMPORT = OT_UPLOAD + 1;
    public static final int OT_EXPORT = OT_IMPORT + 1;
    public static final int OT_QUERY = OT_EXPORT + 1;
    public static final int OT_ADDRESSBOOK = OT_QUERY + 1;
    public static final int OT_CHECK = OT_ADDRESSBOOK + 1;
    public static final int OT_REBUILD = OT_CHECK + 1;
    public static final int OT_QUERY_COUNT = OT_REBUILD + 1;
    public static final int OT_PURGE = OT_QUERY_COUNT + 1;
    public static final int OT_MANAGE_SUBSCRIPTIONS = OT_PURGE + 1;
    public static final int OT_MAINTENANCE = OT_MANAGE_SUBSCRIPTIONS + 1;
    public static final int OT_PAGEFILECOMMIT = OT_MAINTENANCE + 1;
    public static final int OT_INDEX_CREATE = OT_PAGEFILECOMMIT + 1;
    public static final int OT_INDEX_MERGE = OT_INDEX_CREATE + 1;
    public static final int OT_INDEX_DELETE = OT_INDEX_MERGE + 1;
    public static final int OT_TAG_CONSOLIDATE = OT_INDEX_DELETE + 1;
    public static final int OT_TEI_MERGE = OT_TAG_CONSOLIDATE + 1;
    public static final int OT_DOCFILE_MERGE = OT_TEI_MERGE + 1;
    public static final int OT_BACKGROUND_PURGE = OT_DOCFILE_MERGE + 1;
    public static final int OT_REPOSITORY_VALIDATION = OT_BACKGROUND_PURGE + 1;
    public static final int OT_SUBSCRIPTION_MANAGEMENT = OT_REPOSITORY_VALIDATION + 1;
    public static final int OT_DEBUG_PLUGIN = OT_SUBSCRIPTION_MANAGEMENT + 1;
    public static final int OT_SALEARN = OT_DEBUG_PLUGIN + 1;
    public static final int OT_APPLY_RULES = OT_SALEARN + 1;
    public static final int OT_CALENDAR_PUBLISH = OT_APPLY_RULES + 1;
    /**
     * The last code, 28, is also the highest valid index into OT_TYPE_NAMES, which has 29 entries.
     */
    public static final int OT_CALENDAR_SUBSCRIBE = OT_CALENDAR_PUBLISH + 1;
    
    // Display names, indexed by operation type
    public static final String[] OT_TYPE_NAMES = {
	"placeholder-unimplemented",
	"BGTASK",                                     
	"DOWNLOAD",                                                                  
        "UPLOAD",                                                 
        "IMPORT",                                               
        "EXPORT",                                             
        "QUERY",                                            
        "ADDRESSBOOK",                                         
        "CHECK",                                               
        "REBUILD",                                          
        "QUERY_COUNT",                                        
        "PURGE",                                           
        "MANAGE_SUBSCRIPTIONS", 
        "MAINTENANCE",		               
        "PAGEFILECOMMIT",                     
        "INDEX_CREATE",                
        "INDEX_MERGE",              
        "INDEX_DELETE",                     
        "TAG_CONSOLIDATE",                    
	"TEI_MERGE",                       
	"DOCFILE_MERGE",                
        "BACKGROUND_PURGE",          
        "REPOSITORY_VALIDATION",              
        "SUBSCRIPTION_MANAGEMENT",                  
        "DEBUG_PLUGIN",                
        "SALEARN",                  
        "APPLY_RULES",                 
        "CALENDAR_PUBLISH",                          
	"CALENDAR_SUBSCRIBE"
    };

    /**
     * Status codes 1 to 3 are numbered separately from the type codes above and overlap them in
     * value.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_DONE    = 3;

    public int getType();

    public String getName();

    public int getStatus();

    public AList getStatusDetails();

    public int getPercentCompleted();

    public String getContext();

    public Object getClientData();

    public void cancel();

    public boolean isCancelled();
}
