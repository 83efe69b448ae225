package st.ata.mc.filter;

import java.util.ArrayList;
import java.util.StringTokenizer;

import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;

/**
 * A rule set: one rule per line, "query => +tag -tag ...". The query is in the query language;
 * each document it matches gets the "+" tags added and the "-" tags removed. The rules run in
 * their order; blank lines are skipped.
 */
public class RuleFilter implements Filter
{
	private static final String ARROW = "=>";

	private final ParsedQuery[] mConditions;
	private final String[][] mAdds;
	private final String[][] mRemoves;

	private RuleFilter(ParsedQuery[] conditions, String[][] adds, String[][] removes)
	{
		mConditions = conditions;
		mAdds = adds;
		mRemoves = removes;
	}

	/**
	 * Parses a rule set; a line without "=>", or with no tag or a word that is not "+tag" or "-tag"
	 * after it, is a FilterSyntaxErrorException with its line number and token.
	 */
	public static RuleFilter parse(String text)
		throws FilterSyntaxErrorException, QuerySyntaxErrorException
	{
		ArrayList conditions = new ArrayList();
		ArrayList adds = new ArrayList();
		ArrayList removes = new ArrayList();
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			// The last "=>" splits the rule, so the query may itself contain "=>".
			int arrow = line.lastIndexOf(ARROW);
			if (arrow < 0) {
				// Line numbers count from 1 and include blank lines.
				throw new FilterSyntaxErrorException("Missing " + ARROW, i + 1, line);
			}
			ArrayList add = new ArrayList();
			ArrayList remove = new ArrayList();
			StringTokenizer st = new StringTokenizer(line.substring(arrow + ARROW.length()));
			if (!st.hasMoreTokens()) {
				throw new FilterSyntaxErrorException("Missing tags", i + 1, ARROW);
			}
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// A bare '+' or '-' is rejected; tags are stored without their sign.
				if (token.length() < 2 || (token.charAt(0) != '+' && token.charAt(0) != '-')) {
					throw new FilterSyntaxErrorException("Expected +tag or -tag", i + 1, token);
				}
				(token.charAt(0) == '+' ? add : remove).add(token.substring(1));
			}
			// The query is parsed after its tags, so in a rule with both kinds of error the tag
			// error is the one reported.
			conditions.add(new ParsedQuery(line.substring(0, arrow), new CaseFolderTokenListener(null)));
			adds.add(add.toArray(new String[add.size()]));
			removes.add(remove.toArray(new String[remove.size()]));
		}
		return new RuleFilter((ParsedQuery[]) conditions.toArray(new ParsedQuery[conditions.size()]),
			(String[][]) adds.toArray(new String[adds.size()][]),
			(String[][]) removes.toArray(new String[removes.size()][]));
	}

	/**
	 * Runs each rule whose query matches the document in its own index.
	 */
	public void apply(DocPlusPlus doc)
	{
		long docid = doc.getDocid();
		for (int i = 0; i < mConditions.length; i++) {
			PostingStream ps;
			try {
				// Each query is compiled against the document's own index, so it tests this
				// document only.
				ps = mConditions[i].compile(doc.getIndex());
			} catch (InterruptedException e) {
				throw new MailClientException(MailClientException.ED_CONTINUE, e);
			}
			// The rule matches when the stream holds the document itself.
			boolean matches = ps.nextWith(docid) == docid;
			ps.close();
			if (matches) {
				// Adds run before removes, so a tag given as both +tag and -tag in one rule ends
				// up removed.
				if (mAdds[i].length > 0) {
					doc.addTags(mAdds[i]);
				}
				if (mRemoves[i].length > 0) {
					doc.removeTags(mRemoves[i]);
				}
			}
		}
	}
}
