/*
 * Declares a single no-argument callback, onSuccess, that returns nothing.
 */
package app.image;

public interface SuccessCallback {
    void onSuccess();
}
