/*
 * Deletes and renames files with retries, waiting longer before each retry, and offers checked
 * variants that throw MailClientException with the file's existence and access flags once every
 * attempt fails. Public overloads supply MAX_RETRIES and usually turn warning logs on; they funnel
 * into recursive private methods that carry an attempt count, log and sleep before each retry, and
 * give up once the count exceeds the limit. With MAX_RETRIES of 5 that means up to six attempts.
 */
package st.ata.io;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;

/** 
File related utility methods
*/
public abstract class FileUtils {

    private static final Logger LOGGER = 
        Logger.getLogger(FileUtils.class.getName());

    /**
     * Counts retries after the first attempt, so 5 allows six calls to delete or renameTo before
     * giving up.
     */
    private static int MAX_RETRIES = 5;
  
    public static void checkedDelete(final File file) {
      if (file==null) {
        throw new IllegalArgumentException("file is null");
      }
      // Warnings are always logged here; only deleteWithRetry(file, false) silences them.
      boolean deleted = deleteWithRetry(file, MAX_RETRIES, true);
      if (!deleted) {
         throw new MailClientException(0, new StringBuffer().append("Failed to delete file ")
                 .append(file.getPath()).append(" (").append(fileDetails(file)).append(")").toString());
      }
    }


  public static boolean deleteWithRetry(final File file) {
      return deleteWithRetry(file, MAX_RETRIES, true);
  }
  
  public static boolean deleteWithRetry(final File file, boolean logWarning) {
      return deleteWithRetry(file, MAX_RETRIES, logWarning);
  }
  
  private static boolean deleteWithRetry(final File file, 
                                         int maxRetries, 
                                         boolean logWarning) {
      return deleteWithRetry(file, maxRetries, 0, logWarning);
  }
  
  private static boolean deleteWithRetry(final File file, 
                                         int maxRetries, 
                                         int count, 
                                         boolean logWarning) {
      // Count 0 is the first attempt, so the test uses greater-than rather than equals to allow
      // maxRetries retries.
      if (count>maxRetries) {
          return false;
      }
      // The first attempt runs at once, with no warning and no wait.
      if (count>0) {
          if (logWarning) {
              LOGGER.warning(new StringBuffer().append("Retrying delete operation of file ")
                             .append(file.getPath()).append(" count:").append(count).toString());
          }
          sleepBeforeFileAccess(count);
      }
      boolean deleted = file.delete();
      if (!deleted) {
          // Recursion depth is bounded by maxRetries + 1 frames, so a small limit keeps the stack
          // shallow.
          return deleteWithRetry(file, maxRetries, count + 1, logWarning);
      } else {
          return true;
      }
  }
  
    public static void checkedRenameTo(File fromFile, File toFile) {
        if (fromFile==null) {
            throw new IllegalArgumentException("fromFile is null");
        }
        if (toFile==null) {
            throw new IllegalArgumentException("toFile is null");
        }
        // Null checks above come first so the message built on failure can call getPath on both
        // files.
        boolean renamed = renameToWithRetry(fromFile, toFile, MAX_RETRIES, true);
        if (!renamed) {
         throw new MailClientException(0, new StringBuffer().append("Failed to rename file ")
                 .append(fromFile.getPath())
                 .append("(").append(fileDetails(fromFile)).append(")")
                 .append(" to file ").append(toFile.getPath())
                 .append("(").append(fileDetails(toFile)).append(")").toString());
        }
    }

    public static boolean renameToWithRetry(final File fromFile, final File toFile) {
        return renameToWithRetry(fromFile, toFile, MAX_RETRIES, true);
    }
    
    public static boolean renameToWithRetry(final File fromFile, 
                                            final File toFile, 
                                            boolean logWarning) {
      return renameToWithRetry(fromFile, toFile, MAX_RETRIES, logWarning);
      
    }
    
    private static boolean renameToWithRetry(final File fromFile, 
                                            final File toFile, 
                                            int maxRetries, 
                                            boolean logWarning) {
      return renameToWithRetry(fromFile, toFile, maxRetries, 0, logWarning);
    }
  
    private static boolean renameToWithRetry(final File fromFile, final File toFile, int maxRetries, 
            int count, boolean logWarning) {
        // Same limit rule as for delete: attempts run with count 0 through maxRetries.
        if (count>maxRetries) {
            return false;
        }
        if (count>0) {
            if (logWarning) {
                LOGGER.warning(new StringBuffer().append("Retrying renameTo operation from file ").append(fromFile.getPath())
                               .append(" to file ").append(toFile.getPath()).append(" count:").append(count).toString());
            }
            sleepBeforeFileAccess(count);
        }
        boolean rename = fromFile.renameTo(toFile);
        if (!rename){
            return renameToWithRetry(fromFile, toFile, maxRetries, count + 1, logWarning);
        } else {
            return true;
        }
    }

    /**
     * Waits 10 ms shifted left count - 1 times: count 1 waits 10 ms, count 3 waits 40 ms, and five
     * retries wait 310 ms in total. An interrupt is only logged, and the next attempt goes ahead
     * at once.
     */
    private static void sleepBeforeFileAccess(int count) {
        //basic exponential backoff algorithm 10,20,40,80,160...msec
        long msec = 10;
        for (int i=1;i<count; i++) {
            msec = msec<<1;
        }
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "fileutil sleep interrupted", e);
        }
    }
    
    /**
     * Produces text like "exists:true canRead:true canWrite:false", read after the last attempt,
     * so it shows the file's state at the time of failure.
     */
    private static String fileDetails(File file) {
      return new StringBuffer().append("exists:").append(file.exists())
                                        .append(" canRead:").append(file.canRead())
                                        .append(" canWrite:").append(file.canWrite()).toString();
    }
    
    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an Error, so callers need
     * no catch clause.
     */
    static Class classForName(String name)
    {
      try
      {
      return Class.forName(name);
      } catch(ClassNotFoundException e)
      {
            throw new NoClassDefFoundError(e.getMessage());
      }

    }

}
