/*
 * Holds the settings of a single account: its type, identity, reply and signature text, SMTP
 * server and protocol tracing flag, exposed through plain getters and setters.
 */
package st.ata.mc.applimpl;

import st.ata.mc.appl.Account;

class AccountImpl implements Account {

    /**
     * Shared empty string used as the starting value for the text fields.
     */
    private static final String EMPTY = "";

    protected final int mType;
    protected String mName;
    protected String mDisplayName;
    protected String mOrg;
    protected String mSignature;
    protected String mBcc;
    protected String mSmtpServer;
    protected String mReplyAddress;
    private boolean mPTFlag;

    /**
     * Apart from the type, all text fields start empty except the SMTP server, which stays null
     * until setSMTPServer is called; the tracing flag starts false. The type is fixed here and
     * cannot change later.
     */
    AccountImpl(int type) {
        mType = type;
        mReplyAddress = EMPTY;
        mSignature = EMPTY;
        mBcc = EMPTY;
        mSignature = EMPTY;
        mOrg = EMPTY;
        mDisplayName = EMPTY;
        mName = EMPTY;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getOrganization() {
        return mOrg;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getBcc() {
        return mBcc;
    }

    public String getSMTPServer() {
        return mSmtpServer;
    }

    public String getReplyAddress() {
        return mReplyAddress;
    }

    public boolean getProtocolTracingFlag() {
        return mPTFlag;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setOrganization(String org) {
        mOrg = org;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    public void setSMTPServer(String smtpSever) {
        mSmtpServer = smtpSever;
    }

    public void setReplyAddress(String replyAddress) {
        mReplyAddress = replyAddress;
    }

    public void setProtocolTracingFlag(boolean ptFlag) {
        mPTFlag = ptFlag;
    }
}
