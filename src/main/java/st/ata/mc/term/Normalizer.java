/*
 * Lower-cases String terms and drops empty terms and stop words. makeStopList must run first to
 * fill stopList; until then only empty strings are eliminated. Results pass through the static
 * nTerm shared by every caller, so concurrent callers overwrite each other's result.
 */
package st.ata.mc.term;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class Normalizer
{

   private static final int TOOSHORT = 1;
   private static final int STOPWORD = 2;

   /**
    * Holds the result of the last normalize call; getNormalizedTerm and getMultipleNormalizedTerms
    * read it back.
    */
   private static String nTerm;

   public static Hashtable stopList;

   /**
    * All entries are lower-case, and lookups are exact, so callers must fold case first.
    */
   public static final String[] STOP_WORDS =
   {
      "about",
         "after",
         "all",
         "also",
         "and",
         "any",
         "are",
         "because",
         "been",
         "before",
         "but",
         "can",
         "could",
         "com", // mailer
         "did",
         "for",
         "first",
         "from",
         "had",
         "has",
         "have",
         "her",
         "him",
         "his",
         "into",
         "its",
         "just",
         "know",
         "last",
         "like",
         "more",
         "most",
         "mrs",
         "miss",
         "not",
         "one",
         "only",
         "other",
         "out",
         "over",
         "please",
         "said",
         "says",
         "she",
         "should",
         "some",
         "such",
         "than",
         "then",
         "that",
         "the",
         "their",
         "them",
         "there",
         "these",
         "they",
         "thing",
         "this",
         "was",
         "were",
         "what",
         "when",
         "which",
         "who",
         "will",
         "with",
         "would",
         "you",
         "your"
   };


   public static final void makeStopList()
   {
      stopList = new Hashtable(STOP_WORDS.length);

      for (int i = 0; i < STOP_WORDS.length; i++)
      {
         stopList.put(STOP_WORDS[i], STOP_WORDS[i]);
      }
   }



   private static String caseFold(String term)
   {
      nTerm = term.toLowerCase();
      return nTerm;
   }


   /**
    * The empty string counts as eliminated even when no stop list has been built.
    */
   private static boolean inStopList(String term)
   {
      if (term.length() < 1 || (stopList != null && stopList.get(term) != null))
      {
         return true;
      }

      return false;
   }

   // normalization entry point
   public static void normalize(String term)
   {
      nTerm = caseFold(term);

      // An eliminated term is stored as "", which getMultipleNormalizedTerms uses as the skip
      // signal.
      if (eliminated(nTerm))
      {
         nTerm = "";
      }
   }


   /**
    * returns true if the term is empty or a stop word and should be
    * eliminated from consideration
    */
   public static boolean eliminated(String term)
   {
      if (inStopList(term))
      {
         return true;
      }

      return false;
   }

   /**
    * Does not fold case itself; "The" survives while "the" does not.
    */
   public static boolean survived(String term)
   {
      if (!inStopList(term))
      {
         return true;
      }

      return false;

   }

   public static String getNormalizedTerm(String term)
   {
      normalize(term);
      return nTerm;
   }



   // normalize each whitespace-separated token and join the survivors
   public static String getMultipleNormalizedTerms(String term)
   {
      // Splits on whitespace. Each survivor is appended after a space, so "The Cat" gives " cat"
      // once the stop list is built.
      StringTokenizer st1 = new StringTokenizer(term);

      String aTerm = "";

      while (st1.hasMoreTokens())
      {
         String tkTerm = (String) st1.nextToken();

         // normalize this token
         normalize(tkTerm);

         // if not eliminated, add to list
         if (nTerm.length() != 0)
         {
            aTerm = aTerm + " " + nTerm;
         }
      }

      return aTerm;

   }

   /**
    * Returns the term unchanged.
    */
   public static String getStem(String term)
   {
      return term;
   }




}
