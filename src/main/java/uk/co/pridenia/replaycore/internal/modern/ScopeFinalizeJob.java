/*
 * Pairs a finalize command with its scope id, idempotency key and operation id, and keeps a
 * thread-safe count of processing attempts.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScopeFinalizeJob {
    private final String scopeId;
    private final String idempotencyKey;
    private final String operationId;
    private final ScopeFinalizeCommand command;
    /**
     * Atomic so that concurrent callers of recordAttempt each get a distinct count.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    public ScopeFinalizeJob(String scopeId, String idempotencyKey, String operationId,
            ScopeFinalizeCommand command) {
        this(scopeId, idempotencyKey, operationId, command, 0);
    }

    /**
     * Lets a job resume from an earlier count; negative values are rejected and zero is allowed.
     */
    ScopeFinalizeJob(String scopeId, String idempotencyKey, String operationId,
            ScopeFinalizeCommand command, int initialAttempts) {
        this.scopeId = Objects.requireNonNull(scopeId, "scopeId");
        this.idempotencyKey = Objects.requireNonNull(idempotencyKey, "idempotencyKey");
        this.operationId = Objects.requireNonNull(operationId, "operationId");
        this.command = Objects.requireNonNull(command, "command");
        if (initialAttempts < 0) {
            throw new IllegalArgumentException("attempts must not be negative");
        }
        this.attempts.set(initialAttempts);
    }

    public String getScopeId() { return scopeId; }
    public String getIdempotencyKey() { return idempotencyKey; }
    public String getOperationId() { return operationId; }
    public ScopeFinalizeCommand getCommand() { return command; }
    public int getAttempts() { return attempts.get(); }

    /**
     * Returns the count after incrementing: a job created with 2 attempts returns 3.
     */
    int recordAttempt() {
        return attempts.incrementAndGet();
    }
}
