package com.hp.hpflow.exceptions;

/**
 * Exception thrown when the user has cancelled out of an operation.
 *
 */
public class UserCancelException extends Exception {
    /**
     * The message becomes the detail message returned by getMessage.
     */
    public UserCancelException(String message) {
        super(message);
    }
}
