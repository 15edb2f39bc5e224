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

  /** Nothing needed applying; counts as fully applied. */
  public static ApplyResult unchanged() {
    return applied();
  }

  /** No result was recorded yet; counts as fully applied. */
  public static ApplyResult empty() {
    return applied();
  }

  /**
   * The keys took effect as far as their apply modes allow: any restart-required setting makes
   * the result restart-required, else any next-recording setting next-recording; live settings
   * and messages alone leave it applied.
   */
  public static ApplyResult changed(Iterable<String> keys) {
    boolean restart = false;
    boolean nextRecording = false;
    if (keys != null) {
      for (String key : keys) {
        ManagedConfigSchema.SettingDefinition definition =
            key == null ? null : ManagedConfigSchema.findSetting(key);
        if (definition == null) continue;
        restart |= "restart-required".equals(definition.getApplyMode());
        nextRecording |= "next-recording".equals(definition.getApplyMode());
      }
    }
    if (restart) return restartRequired(keys);
    if (nextRecording) return nextRecording(keys);
    return build("applied", keys);
  }

  /** The revision could not be applied; same as {@link #rejected(String)}. */
  public static ApplyResult failed(String code) {
    return rejected(code);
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

  /** The rejection code, or "" for an accepted result. */
  public String getErrorCode() {
    return rejectionCode;
  }

  /** The reported keys whose settings take effect only after a restart. */
  public List<String> getRestartPaths() {
    ArrayList<String> paths = new ArrayList<>();
    for (String key : keys) {
      ManagedConfigSchema.SettingDefinition definition = ManagedConfigSchema.findSetting(key);
      if (definition != null && "restart-required".equals(definition.getApplyMode())) {
        paths.add(key);
      }
    }
    return Collections.unmodifiableList(paths);
  }

  /**
   * Every status except "rejected" counts as accepted, including restart-required.
   */
  public boolean isAccepted() {
    return !"rejected".equals(status);
  }
}
