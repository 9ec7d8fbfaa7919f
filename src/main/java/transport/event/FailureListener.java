/*
 * Single-method callback taking an Exception; EventTransport.send receives one.
 */
package transport.event;

public interface FailureListener
{
    void onFailure(Exception e);
}
