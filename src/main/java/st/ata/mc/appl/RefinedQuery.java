/*
 * Holds raw query text and an include-deleted setting, and runs them. run takes a maximum count
 * and a starting docid, and runExpanded also takes start and end dates as longs. Both return an
 * Operation, and parseSimple may throw a query syntax exception.
 */
package st.ata.mc.appl;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

public interface RefinedQuery
{
  public String getRefinedQueryString();

  public String getRawQuery();

  public void setRawQuery( String raw );

  public boolean includeDeleted();

  public void setIncludeDeleted( boolean includedeleted );

  public void check();

  public Operation run(int max,
                       String startfrom_docid,
                       Object opaque);

  public Operation runExpanded(long startdate,
		  				  long enddate,
		  				  int max,
                       String startfrom_docid,
                       Object opaque);

  public String[] getDocids();

  public AList parseSimple()
    throws QuerySyntaxErrorException;
}
