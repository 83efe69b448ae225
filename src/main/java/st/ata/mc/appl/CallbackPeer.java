/*
 * Implements Callback by handing each event to native code in a loaded library. It is constructed
 * with a long that is passed on to Peer. The static initializer picks and loads the library, then
 * calls initDll, all before any instance exists. Only interact has a Java body: it calls the
 * native doInteract, then turns a pending thread interrupt into InterruptedException.
 */
package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.Peer;

public class CallbackPeer extends Peer
        implements Callback
{
   static
   {
      // If this property names a library file, it takes precedence. System.load needs a full path,
      // while loadLibrary looks up a short name on java.library.path.
      String dll = System.getProperty("st.ata.mc.appl.dll");
      if( dll==null )
      {
         // Without that property, setting st.ata.mc.appl.debugdll to any value loads applcbd
         // instead of applcb.
         if( System.getProperty("st.ata.mc.appl.debugdll")!=null )
            System.loadLibrary("applcbd");
         else
            System.loadLibrary("applcb");
      }
      else
         System.load(dll);

      // This runs once, when the class is initialized, and only after the library has loaded,
      // because the native method must be linked first. If loading fails, an UnsatisfiedLinkError
      // is thrown and the class cannot initialize.
      initDll();
   }

   public CallbackPeer(long pointer)
   {
      super(pointer);
   }

   private static native void initDll();

   public native void newOperation( Operation op );

   public native void done( Operation op );

   public native void cancelled( Operation op );

   public native void failed( Operation op,
                              String    message );

   public native void authenticationFailed( Operation op,
                                            String    message );

   public native void error( Operation           op,
                             MailClientException exception );
   public native void reportMinorError( Operation op,
                                        String    message);

   public native void reportMajorStep( Operation op, String message);
   public native void reportMajorStep( Operation op,
                                       String    currentPhase,
                                       String    counterCategories[],
                                       int       currentCounts[],
                                       int       maxCounts[]);

   public native void reportMinorStep( Operation op,
                                       int       counts[]);

   public native void updateQueryResults( Operation op,
                                          String    docids[],
                                          String    things[]);

   public native void resetQueryCount( Operation op,
                                       String docids[]);

   public native void reportQueryCount( Operation op,
                                        String docids[],
                                        int counts[]);

   public native void reportPause( Operation op);

   public native void reportAccountConflict( Operation  op,
                                             Account existing,
                                             Account incoming);

   public AList interact( Operation     op,
                          AList l)
           throws InterruptedException
   {
      AList result = doInteract(op,l);
      // Thread.interrupted also clears the interrupt flag, so the interrupt surfaces exactly once,
      // as this exception. Any result computed in that case is discarded.
      if(Thread.interrupted())
         throw new InterruptedException();
      return result;
   }

   private native AList doInteract( Operation     op,
                                    AList l);

   public native void reportDuplicateCount( Operation op,
                                            int       count );

   public native void reportSaveDocID( Operation op,
                                       String docid,
                                       String where);
}
