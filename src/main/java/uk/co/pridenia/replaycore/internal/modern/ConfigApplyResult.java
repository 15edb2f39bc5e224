/*
 * Reports the outcome of applying configuration as a status (applied, next-recording,
 * restart-required or rejected), a list of affected keys and a reason code. For the two
 * key-bearing outcomes, the keys are filtered to names known to ManagedConfigSchema or
 * ManagedMessages, de-duplicated and sorted. A rejected result carries a reason code checked
 * against a fixed shape. Instances are immutable.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class ConfigApplyResult {

    private final String status;
    private final List<String> keys;
    private final String reason;

    private ConfigApplyResult(String status, List<String> keys, String reason) {
        this.status = status;
        // Copies the list and wraps it so callers cannot change a result's keys.
        this.keys = Collections.unmodifiableList(new ArrayList<String>(keys));
        this.reason = reason == null ? "" : reason;
    }

    public static ConfigApplyResult applied() {
        return new ConfigApplyResult(
                "applied",
                Collections.<String>emptyList(),
                "");
    }

    public static ConfigApplyResult nextRecording(Iterable<String> keys) {
        return build("next-recording", keys);
    }

    public static ConfigApplyResult restartRequired(Iterable<String> keys) {
        return build("restart-required", keys);
    }

    /**
     * Skips null keys and keeps only those known to the schema or the message table. It
     * de-duplicates them, then sorts them so the order does not depend on the input. For example,
     * ["b", "a", "b"] with both names known becomes ["a", "b"].
     */
    private static ConfigApplyResult build(String status, Iterable<String> keys) {
        LinkedHashSet<String> accepted = new LinkedHashSet<String>();
        if (keys != null) {
            for (String key : keys) {
                if (key == null) {
                    continue;
                }
                if (ManagedConfigSchema.findSetting(key) != null || ManagedMessages.get(key) != null) {
                    accepted.add(key);
                }
            }
        }
        List<String> list = new ArrayList<String>(accepted);
        Collections.sort(list);
        return new ConfigApplyResult(status, list, "");
    }

    public static ConfigApplyResult rejected(String reasonCode) {
        String code = reasonCode == null ? "CONFIG_REJECTED" : reasonCode.trim();
        // After trimming, the code must be 1 to 64 characters of uppercase letters, digits or
        // underscores. " bad code " trims to "bad code", fails the pattern and falls back to
        // CONFIG_REJECTED.
        if (code.isEmpty() || code.length() > 64 || !code.matches("[A-Z0-9_]+")) {
            code = "CONFIG_REJECTED";
        }
        return new ConfigApplyResult(
                "rejected",
                Collections.<String>emptyList(),
                code);
    }

    public String getStatus() {
        return status;
    }

    public List<String> getKeys() {
        return keys;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Every status other than "rejected" counts as accepted, including restart-required.
     */
    public boolean isAccepted() {
        return !"rejected".equals(status);
    }
}
