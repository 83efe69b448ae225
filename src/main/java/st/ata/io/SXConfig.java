package st.ata.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Writer;
import java.text.ParseException;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.FormatException;
import st.ata.util.AList;
import st.ata.util.SXAList;
import st.ata.util.SXParser;

/**
 * Reads and writes an AList as a configuration file (.csx) in the s-expression form of
 * {@link SXAList}, in UTF-8.
 */
public class SXConfig {

    public SXConfig() {
    }

    /** The AList in the file {@code path}, or null if there is no such file. */
    public AList getConfig(String path) {
        PushbackReader r;
        try {
            // FileNotFoundException is an IOException, so it must be caught first for a missing
            // file to map to null.
            r = new PushbackReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new FileReadException(0, e, path);
        }
        try {
            return new SXAList().readAList(r, new SXParser());
        } catch (IOException e) {
            throw new FileReadException(0, e, path);
        } catch (ParseException e) {
            throw new FormatException(0, e);
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                // nothing was written
            }
        }
    }

    /** Writes {@code config} to a temporary file, then renames it to {@code path}. */
    public void setConfig(String path, AList config) {
        // A failed write leaves path untouched. Only the .tmp file holds partial output, and the
        // next attempt overwrites it.
        File tmp = new File(path + ".tmp");
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                w.write(new SXAList().toSX(config));
                w.write('\n');
            } finally {
                // Closed before the rename so all bytes are flushed to the temporary file.
                w.close();
            }
        } catch (IOException e) {
            throw new FileWriteException(0, e, path);
        }
        // Reached only after the writer closed without error.
        FileUtils.checkedRenameTo(tmp, new File(path));
    }
}
