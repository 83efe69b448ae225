/*
 * Logs the major steps, problems, completion and cancellation of a protocol operation at INFO
 * level, and prints fatal errors to standard error. Minor steps, duplicate counts, saved document
 * IDs, authentication failures and failure reasons are accepted but not recorded, and interaction
 * requests get no answer.
 */
package st.ata.mc.appl;

import java.util.logging.Logger;

import st.ata.util.AList;

/**
 * The default <code>ProtocolProgressListener</code> implementation.  Steps, problems and the end of the
 * operation are logged; fatal errors are printed to standard error.
 *
 */

public class SimpleProtocolProgressListener implements ProtocolProgressListener {

    /**
     * The logger is named after the ProtocolProgressListener interface, not this class, so logging
     * settings for that name control this output.
     */
    private static Logger LOGGER = Logger.getLogger(ProtocolProgressListener.class.getName());

    public SimpleProtocolProgressListener() {
    }

    public void authenticationFailed(String detail) {
    }

    /**
     * Only the message is logged; the step variables' units and ranges are ignored.
     */
    public void reportMajorStep(String message, int numVariables,
                                String[] variableUnits, int[] variableMinimums, int[] variableMaximums) {
        LOGGER.info("Major step: " + message);
    }

    public void reportMajorStep(String message) {
        LOGGER.info("Major step: " + message);
    }

    public void reportMinorStep(int[] variableValues) {
        // Ignore
    }

    public void reportMinorProblem(String msg, int[] variableValues) {
        LOGGER.info("Minor problem: " + msg);
    }

    public void reportMajorProblem(String msg, int[] variableValues) {
        LOGGER.info("Major problem: " + msg);
    }

    public AList interact(AList params) {
        // Returning null gives the caller no reply parameters for the interaction.
        return null;
    }

    public void reportDuplicateCount(int totalDups) {
        // Ignore
    }

    public void reportSaveDocID(String msg, String docID) {
        // Ignore
    }

    public void done() {
        LOGGER.info("Done");
    }

    public void reportFatalError(Throwable t) {
        // The stack trace goes to standard error, not to LOGGER.
        t.printStackTrace();
    }

    public void cancelled() {
        LOGGER.info("Cancelled");
    }

    public void failed(String reason) {
    }

}
