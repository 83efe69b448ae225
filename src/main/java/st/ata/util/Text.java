package st.ata.util;

/**
 * Mutable view of buf between start (inclusive) and end (exclusive); several Text objects may
 * share one array, so changes in place affect all of them.
 */
public class Text implements Comparable, CharSequence {
    
    

    /**
     * Public and not final, so it can be reassigned by any caller.
     */
    public static Text EMPTY = new Text("");

    public byte[] buf;
    public int start;
    public int end;

    public Text() {
	this.buf = null;
	this.end = 0;
	this.start = 0;
    }

    public Text(Text other) {
	this(other, true);
    }

    /**
     * With copy false both objects share the same byte array.
     */
    public Text(Text other, boolean copy) {
	if (copy) {
	    buf = new byte[other.end - other.start];
	    start = 0;
	    end = buf.length;
	    System.arraycopy(other.buf, other.start, buf, start, buf.length);
	} else {
	    buf = other.buf;
	    start = other.start;
	    end = other.end;
	}
    }

    public Text(byte[] aBuf) {
	this(aBuf, 0, aBuf.length);
    }

    public Text(byte[] aBuf, int aStart, int aEnd) {
	assign(aBuf, aStart, aEnd);
    }

    public Text(String aText) {
	assign(aText);
    }

    public void assign(byte[] aBuf, int aStart, int aEnd) {
	this.buf = aBuf;
	this.start = aStart;
	this.end = aEnd;
	zCheck();
    }

    /**
     * Uses the platform default charset.
     */
    public void assign(String aText) {
	byte[] buf = aText.getBytes();
	assign(buf, 0, buf.length);
    }

    public void assign(Text aText) {
	assign(aText.buf, aText.start, aText.end);
    }

    public boolean isEmpty() {
	return (buf == null || start == end);
    }

    public int length() {
	return end - start;
    }

    /**
     * Same formula as String.hashCode but over signed bytes, so it matches String only for ASCII
     * text.
     */
    public int hashCode() {
	int h = 0;
	for (int i = start; i < end; i++) {
	    h = (31 * h) + buf[i];
	}
	return h;
    }

    public boolean equals(Object other) {
	if (other instanceof Text) {
	    Text o = (Text) other;
	    return areEqual(this.buf, this.start, this.end, o.buf, o.start, o.end);
	} else if (other instanceof String) {
	    byte[] b = ((String) other).getBytes();
	    return areEqual(this.buf, this.start, this.end, b, 0, b.length);
	} else {            
	    return false;
	}
    }

    public boolean equals(byte[] aBuf, int aStart, int aEnd) {
	assert aBuf != null;
	assert 0 <= aStart : "aStart:" + aStart;
	assert aStart <= aEnd : "aStart:" + aStart + " aEnd:" + aEnd;
	assert aEnd <= aBuf.length : "aEnd:" + aEnd + " aBuf.length" + aBuf.length;

	return areEqual(this.buf, this.start, this.end, aBuf, aStart, aEnd);
    }

    public int compareTo1(Text other) {
	String t1 =  new String(buf, start, end - start);
	String t2 =  new String(other.buf, other.start, other.end - other.start);
	return t1.compareTo(t2);	
    }

    /**
     * Compares signed bytes, so bytes of 0x80 and above sort before ASCII. Ties on the common
     * prefix go to the shorter text: "ab" < "abc".
     */
    public int compareTo(Object o) {
	Text other = (Text)o;
	int minLen = Math.min(length(), other.length());
	for (int i = start, j = other.start;
            minLen-- != 0; i++,j++) {
            byte b1 = buf[i];
            byte b2 = other.buf[j];
	    if (i == j) {
		if (b1 != b2) {
		    return b1 - b2;
		}
	    } else if (b1 != b2) {
		return b1 - b2;                
	    }
	}
	return length() - other.length();
    }

    public void toLower() {
	toLower(buf, start, end);
    }
    
    public int lastIndexOfByte(byte srch){
        int lastIndex = end - 1;                                                   
        byte x=0;
        for (; lastIndex >= start; lastIndex--){
            x = buf[lastIndex];                                                 
            if (x == srch)                                                      
                return lastIndex;                    
        }
        return -1;
    }

    /**
     * Changes buf in place, also for every Text sharing that array; returns the number of bytes
     * replaced.
     */
    public int replace(byte srch, byte replace){
        int lastIndex = end - 1;
        byte x=0;
        int count=0;
        for (; lastIndex >= start; lastIndex--){
            x = buf[lastIndex];
            if (x == srch) {
                count++;
                buf[lastIndex]= replace;
            }
        }
        return count;
    }
    
    /*
     * Convenience method to generate Text from String. Returns null if String
     * s is null.
     */

    public static Text newText(String s) {
	return s == null ? null : new Text(s);
    }

    public boolean containsAlphaChar() {
	for (int aStart = start, aEnd = end; aStart < aEnd; aStart++) {
	    // Casting a signed byte to char maps bytes of 0x80 and above into the U+FF80 range, not
	    // Latin-1 letters.
	    if (Character.isLetter((char) buf[aStart]))
		return true;
	}
	return false;
    }

    public void toUpper() {
	toUpper(buf, start, end);
    }

    public void trimRight() {
	end = trimRight(buf, start, end);
    }

    public void trimLeft() {
	start = trimLeft(buf, start, end);
    }

    public void trim() {
	trimLeft();
	trimRight();
    }

    public String toString() {
	if (buf == null || start == end) {
	    return "";
	} else {
	    return new String(buf, start, end - start);
	}
    }

    public static void toLower(byte[] aBuf, int aStart, int aEnd) {
	while (aStart < aEnd) {
	    aBuf[aStart] = toLower(aBuf[aStart]);
	    aStart++;
	}
    }

    public static void toUpper(byte[] aBuf, int aStart, int aEnd) {
	while (aStart < aEnd) {
	    aBuf[aStart] = toUpper(aBuf[aStart]);
	    aStart++;
	}
    }

    public static int trimRight(byte[] aBuf, int aStart, int aEnd) {
	assert aBuf != null;
	assert aStart >= 0 : "aStart:" + aStart;
	assert aStart <= aEnd : "aStart:" + aStart + " aEnd" + aEnd;
	assert aEnd <= aBuf.length : "aEnd:" + aEnd + " aBuf.length:" + aBuf.length;

	// Stops at aStart, so an all-space range returns aStart and the text becomes empty.
	while (--aEnd >= aStart && isSpace(aBuf[aEnd]))
	    ;	    
	aEnd++; // make aEnd non inclusive
	return aEnd;
    }

    public static int trimLeft(byte[] aBuf, int aStart, int aEnd) {
	assert aBuf != null;
	assert aStart >= 0 : "aStart:" + aStart;
	assert aStart <= aEnd : "aStart:" + aStart + " aEnd:" + aEnd;
	assert aEnd <= aBuf.length : "aEnd:" + aEnd + " aBuf.length:" + aBuf.length;
	while (aStart < aEnd && isSpace(aBuf[aStart])) {
	    aStart++;
	}
	return aStart;
    }

    public int find(char aChar) {
	return find(buf, start, end, aChar);
    }

    /**
     * Returns aEnd, not -1, when the byte is absent.
     */
    public static int find(byte[] aBuf, int aStart, int aEnd, char aChar) {
	byte b = (byte) aChar;
	while (aStart < aEnd && aBuf[aStart] != b) {
	    aStart++;
	}
	return aStart;
    }

    public int indexOf(byte b) {
	for (int i = start; i < end; i++) {
	    if (buf[i] == b){
		return i;
	    }
	}
	return -1;
    }

    /**
     * ASCII only; other bytes are returned unchanged.
     */
    public static byte toUpper(byte aByte) {
	return (aByte >= ((byte) 'a') && aByte <= ((byte) 'z')) ? ((byte) ((char) aByte - ('a' - 'A')))
		: aByte;
    }

    public static byte toLower(byte aByte) {
	return (aByte >= ((byte) 'A') && aByte <= (byte) 'Z') ? (byte) ((char) aByte + ('a' - 'A'))
		: aByte;
    }

    public static boolean isSpace(byte aByte) {
	return (aByte == ((byte) '\n')  || aByte == ((byte) '\r') || aByte == (byte) ' '|| aByte == (byte) '\t');
    }

    public static boolean isLower(byte aByte) {
	return (aByte >= ((byte) 'a') && aByte <= ((byte) 'z'));
    }

    public static boolean isUpper(byte aByte) {
	return (aByte >= ((byte) 'A') && aByte <= ((byte) 'Z'));
    }

    /**
     * The do-while tests the end before each byte, so equal empty ranges return true without
     * reading the arrays.
     */
    private static boolean areEqual(byte[] aBuf1, int aStart1, int aEnd1, byte[] aBuf2,
	    int aStart2, int aEnd2) {
	if ((aEnd1 - aStart1) == (aEnd2 - aStart2)) {
	    do {
		if (aStart1 >= aEnd1)
		    return true;
	    } while (aBuf1[aStart1++] == aBuf2[aStart2++]);
	    return false;
	}
	return false;
    }

    /*
     * Checks whether text x has prefix. This is just like x.startsWith(prefix).
     */

    public static boolean matchPrefix(Text x, Text prefix) {
	assert prefix.length() > 0: "prefix.length():" + prefix.length();
	for (int i = prefix.start ; i < prefix.end ; i++) {
	    int xIdx = x.start + i - prefix.start;
	    if ((xIdx == x.end) || (x.buf[xIdx] != prefix.buf[i])) {
		return false;
	    }
	}	
	return true;
    }
    
    public boolean containsWildCard()
    {
        for (int i = start ; i < end ; i++) {
            if (buf[i] == '*') return true;
        }
        return false;           
    }
    public static boolean matchWildCard(Text x, Text wc)
    {
        return matchWildCard(false, x, wc);   
    }

    /**
     * Matches Text x with wild card string by handling *.
     * 
     * @param x
     *            Text against which to perform wild card search.
     * @param wc
     *            Text that could contain a * character.
     * @return true/false depending on whether x matches wc.
     */
    
    public static boolean matchWildCard(boolean ignoreCase, Text x, Text wc) {
        assert wc.length() > 0 : "len:" + wc.length();
        boolean jstar = false;
        boolean tolerate = false;
        // initialize the wc array index to start
        int wcIdx = wc.start;
        // variable to hold index of star. This can be used to backtrack
        // to match it with a string that this does not.
        int backtrackIdx = -1;

        for (int xIdx = x.start; xIdx < x.end; xIdx++) {

            // skip any run of consecutive *
            while (wcIdx < wc.end && wc.buf[wcIdx] == '*') {
                tolerate = true;
                jstar = true;
                wcIdx++;
            }
         
            // if jstar is true mark backtrackIdx
            if (jstar) {
                jstar = false;
                backtrackIdx = wcIdx - 1;
            }

            // if wcIdx has reached end of wc buffer then return true, e.g.
            // a*d against aad.
            if (wcIdx == wc.end) {
                return true;
            }

            boolean charsMatch;
            if (wc.buf[wcIdx] == x.buf[xIdx]) {
                charsMatch = true;
            } else if (ignoreCase) {
                byte c1 = toLower(wc.buf[wcIdx]);
                byte c2 = toLower(x.buf[xIdx]);
                charsMatch = (c1 == c2);
            } else {
                charsMatch = false;
            }

            if (charsMatch) {

                // the last char in wc array matched but text x has
                // characters left.
                if ( ((wcIdx == wc.end - 1) && (xIdx != x.end - 1))) {
                    // This condition is hit when text contains same pattern
                    // as wc[wcIdx] repeated. So we back track to the * and
                    // start matching from the next character.
                    // Should cover cases like catcatcatdog and *catdog
                    // and cccbc and a*bc

                    if (backtrackIdx < 0) {
                        // A * in the wc had not occured till now, so we
                        // have no option but to return false;
                        return false;
                    } else {
                        // move the x array index back by number of
                        // chars from wcIdx back to the position of the * in wc
                        xIdx -= (wcIdx - backtrackIdx - 1);
                        // move the wc array index back to the position of *
                        wcIdx = backtrackIdx;
                        // *wcIdx should be a *
                        assert wc.buf[wcIdx] == '*' : "buf[" + wcIdx + "]:"
                                + wc.buf[wcIdx];

                        // this indicates that back-tracking is complete
                        // from the * in wc buffer. Further characters can be
                        // matched without tolerance
                        tolerate = false;
                    }
                }

                // Both ends reached on a matching byte, e.g. "cat" against "c*t".
                if ((wcIdx == wc.end - 1) && (xIdx == x.end - 1)) {
                    // this would happen while matching cat with c*t. or c*. The
                    // earlier check ensures that this is attempted only when t
                    // and . <p> The case a*a match followed by an extra a in
                    // the text should be taken care of here. The case b*b match
                    // followed by multiple b's in text should be covered.
                    return true;
                }
                // allow no tolerated characters until the next character
                tolerate = false;

                // character matches move to the next character in wc
                wcIdx++;
            } else {

                // chars do not match tolerate if not already tolerating
                if (tolerate) {
                    // all set till character does not match the next character
                    // from the * is seen. So continue with the next character
                    // without bumping wcIdx
                } else {
                    // chars do not match and no tolerance is set we have only
                    // option of back-tracking
                    // if back-tracking is currently not set it means the * was
                    // not seen earlier
                    if (backtrackIdx < 0) {
                        return false;
                    } else {
                        // move the x array index back by number of
                        // chars from wcIdx back to the position of the * in wc
                        xIdx -= (wcIdx - backtrackIdx - 1);
                        // move the wc array index back to the position of *
                        wcIdx = backtrackIdx;
                        // *wcIdx should be a *
                        assert wc.buf[wcIdx] == '*' : "buf[" + wcIdx + "]:"
                                + wc.buf[wcIdx];
                        // keep forwarding the pointers to pattern positions
                        tolerate = false;

                    }
                }
            }
        }
        // reset tolerate
        tolerate = false;
        // cover the case of trailing *
        while (wcIdx < wc.end && wc.buf[wcIdx] == '*') {
            tolerate = true;
            wcIdx++;
        }
        // if tolerate is true we reached the end of wc buffer also
        if ((tolerate == true) && (wcIdx == wc.end))
            // wc buffer is covered and tolerate is true, the string
            // matches
            return true;
        else
            return false;
    }

    /**
     * Checked only when assertions are enabled.
     */
    public void zCheck() {
        assert buf != null;
        assert  0 <= start : "start:" + start;
        assert  start <= end : "start:" + start + " end:" + end;
        assert  end <= buf.length : "end:" + end + "buf.length:" + buf.length;
    }

    public String getDebugString() {
	// Builds the length, then letters and digits as characters and other bytes as signed numbers
	// followed by '|'; e.g. "a b" gives "3:a32|b".
	StringBuffer r = new StringBuffer(length() + ":");
	for (int i = 0; i < length(); i++) {
	    if (Character.isLetterOrDigit((char) buf[start + i])) {
                r.append((char) buf[start + i]);
            } else {
		r.append(buf[start + i] + "|");
	    }
	}
	return r.toString();
    }

    public boolean isAlphaOrDigit() {
	for (int i = 0; i < length(); i++) {
	    if (!Character.isLetterOrDigit((char) buf[start + i])) {                      
		return false;}
	}
	return true;
    }

    public final static boolean isAlphaOrDigit(byte b) {
	return isAlpha(b) || isDigit(b);
    }

    public final static boolean isAlpha(byte b) {
	return (b >= (byte) 'a' && b <= (byte) 'z') || (b >= 'A' && b <= 'Z');
    }

    public final static boolean isDigit(byte b) {
	return b >= (byte) '0' && b <= (byte) '9';
    }

    public byte[] getBytes() {
	byte[] result = new byte[length()];
	System.arraycopy(buf, start, result, 0, length());
	return result;
    }
    
    /**
     * The index is relative to start, unlike subSequence.
     */
    public char charAt(int index) 
    {
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("index exceeds length");
        return (char) buf[index + start];   
    }

    /**
     * Takes absolute buf positions, not offsets from start, and returns a String rather than a
     * Text.
     */
    public CharSequence subSequence(int start, int end) {
        
        if (start < this.start)
            throw new IndexOutOfBoundsException("start < Text.start");
        if (end > this.end)
            throw new IndexOutOfBoundsException("end > Text.end");
        if (start > end)
            throw new IndexOutOfBoundsException("start > end");
        
        return new String(buf, start, end - start);
    
    }
}
