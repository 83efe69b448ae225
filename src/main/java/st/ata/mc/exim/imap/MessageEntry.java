package st.ata.mc.exim.imap;

/**
 * A message entry in the mail box list
 */
class MessageEntry {
	public MessageEntry(){
	}

	/**
	 * This constructor takes the sequence number, size in octets, and UID, in that order.
	 */
	public MessageEntry(int no,int sz,String uid){
		mMessageNo=no;
		mSize=sz;
		mUid=uid;
		}

	public int mMessageNo;
	public int mSize;
	public String mUid;
}//end class MessageEntry
