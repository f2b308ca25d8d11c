/*
 * Checked exception whose message is the error code that ServerConnect stores.
 */
package de.dalredor.evaarchiv.net;

public class ProtocolException extends Exception {

    public ProtocolException(){ super(); }

    public ProtocolException(String message){
        super(message);
    }
}
