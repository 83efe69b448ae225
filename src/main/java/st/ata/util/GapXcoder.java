package st.ata.util;

import java.util.BitSet;

/**
 * Impliments gap coding via the Elias Gamma and Elias Delta encodings.
 *
 */
public class GapXcoder implements IntArrayXcoder {

    /**
     * Any type other than ELIAS_DELTA is coded as gamma by encode and decode.
     */
    public static int ELIAS_GAMMA = 0;
    public static int ELIAS_DELTA = 1;
    //QUIRK: default is delta
    private int mType = ELIAS_DELTA;

    public GapXcoder( int type ) { mType = type; }
    
    /**
     * Takes a list of integer values, and represents those values by the difference
     * between two neighboring values.
     *
     * @params int[] blockids assumed to be sorted
     *
     * @return byte[] gap represented values
     */
    public byte[] encode( int[] blockids ) {
        //TODO: issue with 'empty' entry? or add a 1?
        if( blockids.length == 0 ) {
            return new byte[] {};
        }
        // The count is written first, then the gaps. For ids {0,3,4} the gaps are 1, 3, 1. Ids
        // must be non-negative and strictly ascending, because a repeated id gives a gap of 0 and
        // both codes need values of at least 1.
        int prevBlock = 0; //0 one > last of previous TODO: consider biasing by 1?
        BitSet bs = new BitSet( blockids.length * 4 ); //TODO: best guess right now
        int offset = 0;
        //TODO: can we avoid this?
        if( mType == ELIAS_DELTA ) {
            offset = EliasDeltaEncode( blockids.length, bs, offset );
        }
        else {
            offset = EliasGammaEncode( blockids.length, bs, offset );
        }
        //TODO: what is the cost of this branch??
        for( int i = 0; i < blockids.length; i++ ) {
            //TODO: check out blockids. Are they zero biased? (can't be negative so must be...)
            if( mType == ELIAS_DELTA ) {
                offset = EliasDeltaEncode( blockids[i]+1 - prevBlock, bs, offset );   //bias by 1 to avoid 0
            }
            else {
                offset = EliasGammaEncode( blockids[i]+1 - prevBlock, bs, offset );   //bias by 1 to avoid 0
            }
            // Storing id+1 makes every gap after the first the plain difference id[i] - id[i-1].
            prevBlock = blockids[i] + 1;
        }
        // Bits are packed from the last byte backwards, with at least one byte. 10 bits take 2
        // bytes, and exactly 16 take 3.
        byte[] ba = toByteArray( new BitSetPointer( bs, offset ) );
        return ba;
    }
    
    /**
     * Takes an int array encoded using a delta encoding, and decodes the int array and
     * returns the ints.
     *
     * @params byte[] input where the coded ints are
     * @params int offset into byte[]
     * @params int length of data i
     *
     * @return int[] values
     */
    public int[] decode( byte[] input, int offset, int length ) {
        
        BitSetPointer bsp = fromByteArray( input, offset, length );
        // From here length is a bit count (bytes times 8), used only by the assertion below.
        length = bsp.mOffset; //TODO: blech!
        bsp.mOffset = 0;
        int num = 0;
        if( mType == ELIAS_DELTA ) {
            num = EliasDeltaDecode( bsp );
        }
        else {
            num = EliasGammaDecode( bsp );
        }
        if( num == 0 || length == 0 ) {
            return new int[] {};
        }
        int[] ints = new int[ num ];
        int prevBlock = 0; //left for '0'
        for( int k = 0; k < num; k++ ) {
            assert bsp.mOffset < length : "offset:" + bsp.mOffset + "length:" + length;
            int next = 0;
            if( mType == ELIAS_DELTA ) {
                next = EliasDeltaDecode( bsp );
            }
            else {
                next = EliasGammaDecode( bsp );
            }
            if( k == 0 ) {
                // Only the first gap carries the +1 bias. Gaps 1, 3, 1 decode to 0, 3, 4.
                ints[k] = next - 1; //undo bias for first term (second term is self correcting)
                prevBlock = next - 1;   //undo bias for blocks (see encoding)
            }
            else {
                ints[k] = next + prevBlock; //undo bias for blocks
                prevBlock = ints[k];
            }
        }

        return ints;
    }
    
    /**
     * Encode an integer as an elias unary code in a BitSet.
     *
     * @return the next offset in the bitset for appending
     */
    public static int unaryEncode( int x, BitSet bs, int offset ) {
        //xor? attempting unsolicited clear?
        bs.set( offset, offset + x - 1, true );
        // Writes x-1 ones and then a zero, x bits in all, so x=3 gives 110. x must be at least 1.
        bs.set( offset + x - 1, false );
        return offset + x;
    }

    /**
     * Encode an integer as a binary code in a BitSet. Caution: the input has already been limited to a
     * range of [0,n) to represent [1,n], and the truncation of the output loses the initial extra 1 bit
     * (the leading one bit not needed since we know what the bitlength was by the unary prefix).
     *
     * @return the next offset in the bitset for appending
     */
    public static int binaryEncode( int x, BitSet bs, int offset, int logplus1 ) {
        // Subtraction binds tighter than shift, so this is 1 << (logplus1-1). The loop writes the
        // low logplus1 bits of x, most significant first.
        int mask = (1 << logplus1 - 1);
        int next = 0;
        for( int j = 0; j < logplus1; j++ ) {
            if( (x & mask) != 0 ) {
                bs.set( offset + next );
                next++;
            }
            else {
                bs.set( offset + next, false );
                next++;
            }
            mask >>>= 1;
        }
        return offset + next;
    }

    /**
     * Encode an integer as an elias gamma code.
     *
     * @ parameter x integer to encode
     */
    public static int EliasGammaEncode( int x, BitSet bs, int offset ) {
        int log = log2( x );
        // Example x=5: log 2, unary 110, then 5-4=1 in 2 bits gives 11001.
        offset = unaryEncode( log + 1, bs, offset );
        int sign = (1 << log);
        offset = binaryEncode( x - sign, bs, offset, log );
        return offset;
    }
    /**
     * Encode an integer as an elias delta code.
     *
     * @ parameter x integer to encode
     */
    public static int EliasDeltaEncode( int x, BitSet bs, int offset ) {
        assert( x > 0 ) : "x:" + x;
        int log = log2( x );
        // Example x=5: gamma(3)=101, then 01 gives 10101. x=1 codes as a single 0 bit, which
        // EliasDeltaDecode checks first.
        offset = EliasGammaEncode( log + 1, bs, offset );
        offset = binaryEncode( x - (1 << log), bs, offset, log );
        return offset;
    }

    public static int unaryDecode( BitSet bs, int offset ) {
        // Counts the ones before the first clear bit, which is the log written by unaryEncode.
        int x = bs.nextClearBit( offset );
        return x - offset;
    }

    /**
     * Reads length+1 bits, most significant first, and moves the pointer past them.
     */
    public static int binaryDecode( BitSetPointer bsp, int length ) {
        int offset = bsp.mOffset;
        int mask = (1 << length );
        int x = 0;
        for( int j = 0; j < length + 1; j++ ) {
            if( bsp.mBs.get( offset + j ) ) {
                x |= mask;
            }
            else {
                bsp.mBs.set( offset + j, false );
            }
            mask >>>= 1;
        }
        bsp.mOffset += length + 1;
        return x;
    }

    public static int EliasGammaDecode( BitSetPointer bsp ) {
        int offset = bsp.mOffset;
        int x = unaryDecode( bsp.mBs, offset );
        offset += x + 1;
        bsp.mOffset = offset;
        int y = binaryDecode( bsp,  x - 1 );
        offset += x;
        bsp.mOffset = offset;
        //QUIRK; returns 32bit number. must be in signed range
        return y + (1<<x);
    }

    public static int EliasDeltaDecode( BitSetPointer bsp ) {
        // A leading 0 bit is the whole code for 1.
        if( !bsp.mBs.get( bsp.mOffset ) ) {
            bsp.mOffset++;
            return 1;
        }
        int x = EliasGammaDecode( bsp ) - 1;
        int y = binaryDecode( bsp, x - 1 );
        return y + (1<<x);
    }
    
    public static BitSetPointer fromByteArray( byte[] bytes, int offset, int length ) {
        BitSet bs = new BitSet();
        for (int i=0; i<length*8; i++) {
            // Mirrors toByteArray: bit i comes from byte offset+length-1-i/8, at position i%8.
            if ((bytes[offset+length-i/8-1]&(1<<(i%8))) > 0) {
                bs.set(i);
            }
        }
        return new BitSetPointer( bs, length * 8 );
    }

    public static byte[] toByteArray( BitSetPointer bsp ) {
        byte[] bytes = new byte[bsp.mOffset/8+1];
        for (int i=0; i<bsp.mOffset; i++) {
            if (bsp.mBs.get(i)) {
                bytes[bytes.length-i/8-1]|=1<<(i%8);
            }
        }
        return bytes;
    }
    
    /**
     * Returns the index of the highest set bit: 1 gives 0, 5 gives 2 and 8 gives 3. 0 gives 0 and
     * negative values give 31.
     */
    public static int log2( int x ) {
        int mask = Integer.MIN_VALUE;
        for( int j = 0; j < 32; j++ ) {
            if( ( x & mask ) != 0 ) {
                //j leading zero bits: highest set bit is 31 - j
                return 31 - j - 1 + 1;//TODO: see log for 1s and 2s: bump upwards...
            }
            mask >>>= 1;
        }
        //TODO: check log 1s
        return 0;
    }

}
