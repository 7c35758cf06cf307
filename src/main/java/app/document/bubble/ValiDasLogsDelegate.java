/*
 * Forwards each tag and message pair, unchanged, to the session logger in a single call.
 */
package app.document.bubble;

import com.talbetro.logger.VDLogger;

/**
 * Receives the image-processing library's log lines (ValiDas.delegateLog) and writes them to the
 * session log.
 */
public class ValiDasLogsDelegate {

    public void log(String tag, String message) {
        VDLogger.logTag(tag, message);
    }
}
