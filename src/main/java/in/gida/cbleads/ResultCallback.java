/*
 * Receives a server response text, or null when none arrived.
 */
package in.gida.cbleads;

public interface ResultCallback {
    void onResult(String result);
}
