package st.ata.mc.exim.rss;

import java.io.IOException;
import java.io.Reader;

public class RssParserNew {
  // Tag ids; each is an index into TAGS.
  private static final int EOF = -1;
  private static final int AUTHOR = 0;
  private static final int COMMENTS = 1;
  private static final int DESCRIPTION = 2;
  private static final int GUID = 3;
  private static final int ITEM = 4;
  private static final int LINK = 5;
  private static final int PUBDATE = 6;
  private static final int TITLE = 7;
  private static final int EDITOR = 8;
  private static final int WEBMASTER = 9;
  private static final int IMAGE = 10;
  private static final int TEXTINPUT = 11;
  private static final int DATE = 12;
  private static final int COUNT = 13;

  /**
   * Set on a tag id for end tags, for example &lt;/item&gt; gives 4 | 0x10000; the low 16 bits
   * still hold the index.
   */
  private static final int ENDTAGBIT = 0x10000;

  /**
   * Order must match the tag id constants; the lookup in finishTag walks this array, so an
   * unmatched name yields COUNT.
   */
  private static String[] TAGS = {
//   0         1           2              3       4       5       6          7        8
    "author", "comments", "description", "guid", "item", "link", "pubdate", "title", "managingeditor",
//   9            10       11           12
     "webmaster", "image", "textinput", "date"
  };

  //Data unit for rss2 data
  class DataUnit {
    public final StringBuffer mAuthor;
    public final StringBuffer mComments;
    public final StringBuffer mDescription;
    public final StringBuffer mGuid;
    public final StringBuffer mItem;
    public final StringBuffer mLink;
    public final StringBuffer mPubDate;
    public final StringBuffer mTitle;

    public final StringBuffer mManagingEditor;
    public final StringBuffer mWebmaster;
    public final StringBuffer mImage;
    public final StringBuffer mTextInput;
    public final StringBuffer mDate;

    public DataUnit(
                    StringBuffer sbAuthor,
                    StringBuffer sbComments,
                    StringBuffer sbDescription,
                    StringBuffer sbGuid,
                    StringBuffer sbItem,
                    StringBuffer sbLink,
                    StringBuffer sbPubDate,
                    StringBuffer sbTitle,
                    StringBuffer sbManagingEditor,
                    StringBuffer sbWebmaster,
                    StringBuffer sbImage,
                    StringBuffer sbTextInput,
                    StringBuffer sbDate
                    ) {
      mAuthor          = sbAuthor;
      mComments        = sbComments;
      mDescription     = sbDescription;
      mGuid            = sbGuid;
      mItem            = sbItem;
      mLink            = sbLink;
      mPubDate         = sbPubDate;
      mTitle           = sbTitle;

      mManagingEditor  = sbManagingEditor;
      mWebmaster       = sbWebmaster;
      mImage           = sbImage;
      mTextInput       = sbTextInput;
      mDate            = sbDate;
    }
  }

  // Transient
  private final StringBuffer fields[] = new StringBuffer[COUNT];
  /**
   * Buffers are shared with mFields, so channel values read in reset are cleared by the first
   * nextItem call.
   */
  private final StringBuffer cfields[] = new StringBuffer[COUNT]; // channel-level fields
  private final StringBuffer mFields[] = new StringBuffer[COUNT];
  private final StringBuffer mTagBuffer = new StringBuffer(15);

  private Reader mIn;

  public RssParserNew() throws IOException {
  }

  /**
   * Reads channel-level fields until the first &lt;item&gt;, leaving the reader positioned inside
   * that item.
   */
  public void reset(Reader in) throws IOException {
    mIn = in;
    for (int i=0; i<COUNT; ++i) {
      cfields[i] = null;
      mFields[i] = new StringBuffer();
    }

    /*
     * Read rss2 data
     */
    int tag = nextTag();

    while(tag != ITEM && tag != EOF) {
      // Image and textinput blocks hold nested title and link tags that would otherwise overwrite
      // the channel fields.
      if (tag == TEXTINPUT || tag == IMAGE) {
        //Skip formating parameters of the rss feed
        tag = skipChunk(tag);
      }
      else
      if (AUTHOR <= tag && tag < COUNT) {
        StringBuffer b = mFields[tag];
        int k = tag;
        tag = nextChunk(k, b);
        mapentities(b);
        cfields[k] = b;
      }
      else {
        tag = nextTag();
      }
    }
  }

  public void close() throws IOException {
    // Nothing to release
  }

  /**
   * Returns null only at end of input; the same buffers are reused, so a previous DataUnit's
   * contents change on the next call.
   */
  public DataUnit nextItem() throws IOException {
    for (int i=0; i<COUNT; ++i) {
      fields[i] = null;
      mFields[i].setLength(0);
    }

    int tag = nextTag();
    if (tag == EOF)
      return null;

    // Collects fields until the next &lt;item&gt; start tag, which is consumed here and begins the
    // following call.
    while (tag != EOF && tag != ITEM) {
      if (AUTHOR <= tag && tag < COUNT) {
        StringBuffer b = mFields[tag];
        fields[tag] = b;
        tag = nextChunk(tag, b);
        mapentities(b);
      }
      else
      if ((tag & ENDTAGBIT) != 0 && (tag&0xffff) == ITEM) {
        // Skip till next item
        while (tag != EOF && tag != ITEM) {
          tag = nextTag();
        }
      }
      else {
        tag = nextTag();
      }
    }

    DataUnit dataUnit = new RssParserNew.DataUnit(
       fields[AUTHOR],
       fields[COMMENTS],
       fields[DESCRIPTION],
       fields[GUID],
       fields[ITEM],
       fields[LINK],
       fields[PUBDATE],
       fields[TITLE],

       fields[EDITOR],
       fields[WEBMASTER],
       fields[IMAGE],
       fields[TEXTINPUT],
       fields[DATE]
    );

    return dataUnit;
  }

  /**
   * Skips to the next '<' and returns the id of the tag that follows.
   */
  private int nextTag() throws IOException {
    int c;
    while ((c = mIn.read()) != -1) {
      if (c == '<') {
        break;
      }
    }
    if (c == -1)
      return EOF;

    return finishTag(null);
  }

  /**
   * Appends raw text, tags included, to b until the matching end tag or any known start tag, and
   * returns that tag's id; nested unknown tags stay in the text.
   */
  private int nextChunk(int tag, StringBuffer b) throws IOException {
    int c;
    while ((c = mIn.read()) != -1) {
      b.append((char)c);
      if (c == '<') {
        // Tag text is appended by finishTag after this point, so truncating here removes the whole
        // tag.
        int off = b.length() - 1; // position of the '<' character
        int tagid = finishTag(b);
        if (tagid == EOF)
          return tagid;
        // Stop at our own end tag or at any known start tag, dropping the tag text
        if ((tagid & ENDTAGBIT) != 0 && (tagid & 0xffff) == tag || tagid < COUNT) {
          b.setLength(off);
          return tagid;
        }
      }
    }
    return EOF;
  }

  /**
   * Discards input until the end tag of the given id, ignoring everything nested inside.
   */
  private int skipChunk(int tag) throws IOException {
    int c;
    while ((c = mIn.read()) != -1) {
      if (c == '<') {
        int tagid = finishTag(null);
        if (tagid == EOF)
          return tagid;
        if ((tagid & ENDTAGBIT) != 0 && (tagid & 0xffff) == tag)
          return tagid;
      }
    }
    return EOF;
  }

  /**
   * Reads the rest of a tag after '<', appending its text to b when b is not null.
   * Returns the tag id, with ENDTAGBIT set for end tags, or COUNT for unknown tags,
   * comments and CDATA sections.
   */
  private int finishTag(StringBuffer b) throws IOException {
    int c;
    while ((c = mIn.read()) != -1 && Character.isWhitespace((char)c)) {
      if (b != null)
        b.append((char)c);
    }
    if (c == -1)
      return EOF;

    mTagBuffer.setLength(0);

    // Special cases of comments and CDATA
    if (c == '!') {
      if (b != null)
        b.append((char)c);
      mTagBuffer.append((char)c);
      c = mIn.read();
      if (c == -1) {
        return EOF;
      }
      // Comment: after "!-" and one more char, reads until two dashes in a row, then consumes one
      // more char, normally the '&gt;'.
      if (c == '-') {
        if (b != null)
          b.append((char) c);
        int next = mIn.read();
        if (next == -1)
          return EOF;
        if (b != null)
          b.append((char) next);

        int count = 0;
        while (count < 2 && next != -1) {
          next = mIn.read();
          if (next == -1)
            return EOF;
          if (b != null)
            b.append((char) next);
          if (next == '-') {
            count++;
          }
          else {
            count = 0;
          }
        }
        next = mIn.read();
        if (next == -1)
          return EOF;
        if (b != null)
          b.append((char) next);
        return COUNT;
      }
      // CDATA: reads until two consecutive ']' then one more char, so markup inside CDATA is never
      // taken as a tag.
      if (c == '[') {
        if (b != null) {
          b.append((char) c);
        }
        int count = 0;
        while (count < 2 && c != -1) {
          c = mIn.read();
          if (c == -1) {
            return EOF;
          }
          if(b != null)
            b.append((char) c);
          if (c == ']') {
            count++;
          } else {
            count = 0;
          }
        }
        int next = mIn.read();
        if (next == -1) {
          return EOF;
        }
        if (b != null) {
          b.append((char) next);
        }
        return COUNT;
      }
    }

    boolean endtag = false;
    // Check for end-tag of form </ tagname ... >
    if (c == '/') {
      endtag = true;

      // Skip whitespace
      if (b != null)
        b.append((char)c);

      while ((c = mIn.read()) != -1 && Character.isWhitespace((char)c)) {
        if (b != null)
          b.append((char)c);
      }
      if (c == -1)
        return EOF;
    }

    // A namespace prefix is dropped by clearing at ':', so "dc:date" matches "date"; '?' lets
    // processing instructions read as unknown tags.
    while (c != -1 &&
           (Character.isUnicodeIdentifierPart((char)c) || c == ':' || c == '?')) {
      if (b != null)
        b.append((char)c);
      mTagBuffer.append((char)c);
      if (c == ':')
        mTagBuffer.setLength(0);
      c = mIn.read();
    }

    while (c != -1 && c != '>') {
      // Read up to '>', taking quoted attribute values whole
      if (b != null)
        b.append((char)c);
      // Quoted attribute values are read whole so a '&gt;' inside quotes does not end the tag.
      if (c == '\"') {
        int d;
        while ((d = mIn.read()) != -1 && d != '\"') {
          if (b != null)
            b.append((char)d);
        }
        if (d != -1 && b != null)
          b.append((char)d);
      }
      c = mIn.read();
    }
    if (c != -1 && b != null)
      b.append((char)c);

    int tag = 0;
    while (tag < COUNT && !equiv(mTagBuffer, TAGS[tag]))
      tag++;

    if (endtag)
      tag |= ENDTAGBIT;

    return tag;
  }

  /**
   * Compare tag.
   */
  private static boolean equiv(StringBuffer b, String s) {
    int l = b.length();
    if (l != s.length())
      return false;
    for (int i=0; i<l; ++i) {
      // Case-insensitive, so "pubDate" matches "pubdate".
      if (Character.toLowerCase(b.charAt(i)) !=
          Character.toLowerCase(s.charAt(i)))
        return false;
    }
    return true;
  }


  /**
   * Replaces entities such as &amp;lt; with their characters and strips CDATA markers.
   */
  private void mapentities(StringBuffer b) {
    // Fast check to see if there is an entity
    int i = b.indexOf("&");
    if (i != -1) {
      while ((i = b.indexOf("&lt;")) != -1)
        b.replace(i, i+4, "<");
      while ((i = b.indexOf("&gt;")) != -1)
        b.replace(i, i+4, ">");
      while ((i = b.indexOf("&apos;")) != -1)
        b.replace(i, i+6, "\'");
      while ((i = b.indexOf("&quot;")) != -1)
        b.replace(i, i+6, "\"");
      // &amp;amp; is decoded after the others so "&amp;amp;lt;" becomes "&amp;lt;" instead of
      // "&lt;".
      while ((i = b.indexOf("&amp;")) != -1)
        b.replace(i, i+5, "&");
      while ((i = b.indexOf("&nbsp;")) != -1)
        b.replace(i, i+6, " ");
    }

    int cdataStart = 0;
    int cdataEnd = 0;
    // Removes each CDATA wrapper but keeps its content; without a closing "]]&gt;" the last three
    // characters are removed in its place.
    while ((cdataStart = b.indexOf("<![CDATA[")) != -1) {
      if ((cdataEnd = b.indexOf("]]>", cdataStart)) == -1) {
        cdataEnd = b.length() - 3;
      }
      b.delete(cdataEnd, cdataEnd + 3);
      b.delete(cdataStart, cdataStart + 9);
    }
  }
}
