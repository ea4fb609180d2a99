/*
 * Callback through which the tasks started here hand back their string result.
 */
package co.com.fenranor.clickapp;

public interface AsyncLoginResponse {
    void asyncLoginResponse(String output);
}
