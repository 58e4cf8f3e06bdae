package com.iplanet.sso;

/**
 * Stand-in for the server's exception for a failed single sign-on token check.
 */
public class SSOException extends Exception {
}
