/*
 * The configuration side of a document store: its accounts, rules, the tag set with rename and
 * delete, and debug plugins. setRule may throw either a filter or a query syntax exception.
 */
package st.ata.mc.appl;

import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

public interface DocumentStoreConfiguration
{
    public Accounts getAccounts();

    public void setRule(String ruleRaw, String ruleCooked)
        throws FilterSyntaxErrorException, QuerySyntaxErrorException;

    public String[] getAllTags();

    public String[] getTagList();

    public void renameTags(String[] oldNames, String[] newNames);

    public void deleteTags(String[] names);

    public AList[] getDebugPlugins();
  }
