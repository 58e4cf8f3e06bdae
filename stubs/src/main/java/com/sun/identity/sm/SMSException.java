package com.sun.identity.sm;

/**
 * Stand-in for the server's exception for a failed configuration store access.
 */
public class SMSException extends Exception {
}
