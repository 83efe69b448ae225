/*
 * Interns terms: each getInstance builds a TermImpl, and cacheTerm looks for an equal one in a
 * synchronized weak cache, returning the cached instance while it is still reachable. On a miss,
 * the new term computes its fingerprint and is stored keyed by itself. It also points to itself
 * through a WeakReference, so the cache holds it only weakly. Equality is by field and pattern
 * string.
 */
package st.ata.mc.index;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import st.ata.mc.term.TermUtil;
import st.ata.util.Text;

public abstract class TermFactory
{
	private static final Map TERM_CACHE = Collections.synchronizedMap(new WeakHashMap());

	public static Term getInstance(int field, String pattern)
	{
		TermFactory.TermImpl result = new TermFactory.TermImpl(field, pattern);
		return cacheTerm(result);
	}

	public static Term getInstance(int field, Text pattern)
	{
		TermFactory.TermImpl result = new TermFactory.TermImpl(field, pattern);
		return cacheTerm(result);
	}

	public static Term getInstance(int field, String patStr, Text patText)
	{
		TermFactory.TermImpl result = new TermFactory.TermImpl(field, patStr, patText);
		return cacheTerm(result);
	}

	private static Term cacheTerm(TermFactory.TermImpl term)
	{
		WeakReference ref = (WeakReference) TERM_CACHE.get(term);
		Term cached = (Term) (ref == null ? null : ref.get());

		// A returned term has always been through init, either now or when it was first cached.
		if (cached != null) return cached;
		term.init();
		TERM_CACHE.put(term, new WeakReference(term));
		return term;
	}
	
	private TermFactory() {}

	public static class TermImpl implements Term
	{
		private final int mField;
		private final String mPatternString;
		private final Text mPatternText;
		/**
		 * Stays 0 until init runs, which cacheTerm does only on a cache miss.
		 */
		private int mFingerprint;
		/**
		 * Tri-state: 0 means not yet checked, 1 means it contains a wildcard, -1 means it does
		 * not.
		 */
		private int mContainsRegexp = 0;

		private String mPatternStringLower = null;
		private Text mPatternTextLower = null;
		
		TermImpl(int field, String pattern)
		{
			mField = field;
			mPatternString = pattern;
			mPatternText = new Text(pattern);
		}

		TermImpl(int field, Text pattern)
		{
			mField = field;
			mPatternString = pattern.toString();
			mPatternText = pattern;
		}

		TermImpl(int field, String patStr, Text patText)
		{
			mField = field;
			mPatternString = patStr;
			mPatternText = patText;
		}

		private void init()
		{
			mFingerprint = TermUtil.fp(mField, mPatternText);
		}

		public int getField()				{ return mField; }

		public String getPatternString()		{ return mPatternString; }
		public Text getPatternText()			{ return mPatternText; }

		/**
		 * Lower-cased on the first call and kept afterwards.
		 */
		public String getPatternStringLower()
		{
			if (mPatternStringLower == null) {
				mPatternStringLower = getPatternString().toLowerCase();
			}
			return mPatternStringLower;
		}

		public Text getPatternTextLower()
		{
			if (mPatternTextLower == null) {
				mPatternTextLower = new Text(getPatternText().toString().toLowerCase());
			}
			return mPatternTextLower;
		}

		public int getFingerprint()			{ return mFingerprint; }

		public boolean containsRegexp()
		{
			if (mContainsRegexp == 0) {
				if (getPatternText().containsWildCard())
					mContainsRegexp = 1;
				else
					mContainsRegexp = -1;
			}
			assert mContainsRegexp == 1 || mContainsRegexp == -1: "contains:" + mContainsRegexp;
			if (mContainsRegexp == 1) return true;
			else return false;
		}

		public boolean equals(Object obj)
		{
			// Only objects of exactly the same class compare equal.
			if (obj == null || !obj.getClass().equals(getClass())) {
				return false;
			}

			TermFactory.TermImpl term = (TermFactory.TermImpl) obj;
			// The Text pattern is not compared. Terms built with the same String but a different
			// Text therefore count as equal, and the cache hands back whichever came first.
			return mField == term.mField && mPatternString.equals(term.mPatternString);
		}


		/**
		 * Hashing only the pattern keeps equal terms, which share field and pattern, in the same
		 * bucket.
		 */
		public int hashCode()				{ return mPatternString.hashCode(); }
	}
}
