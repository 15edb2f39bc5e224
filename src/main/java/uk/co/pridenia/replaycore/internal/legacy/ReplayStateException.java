/*
 * Unchecked exception for invalid state, carrying only a message.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class ReplayStateException extends RuntimeException {
  public ReplayStateException(String message) {
    super(message);
  }
}
