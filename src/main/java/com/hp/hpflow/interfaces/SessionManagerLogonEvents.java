/*
 * Listener for logon success, logon failure with a message, and logoff.
 */
package com.hp.hpflow.interfaces;

public interface SessionManagerLogonEvents {

    void logonSucceeded ();
    
    void logonFailed (String message);
    
    void loggedOff ();
    
}
