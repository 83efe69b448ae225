/*
 * Starts long-running work on a document store and returns an Operation for each task. The tasks
 * are downloading, uploading, importing and exporting documents, publishing and subscribing to
 * calendars, counting query results, applying rules, maintenance, purging and managing
 * subscriptions. newQuery instead returns a RefinedQuery, whose run methods return the Operation.
 * executeDebugPlugin returns an InputStream, and the void applyRule overloads return nothing.
 */
package st.ata.mc.appl;

import java.io.InputStream;

import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

public interface DocumentStoreOperations
{
    /**
     * Argument order varies between these methods, so check each call. uploadDocuments puts opaque
     * before immediatetags, downloadDocuments and importDocuments put it last, and exportDocuments
     * takes docids first.
     */
    public Operation downloadDocuments( String m,
                                        AList docids,
                                        String immediatetags,
                                        Object opaque);

    public Operation uploadDocuments( String m,
                                      AList docids,
                                      String addr,
                                      Object opaque,
                                      String immediatetags);

    /**
     * start and end are longs. The password is an Object rather than a String, and there is no
     * opaque argument.
     */
    public Operation publishCalendar( String     proto,
                                      String     addr,
                                      String     bcc,
                                      String     urlRoot,
                                      long       start,
                                      long       end,
                                      boolean    includeTodos,
                                      boolean    filterDeletedInstances,
                                      String     username,
                                      Object     password);

    public Operation subscribeCalendar( String m,
                                        String addr,
                                        String url,
                                        String docid,
                                        boolean setAsDefault,
                                        String tag,
                                        Object opaque);

    public Operation importDocuments( String m,
                                      AList docids,
                                      String immediatetags,
                                      Object opaque);

    public Operation exportDocuments( AList docids,
                                      String m,
                                      Object opaque,
                                      String tag);

    public RefinedQuery newQuery(String raw);

    /**
     * A syntax error may be thrown by this call itself, in which case no Operation is returned.
     */
    public Operation runQueryCounter(AList selectors,
                                     String tempname,
                                     Object opaque)
            throws QuerySyntaxErrorException;

    public Operation applyRule(String  tag,
                               String rulename,
                               String filename,
                               Object opaque)
            throws QuerySyntaxErrorException;

    /**
     * Unlike applyRule, this takes rule text and an explicit array of docids, and declares no
     * checked exception.
     */
    public Operation applyRuleOn(String   ruletext,
                                 String[] docids,
                                 String   tag,
                                 Object   opaque);

    /**
     * These overloads return void instead of an Operation. The second one takes a doctype where
     * the Operation form takes an opaque object.
     */
    public void applyRule(String  tag,
                          String rulename)
            throws QuerySyntaxErrorException;

    public void applyRuleOn(String   ruletext,
                            String[] docids,
                            String   tag,
                            String   doctype);

    public Operation maintenance(String reason,
                                 Object opaque);

    /**
     * Returns a stream directly rather than an Operation.
     */
    public InputStream executeDebugPlugin(String  name,
                                          String[] args);

    public Operation purge(String tag,
                           Object opaque);

    /**
     * The only method here that declares both query and filter syntax exceptions.
     */
    public Operation manageSubscriptions(AList  subs_alist,
                                         String tag,
                                         Object opaque)
            throws QuerySyntaxErrorException, FilterSyntaxErrorException;
}
