/*
 * Single-method callback that receives one int chunk key and returns nothing.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public interface IntCallback {

    void invoke(int chunkKey);
}
