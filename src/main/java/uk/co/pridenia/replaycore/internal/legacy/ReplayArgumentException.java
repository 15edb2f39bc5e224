/*
 * Unchecked exception for invalid arguments, carrying only a message.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class ReplayArgumentException extends RuntimeException {
  public ReplayArgumentException(String message) {
    super(message);
  }
}
