/*
 * Declares callbacks for a key being added, getting a new expiry, or being removed; NOOP ignores
 * all three for callers that want no notifications.
 */
package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Observer for added, replaced and removed expiring entries.
 */
public interface ExpiryObserver {

    void onAdded(Object key, long expiresAtMillis);

    void onReplaced(Object key, long expiresAtMillis);

    void onRemoved(Object key);

    ExpiryObserver NOOP = new ExpiryObserver() {
        @Override
        public void onAdded(Object key, long expiresAtMillis) {
        }

        @Override
        public void onReplaced(Object key, long expiresAtMillis) {
        }

        @Override
        public void onRemoved(Object key) {
        }
    };
}
