package com.sun.identity.setup;

/**
 * Stand-in for the server's hook that it calls once its setup is complete.
 */
public interface SetupListener {

    void setupComplete();

}
