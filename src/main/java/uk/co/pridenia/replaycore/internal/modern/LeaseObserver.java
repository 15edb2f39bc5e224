/*
 * Callback interface told when a lease is acquired, renewed or released, with the expiry passed on
 * acquire and renew.
 */
package uk.co.pridenia.replaycore.internal.modern;

public interface LeaseObserver {

    /** Observer that ignores every call. */
    LeaseObserver NOOP = new LeaseObserver() {
        @Override
        public void onAcquire(Object leaseId, long expiryMillis) {
            // No-op
        }

        @Override
        public void onRenew(Object leaseId, long expiryMillis) {
            // No-op
        }

        @Override
        public void onRelease(Object leaseId) {
            // No-op
        }
    };

    void onAcquire(Object leaseId, long expiryMillis);

    /**
     * Receives the updated expiry; onRelease carries none.
     */
    void onRenew(Object leaseId, long expiryMillis);

    void onRelease(Object leaseId);
}
