package velnorex.log;

import org.apache.log4j.Logger;

/**
 * Hands out the server's log4j logger; src/main/resources/log4j.properties configures it once.
 */
public class logger {

    public Logger getLog() {
        return Logger.getLogger("velnorex");
    }
}
