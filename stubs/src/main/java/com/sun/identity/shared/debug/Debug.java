package com.sun.identity.shared.debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the server's debug log: hands on to the SLF4J logger of the same name.
 */
public class Debug {

    private final Logger logger;

    private Debug(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public static Debug getInstance(String name) {
        return new Debug(name);
    }

    public void error(String message, Object... params) {
        logger.error(message, params);
    }

}
