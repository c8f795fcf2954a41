/*
 * Callback that receives an exception raised by some operation.
 */
package pririzo.rawmessenger;

public interface ExceptionListener {
    void onException(Exception ex);
}
