/*
 * Checked exception for replay failures, carrying only a message.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class ReplayException extends Exception {
  private static final long serialVersionUID = 1L;

  public ReplayException(String message) {
    super(message);
  }
}
