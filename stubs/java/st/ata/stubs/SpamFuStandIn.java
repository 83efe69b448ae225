package st.ata.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for the spam engine that the Windows library "jspamfu" reaches for
 * st.ata.util.SpamFu. The stand-in library built from stubs/jspamfu.c hands SpamFu's native
 * calls to this class, which classifies and learns with bogofilter (Debian package bogofilter),
 * keeping its word list in the folder named by the system property jspamfu.directory
 * (~/.bogofilter without it). A checked message comes back with the header "X-Spam-Flag: YES"
 * when bogofilter finds it spam, "NO" otherwise.
 */
public class SpamFuStandIn {

    /** The verdicts, by bogofilter's exit code. */
    private static final String[] VERDICTS = {"spam", "ham", "unsure"};

    private final File mDir;
    private String mMessage;
    private String mRewritten;

    private SpamFuStandIn(File dir) {
        mDir = dir;
    }

    /** The engine, with an empty word list if it had none; null when bogofilter cannot make one. */
    public static SpamFuStandIn open() {
        SpamFuStandIn engine = new SpamFuStandIn(new File(System.getProperty("jspamfu.directory",
            new File(System.getProperty("user.home"), ".bogofilter").getPath())));
        return engine.wordlist().exists() || engine.reset() ? engine : null;
    }

    /** Sets the message that isSpam, rewriteMail and learn work on. */
    public boolean setMessage(String message) {
        mMessage = message;
        return true;
    }

    /** Classifies the message: "spam", "ham" or "unsure"; null when bogofilter fails. */
    public String isSpam() {
        int code = run(mMessage, new String[] {"bogofilter", "-d", mDir.getPath(), "-p", "--spam-header-name=X-Spam-Flag",
                                               "--header-format=%h: %c", "--spamicity-tags=YES,NO,NO"});
        return code >= 0 && code < VERDICTS.length ? VERDICTS[code] : null;
    }

    /** The message isSpam classified, with its verdict header. */
    public String rewriteMail(String head) {
        return mRewritten;
    }

    /** Learns the message as "spam" or "ham"; returns which, or null when that fails. */
    public String learn(String spamOrHam) {
        String option = spamOrHam.equals("spam") ? "-s" : spamOrHam.equals("ham") ? "-n" : null;
        return option != null && run(mMessage, new String[] {"bogofilter", "-d", mDir.getPath(), option}) == 0
            ? spamOrHam : null;
    }

    /** Forgets all that was learned: the word list starts empty. */
    public boolean reset() {
        mDir.mkdirs();
        wordlist().delete();
        return run("", new String[] {"bogoutil", "-l", wordlist().getPath()}) == 0;
    }

    private File wordlist() {
        return new File(mDir, "wordlist.db");
    }

    /** Runs the command on the input; returns its exit code, -1 when it cannot run. */
    private int run(String input, String[] command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            OutputStream in = p.getOutputStream();
            in.write(input.getBytes());
            in.close();
            mRewritten = new String(p.getInputStream().readAllBytes());
            return p.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
