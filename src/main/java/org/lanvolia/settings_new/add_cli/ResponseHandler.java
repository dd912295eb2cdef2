/*
 * Callback interface with one method that receives an error code string.
 */
package org.lanvolia.settings_new.add_cli;

public interface ResponseHandler {
    void onResult(String errorCode);

}
