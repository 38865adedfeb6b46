/*
 * Callback interface for a flash write's percentage progress and its text messages.
 */
package org.allebex.esp32.io;

/**
 * Receives the progress of a flash write in percent and informational messages.
 */
public interface ProgressCallback {

    void onProgress(float pct);

    void onInfo(String value);
}
