package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class ApplyResult {
  private final String status;
  private final List<String> keys;
  private final String rejectionCode;

  private ApplyResult(String status, List<String> keys, String rejectionCode) {
    this.status = status;
    // Copies the keys, so later changes to the caller's list do not show through.
    this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
    this.rejectionCode = rejectionCode == null ? "" : rejectionCode;
  }

  public static ApplyResult applied() {
    return new ApplyResult("applied", Collections.<String>emptyList(), "");
  }

  public static ApplyResult nextRecording(Iterable<String> keys) {
    return build("next-recording", keys);
  }

  public static ApplyResult restartRequired(Iterable<String> keys) {
    return build("restart-required", keys);
  }

  /**
   * Keeps only non-null keys known to either ManagedConfigSchema or ManagedMessageSchema.
   * Duplicates collapse, and the result is sorted so output is stable whatever the input order.
   */
  private static ApplyResult build(String status, Iterable<String> rawKeys) {
    LinkedHashSet<String> keys = new LinkedHashSet<>();
    if (rawKeys != null) {
      for (String key : rawKeys) {
        if (key != null
            && (ManagedConfigSchema.findSetting(key) != null
                || ManagedMessageSchema.findSchema(key) != null)) {
          keys.add(key);
        }
      }
    }
    ArrayList<String> sorted = new ArrayList<>(keys);
    Collections.sort(sorted);
    return new ApplyResult(status, sorted, "");
  }

  /**
   * The code is trimmed and must be 1–64 chars of A–Z, 0–9 and '_'. Anything else, including null,
   * becomes CONFIG_REJECTED.
   */
  public static ApplyResult rejected(String code) {
    String safeCode = code == null ? "CONFIG_REJECTED" : code.trim();
    if (safeCode.isEmpty() || safeCode.length() > 64 || !safeCode.matches("[A-Z0-9_]+")) {
      safeCode = "CONFIG_REJECTED";
    }
    return new ApplyResult("rejected", Collections.<String>emptyList(), safeCode);
  }

  public String getStatus() {
    return status;
  }

  public List<String> getKeys() {
    return keys;
  }

  public String getRejectionCode() {
    return rejectionCode;
  }

  /**
   * Every status except "rejected" counts as accepted, including restart-required.
   */
  public boolean isAccepted() {
    return !"rejected".equals(status);
  }
}
