package st.ata.mc.exim.mail.smtp;

/**
 * The server answered a command with a reply code the client did not expect.
 */
public class SMTPProtocolException extends SMTPException {
    private final String mCommand;
    private final int mReplyCode;
    private final String mReplyText;

    public SMTPProtocolException(String command, int replyCode, String replyText) {
        super(command + ": " + replyCode + " " + replyText);
        mCommand = command;
        mReplyCode = replyCode;
        mReplyText = replyText;
    }

    /** The command's verb, such as "RCPT". */
    public String getCommand() {
        return mCommand;
    }

    public int getReplyCode() {
        return mReplyCode;
    }

    public String getReplyText() {
        return mReplyText;
    }
}
