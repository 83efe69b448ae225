package st.ata.mc.exim.imap;

import java.util.Vector;

/**
 * The server greeting response.
 */
public class GreetingResponse extends Response {
  /**
   * This is set during setType() when the greeting's second token ends with PREAUTH.
   */
  private boolean mIsPreAuth;

  /**
   * Constructor.
   * @param v  Response lines.
   */
  GreetingResponse(Vector v) {
    setType(v);
  }

  /**
   * Marks this greeting as a PreAuth greeting.
   */
  public void setAsPreAuth() {
    mIsPreAuth = true;
  }

  /**
   * Checks whether it is a PreAuth response.
   * @return  true if this greeting is a PreAuth greeting; false otherwise.
   */
  public boolean isPreAuth() {
    return mIsPreAuth;
  }
}
