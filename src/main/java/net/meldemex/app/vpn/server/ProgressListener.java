/*
 * Callback receiving progress as an int percentage.
 */
package net.meldemex.app.vpn.server;

public interface ProgressListener {
    void onProgress(int percent);
}
