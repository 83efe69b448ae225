/*
 * Turns tokenizer tokens into posted term fingerprints on a SingleDocIndexFileWriter, one document
 * at a time, while inserting every word into a TermExpander for wildcard lookup. Type 1 tokens
 * open a document, header, body or field; type 2 tokens close them; type 3 tokens are words posted
 * according to the open context.
 */
package st.ata.mc.indexmgr.sd;

import java.io.IOException;

import st.ata.mc.indexmgr.TermExpander;
import st.ata.mc.term.Field;
import st.ata.mc.term.TermUtil;
import st.ata.mc.term.Token;
import st.ata.mc.term.TokenListener;
import st.ata.mc.term.TokenizerConstants;
import st.ata.util.Text;
import st.ata.util.X;

public class CompactIndexerTokenListener implements TokenListener,
		TokenizerConstants {
	private final TermExpander mWildcardTree;
	private SingleDocIndexFileWriter mWriter;
	private boolean mDocInprogress = false;
	private boolean mHeaderInprogress = false;
	/**
	 * Reset only when a document starts, so after the body opens, words outside headers are posted
	 * to the everywhere field only.
	 */
	private boolean mBodySeen = false;
	private Text mField = null;
	private int mFieldFingerprint = 0;
	private boolean mFieldKnown = false;

	private long mDocid;

	public CompactIndexerTokenListener(SingleDocIndexFileWriter writer,
			TermExpander wildcardTree) {
		mWildcardTree = wildcardTree;
		mWriter = writer;
	}

	@Override
	public void accept(Token tok) throws IOException {
		switch (tok.type) {
		case 1:
			if (tok.name.equals(DOCUMENT)) {
				// document ID.
				mDocid = Long.parseLong(tok.field2);
				mWriter.startNewDoc();
				mDocInprogress = true;
				mBodySeen = false;
				break;
			} else {
				assert mDocInprogress;
			}

			if (tok.name.equals(HEADER)) { // expected headers.
				mHeaderInprogress = true;
			}

			if (tok.name.equals(BODY)) { // expected body
				mBodySeen = true;
				break;
			}

			// At this point, token has <fieldname>.

			mField = new Text(tok.name.toString().toLowerCase());
			mFieldFingerprint = Field.fp(mField);
			// Whether the field is known decides, for header words, if the everywhere term is
			// posted too.
			mFieldKnown = Field.isKnown(mFieldFingerprint);
			break;

		case 2:
			if (tok.name.equals(DOCUMENT)) {
				mWriter.endDoc(mDocid);
				mDocInprogress = false;
			} else {
				assert mDocInprogress;
				if (tok.name.equals(HEADER)) {
					assert mHeaderInprogress;
					mHeaderInprogress = false;
				}
			}
			// Any closing token clears the field, so later words need a new field token first.
			mField = null;
			mFieldFingerprint = 0;
			mFieldKnown = false;
			break;

		case 3:
			assert mDocInprogress;
			// For wildcard expansion, all words are indexed to the everywhere field
			int everywhereFP = TermUtil
					.fp(Field.FP_EVERYWHERE, tok.name);
			mWildcardTree.insert(tok.name, everywhereFP);

			// For querying, index a term in the appropriate fields.
			if (mHeaderInprogress) {
				assert mField != null;
				// Header words always get a field term, and words of known fields fall through to
				// also get the everywhere term.
				mWriter.post(TermUtil.fp(mFieldFingerprint, tok.name));
				// words of unknown header fields are not indexed everywhere
				if (!mFieldKnown) {
					break;
				}
			} else if (mHeaderInprogress || mBodySeen) {
			  // pass
			} else {
              // Words before the body and outside headers get only their field term.
              assert mField != null;
              assert mFieldKnown;
              mWriter.post(TermUtil.fp(mFieldFingerprint, tok.name));
              break;
			}

			mWriter.post(everywhereFP);

			break;

		default:
			X.fail("Unexpected value from tokenizer.");
		}
	}

	@Override
	public int accept(Token tokens[], int limit) throws IOException {
		// Processes exactly the first limit tokens and reports all of them consumed.
		for (int i = 0; i < limit; i++) {
			accept(tokens[i]);
		}

		return limit;
	}

}
