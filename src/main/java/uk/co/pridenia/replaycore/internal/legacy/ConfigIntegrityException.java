/*
 * Checked I/O exception that only passes a message and cause to IOException.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

public final class ConfigIntegrityException extends IOException {
  public ConfigIntegrityException(String message, Throwable cause) {
    super(message, cause);
  }
}
