/*
 * Callback interface with one method reporting a boolean setMeshIdResult outcome.
 */
package com.clj.fastble.callback;

public interface BleMeshIdCallback {
    void setMeshIdResult(boolean isSuccess);
}
