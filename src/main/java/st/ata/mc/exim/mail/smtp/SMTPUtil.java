/*
 * Sends log messages about mail sending to one logger named after this package, so that logger's
 * level and handlers apply to them.
 */
package st.ata.mc.exim.mail.smtp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of mail sending.
 */
public class SMTPUtil {
    private static final Logger LOGGER = Logger.getLogger(SMTPUtil.class.getPackage().getName());

    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }
}
