package st.ata.mc.exim.mail.smtp;

/**
 * Hears how many bytes of message data were sent.
 */
public interface DataUploadListener {
    /**
     * Called on the sending thread, once per block of up to 8192 bytes.
     */
    public void uploadProgress(DataUploadEvent event);
}
