package st.ata.mc.exim.mail.smtp;

import java.util.EventObject;

/**
 * Bytes of a message sent since the previous event.
 */
public class DataUploadEvent extends EventObject {
    private final int mUploadedBytes;

    /**
     * uploadedBytes counts bytes read from the message in one block, before CRLF and dot
     * additions.
     */
    public DataUploadEvent(Object source, int uploadedBytes) {
        super(source);
        mUploadedBytes = uploadedBytes;
    }

    public int getUploadedBytes() {
        return mUploadedBytes;
    }
}
