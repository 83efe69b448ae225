/*
 * Builds and queries an on-disk n-gram index over a newline-separated term lexicon, so that
 * wildcard patterns can be narrowed to the lexicon blocks that may hold matches. create writes the
 * lexicon and counts each gram fingerprint across fixed-length blocks. It then handles grams in
 * batches that fit a 1 MB buffer: a second lexicon scan fills each gram's slots with block
 * numbers, and the encoded lists go into a bulk-built B-tree keyed by the negated fingerprint. A
 * root page stores the tree root, gram sizes, gram count and block length, which the constructor
 * reads back in that order.
 */
package st.ata.mc.indexmgr.te;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.btree.pagefile.BTreeLongKeyStream;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.FPFreqTable;
import st.ata.util.FPTable;
import st.ata.util.IntArrayXcoderFactory;
import st.ata.util.Text;
import st.ata.util.X;

/***
 * <UL>
 * <LI>Must be opened and closed like a B tree.
 * <LI>Should contain the following <gram, blockid> information:
 *      <UL>
 *      <LI>Map<gram, ArrayList<Integer>>
 *      </UL>
 * <LI>Provide a means to gather all the results of searching on some gram into
 * one iterator.
 * </UL>
 */
public class NGramIndex
{

    private static final Logger LOGGER = Logger.getLogger(NGramIndex.class.getName());
    private static final String FNAME_NGRAM_SUFFIX = ".idx";

    /**
     * Written first on the root page and checked by the constructor; it is also handed to the
     * B-tree as its magic.
     */
    private static final int NGI_MAGIC = 0x822a4cad;

    private static final boolean WRITE_THROUGH = true;
    /**
     * Caps one batch in create; each gram takes an 8-byte header plus one 8-byte slot per
     * occurrence, so a batch holds at most 131072 such 8-byte entries.
     */
    private static final int MAX_MEMORY_BUFFER_SIZE = 1*1024*1024;

    private static final int BTREE_DATA_PAGESIZE = 16;
    private static final int BTREE_INDEX_PAGESIZE = 4;

    private PageFile mData;
    private BTree mBTree;
    private Lexicon mLex;
    private int[] mGramSizes;
    private int mTotalGramCount;
    private int mBlockLength;

    private NGramAnalyzer mAnalyzer;

    public static NGramIndex open(File rep, String name)
    {
    	LOGGER.info("Opening NGI " + rep + "\\" + name);
        return new NGramIndex(rep, name);
    }

    public static void delete(File rep, String name)
    {
        //delete myself
        if(!PageFileFactory.BUDDY_ALLOCATOR.delete(
                rep, name + FNAME_NGRAM_SUFFIX))
        {
            File fdel = new File(rep, name + FNAME_NGRAM_SUFFIX);

            throw new MailClientException(0,
                    "Unable to delete pagefile " + fdel.getPath());
        }

        //delete my lexicon
        if(Lexicon.exists(rep, name))
            Lexicon.delete(rep, name);
    }

    public static void rename(File from, String name1, File to, String name2)
    {
        // The page file is renamed first, so a failure here leaves the lexicon under its old name.
        if(!PageFileFactory.BUDDY_ALLOCATOR.rename(
                from, name1 + FNAME_NGRAM_SUFFIX, to, name2 + FNAME_NGRAM_SUFFIX))
            X.fail("Unable to rename " + name1 + FNAME_NGRAM_SUFFIX + " to " + name2 + FNAME_NGRAM_SUFFIX);

        Lexicon.rename(from, name1, to, name2);
    }

    public static boolean exists(File rep, String name)
    {
        return PageFileFactory.BUDDY_ALLOCATOR.exists(rep, name + FNAME_NGRAM_SUFFIX);
    }

    public static boolean check(File rep, String name, int vid, ProtocolProgressListener ppl)
    {
        // A missing index counts as consistent.
        if(!exists(rep, name)) return true;
        NGramIndex ngram = new NGramIndex(rep, name);
        BTreeLongKeyStream keys = ngram.mBTree.getKeyStream(name);

        long lexLength = new File(rep, name + ".lex").length();

        BlockidIterator iterator;
        BTreeTextData data;
        int prev, nextblockid;
        long next = keys.get();

        // Walks every key and decodes its block list; the asserts require strictly ascending ids,
        // each starting inside the lexicon file, so the checks act only with assertions enabled
        // and the method returns true either way.
        while(!keys.isEmpty())
        {
            data = (BTreeTextData)ngram.mBTree.get(next);
            iterator = new CompressedBlockidIterator(data);

            prev = -1;
            while(iterator.hasNext())
            {
                nextblockid = iterator.next();

                assert(prev < nextblockid) : "prev:" + prev + " nextblockid:" + nextblockid;
                assert((nextblockid * TermExpandIndex.BLOCKSIZE) < lexLength)
                    : "nextblockid:" + nextblockid + " lexLength:" + lexLength;

                prev = nextblockid;
            }
            next = keys.next();
        }
        ngram.close();
        return true;
    }

    public static void create(File rep, String name, List infiles, InputStream lexiconStream, int[] gramSizes, int blockLength, ProtocolProgressListener ppl, CheckAbort checkAbort) throws IOException
    {
        //create lexicon...
        ppl.reportMajorStep(
            "Optimizing ... creating term expansion lexicon");

        Lexicon.create(rep, name, infiles, lexiconStream, blockLength, checkAbort);

        if(checkAbort.abort()) return;

        Lexicon lex = Lexicon.open(rep, name);

        //create frequency table...
        ppl.reportMajorStep(
            "Optimizing ... calculating term expansion frequency table");

        // Pass one; each count equals the number of slots the gram needs. A null table means an
        // abort, hence the check before use.
        FPFreqTable gramFT =
            generateGramFreqTable(lex, blockLength, gramSizes, checkAbort);

        if(checkAbort.abort()) return;

        assert(gramFT != null);

        //populate the index (i.e. create the pagefile)...
        ppl.reportMajorStep("Optimizing ... creating term expansion index");
        PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
        PageFile pf = pfFactory.create(
            rep, name + FNAME_NGRAM_SUFFIX, 0);

        assert(PageFileFactory.BUDDY_ALLOCATOR.exists(
               rep, name + FNAME_NGRAM_SUFFIX))
            : "rep:" + rep + " name:" + name;

        pf.restart(0);
        pf.beginTransaction(WRITE_THROUGH);

        RecordOutputStream ros =
            BTreeFactory.BUDDY_ALLOCATOR.getBulkOutputStream(
                pf, new BTreeTextData(new Text("")),
                BTREE_DATA_PAGESIZE, BTREE_INDEX_PAGESIZE);

        ByteBuffer gramBuffer = ByteBuffer.allocate(MAX_MEMORY_BUFFER_SIZE);
        gramBuffer.order(ByteOrder.nativeOrder());

        FPFreqTable.FPFreqIterator gramFreqIter = gramFT.iterator();
        boolean hasNextGram = gramFreqIter.advance();
        // Starts at 1 for the first gram and grows once per further gram, so N grams end at N.
        int totalGramCount = 1;
        while(hasNextGram)
        {
            gramBuffer.clear();

            int gramCount = 0, currBufIdx, freq, count = 0, i;
            int endfp, startfp;
            int nextOffset;
            startfp = gramFreqIter.getFP();
            endfp = Integer.MIN_VALUE;
            while(hasNextGram && !checkAbort.abort())
            {
                freq = gramFreqIter.getFreq();
                        //invariant
                        //8*(gramCount+1) + (count + freq)*8
                        //  == amount that must be allocated to the buffer

                if(8*(gramCount+1) + (count + freq)*8 > gramBuffer.capacity())
                    break;

                // First slot of this gram, just past its 8-byte header. Example: a first gram A
                // with freq 2 gets its header at 0 and slots at 8 and 16; a following gram B with
                // freq 1 gets 8*1 + 2*8 + 8 = 32, header at 24.
                currBufIdx = 8*gramCount + count*8 + 8;
                endfp = gramFreqIter.getFP();
                // For grams seen more than once the table's frequency is replaced by the offset of
                // the first free slot, which processGrams then advances; single-slot grams keep 1
                // and are found by calculateOffset.
                if(freq > 1)
                    gramFT.overwriteFreq(gramFreqIter.getFP(), currBufIdx);

                count += freq;
                ++gramCount;
                gramBuffer.putInt(currBufIdx - 8, gramFreqIter.getFP());
                gramBuffer.putInt(currBufIdx - 4, freq);
                // Each slot first holds the count of slots left after it and the offset of the
                // next gram's first slot; processGrams reads the count to spot the last slot.
                // Example: A's slots hold (1, 32) and (0, 32).
                for(i = 0; i < freq; ++i)
                {
                    nextOffset = currBufIdx + freq*8 + 8;
                    gramBuffer.putInt(currBufIdx + 8*i, freq - i - 1);
                    gramBuffer.putInt(currBufIdx + 8*i + 4, nextOffset);
                }

                hasNextGram = gramFreqIter.advance();
                if(hasNextGram)
                    ++totalGramCount;
            }

            if(checkAbort.abort()) break;   //outer-loop
                    //note that this check is done right after advance() is
                    //called to get the NEXT gram

            gramBuffer.limit(8*gramCount + count*8);
            // Rescans the whole lexicon for this batch; startfp and endfp bound the fingerprints
            // looked up.
            processGrams(lex.getLexiconStream(), blockLength, gramFT, gramSizes, gramBuffer, startfp, endfp, checkAbort);

            if(checkAbort.abort()) break;
            insertGrams(ros, gramBuffer, checkAbort);
            if(checkAbort.abort()) break;
        }

        //create index over the pf data
        long toppageid = ros.close();
        long trootid = Long.MIN_VALUE;
        if(!checkAbort.abort())
            trootid = BTreeFactory.BUDDY_ALLOCATOR.createBulk(
                pf, toppageid, BTREE_DATA_PAGESIZE, BTREE_INDEX_PAGESIZE,
                NGI_MAGIC);

        //write master root information

        PageBuffer rootpg = pf.alloc(4);
        long rootpid = rootpg.getPid();
        ByteBuffer bb = ByteBuffer.wrap(rootpg.getData());
        bb.order(ByteOrder.nativeOrder());
        bb.putInt(NGI_MAGIC);
        bb.putLong(trootid);
        bb.putInt(gramSizes.length);
        for(int i = 0; i < gramSizes.length; ++i)
            bb.putInt(gramSizes[i]);
        bb.putInt(totalGramCount);
        bb.putInt(blockLength);
        rootpg.checkIn(0);

        //finish and commit
        pf.setRoot(rootpid);
        pf.prepare(1);
        pf.commit();
        pf.close();

        //clean up
        lex.close();
    }

    private static FPFreqTable generateGramFreqTable(
        Lexicon lex, int blockLength, int[] gramSizes, CheckAbort checkAbort)
            throws IOException
    {
        FPFreqTable gramFT = new FPFreqTable();
        BlockStream blockStream = new BlockStream(
            lex.getLexiconStream(), blockLength);
        NGramAnalyzer nga = new NGramAnalyzer(gramSizes);
        int[] grams;

        // A gram yielded twice in one block is counted twice, which matches the slots processGrams
        // fills because both passes use the same analyzer and block length.
        while((grams = nga.analyze(blockStream)) != null)
        {
            for(int i = 0; i < grams.length; ++i)
            {
                gramFT.incrFreq(grams[i]);
            }

            blockStream.nextBlock();

            if(checkAbort.abort())
            {
                gramFT = null;
                break;
            }
        }

        blockStream.close();
        return gramFT;
    }

    /**
     * Pass two for one batch: blocks are numbered from 0 in scan order, and every occurrence of a
     * batch gram writes that number into the gram's next free slot.
     */
    private static void processGrams(
        InputStream lexStream, int blockLength,
        FPFreqTable gramFT, int[] gramSizes, ByteBuffer gramBuffer, int startfp,
        int endfp, CheckAbort checkAbort) throws IOException
    {
        BlockStream blockStream = new BlockStream(lexStream, blockLength);
        NGramAnalyzer nga = new NGramAnalyzer(gramSizes);
        int[] grams;
        int offset;
        int blockCount = 0, remainingBlkCount, i;

        while((grams = nga.analyze(blockStream)) != null)
        {
            for(i = 0; i < grams.length; ++i)
            {
                // The fingerprint range limits the lookup to this batch; -1 means the gram is not
                // in it.
                offset = gramFT.get(grams[i], startfp, endfp + 1);

                if(offset != -1)    //hit!
                {
                    assert(offset != 0) : "offset:" + offset;

                    // 1 is the untouched frequency of a single-slot gram, so its offset comes from
                    // the buffer rather than the table.
                    if(offset == 1)
                    {
                        offset = gramFT.calculateOffset(
                            grams[i], gramBuffer, startfp);
                        assert(offset >= 0 &&
                               offset <= gramBuffer.limit() - 8)
                            : "offset:" + offset +
                              " gramBuffer.limit:" + gramBuffer.limit();
                    }
                    else
                    {
                        // Read before the slot is overwritten: 0 marks the gram's last slot and
                        // the table gets the negated offset, else the next slot 8 bytes on.
                        // Example: A's first hit at 8 reads 1 and stores 16; the second at 16
                        // reads 0 and stores -16.
                        remainingBlkCount = gramBuffer.getInt(offset);
                        if(remainingBlkCount == 0)
                            gramFT.overwriteFreq(grams[i], -offset);
                        else
                            gramFT.overwriteFreq(grams[i], offset + 8);
                    }

                    // Stored negated as a long filling the whole slot; insertGrams negates it
                    // back.
                    gramBuffer.putLong(offset, -(long)blockCount);
                }
            }

            blockStream.nextBlock();
            ++blockCount;

            if(checkAbort.abort()) break;
        }

        blockStream.close();
    }

    private static void insertGrams(
        RecordOutputStream ros, ByteBuffer gramBuffer, CheckAbort checkAbort)
    {
        gramBuffer.rewind();
        int gram, count, i;
        // Each record is an int fingerprint, an int count, then count longs.
        while(gramBuffer.position() < gramBuffer.limit())
        {
            gram = gramBuffer.getInt();
            count = gramBuffer.getInt();
            assert(count > 0) : "count:" + count;

            long[] blocks = new long[count];
            // The long view starts at the current position but keeps its own position, so the byte
            // buffer is moved past the slots by hand.
            gramBuffer.asLongBuffer().get(blocks, 0, count);
            gramBuffer.position(gramBuffer.position() + count*8);

            int[] blockids = new int[blocks.length];

            // Ids ascend within a list since blocks were numbered in scan order.
            for(i = 0; i < blocks.length; ++i)
                blockids[i] = (int)(-blocks[i]);

            byte[] outBytes =
                IntArrayXcoderFactory.getXcoder().encode(blockids);
            assert(outBytes.length <= 16*1024)
                : "outBytes.length:" + outBytes.length;

            // Keyed by the negated fingerprint, the key getBlockStream looks up.
            ros.put(-gram, new BTreeTextData(new Text(outBytes)));

            if(checkAbort.abort()) break;
        }
    }

    /**
     * Rejects a wrong magic and a gram count or block length of zero or less as corruption. The
     * analyzer uses the stored gram sizes so queries yield the same fingerprints as the build.
     */
    public NGramIndex(File rep, String name)
    {
        mData = PageFileFactory.BUDDY_ALLOCATOR.open(
            rep, name + FNAME_NGRAM_SUFFIX);
        mData.restart(1);

        PageBuffer buff = mData.checkOut(mData.getRoot(), 0);
        ByteBuffer bb = ByteBuffer.wrap(buff.getData());
        bb.order(ByteOrder.nativeOrder());

        int magic = bb.getInt();
        if(magic != NGI_MAGIC)
            throw new DataCorruptionException(
                magic + " is wrong; rootpid = " + mData.getRoot());
        long btreePid = bb.getLong();

        BTreeTextData btreeData = new BTreeTextData(new Text(""));

        mBTree =
            BTreeFactory.BUDDY_ALLOCATOR.open(mData, btreeData, btreePid);

        int gramSizes = bb.getInt();
        mGramSizes = new int[gramSizes];
        for(int i = 0; i < mGramSizes.length; ++i)
            mGramSizes[i] = bb.getInt();

        mTotalGramCount = bb.getInt();
        if(mTotalGramCount <= 0)
            throw new DataCorruptionException("Total gram count less than zero");

        mBlockLength = bb.getInt();
        if(mBlockLength <= 0)
            throw new DataCorruptionException("Block length less than zero");

        mBTree.restartMagic(NGI_MAGIC);

        mLex = Lexicon.open(rep, name);

        mAnalyzer = new NGramAnalyzer(mGramSizes);
    }

    public InputStream getLexiconStream()
        throws IOException
    {
        return mLex.getLexiconStream();
    }

    public InputStream getInputStream(Text pattern)
    throws IOException
    {
        BlockStream bs = getBlockStream(pattern);
        if(bs != null)
            return new BlockStreamAdapter(bs);
        else
            return null;
    }

    public BlockStream getBlockStream(Text pattern)
    throws IOException
    {
        ArrayList dataSet = new ArrayList();

        int[] gramFPs = decomposePattern(pattern);

        int i; BTreeTextData data;
        for(i = 0; i < gramFPs.length; ++i)
        {
            int fp = gramFPs[i];
            data = (BTreeTextData)mBTree.get(-fp);
            // One gram without a list returns null, since no block can hold all of the pattern's
            // grams.
            if(data == null) return null;
            dataSet.add(data);
        }

        BlockidIterator[] iterators =
            new BlockidIterator[dataSet.size()];
        for(i = 0; i < iterators.length; ++i)
            iterators[i] = new CompressedBlockidIterator((BTreeTextData)dataSet.get(i));

        // Intersects the lists, so BlockStream reads only blocks containing every gram.
        AndBlockidIterator intersect = new AndBlockidIterator(iterators);
        return new BlockStream(mLex.getLexiconStream(), mBlockLength, intersect);
    }

    /**
     * Splits the pattern at '*' and analyzes each non-empty piece. A piece at the pattern's start
     * gets a leading "\n", and the last piece gets a trailing "\n" unless the pattern ends with
     * '*', tying it to a term boundary in the lexicon. Example: "ab*cd" yields "\nab" and "cd\n".
     */
    private int[] decomposePattern(Text pattern)
    {
        FPTable fpt = new FPTable();
        int start = pattern.start;
        byte[] buf = pattern.buf;
        for(int i = pattern.start; i < pattern.end; ++i)
        {
            if(buf[i] == '*' || i + 1 == pattern.end)
            {
                if(i != start || i + 1 == pattern.end) //ignore empty sub-strings
                {
                    Text subtext = new Text(buf, start, buf[i] != '*' && i + 1 >= pattern.end ? (i + 1) : i);
                    if(pattern.start == start)
                        subtext = new Text("\n" + subtext.toString());
                    if(buf[i] != '*' && i + 1 == pattern.end)
                        subtext = new Text(subtext.toString() + "\n");
                    int[] fps = mAnalyzer.analyze(subtext);
                    for(int j = 0; j < fps.length; ++j)
                    {
                        int fp = fps[j];
                        // Each fingerprint is stored under the key fp shifted into the high 32
                        // bits, and the table's int keys form the result.
                        fpt.put(((long)fp) << 32, this);
                    }
                }
                start = i + 1;
            }
        }

        int[] x = fpt.intKeyArray();
        return x;
    }

    public void close()
    {
            LOGGER.info("Closing NGI");

        if(mData != null) mData.close();

        if(mLex != null) mLex.close();

        // Nulled fields make a second close do nothing.
        mData = null;
        mLex = null;
    }

    ////////////////////// helper class(es) ///////////////////
    public static class CompressedBlockidIterator implements BlockidIterator
    {
        private int[] mBlockids;
        private int mOffset;

        public CompressedBlockidIterator(BTreeTextData data)
        {
            Text text = data.getText();
            // Decodes the whole list up front; next then just steps through the array.
            mBlockids = IntArrayXcoderFactory.getXcoder().decode(text.buf, text.start, text.length());
            mOffset = 0;
        }

        public boolean hasNext()
        {
            return mOffset < mBlockids.length;
        }

        public int next()
        {
            assert(hasNext());

            return mBlockids[mOffset++];
        }
    }
}
