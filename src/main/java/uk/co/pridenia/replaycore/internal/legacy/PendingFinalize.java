package uk.co.pridenia.replaycore.internal.legacy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One spooled finalize of a scope: the command, the operation it answers and how many cloud
 * attempts have failed so far. The count is re-spooled with the command, so it survives a restart.
 */
final class PendingFinalize {
    private final String scopeId;
    private final String idempotencyKey;
    private final String operationId;
    private final ScopeFinalizeCommand command;
    private final AtomicInteger attempts;

    PendingFinalize(String scopeId, String idempotencyKey, String operationId, ScopeFinalizeCommand command) {
        this(scopeId, idempotencyKey, operationId, command, 0);
    }

    PendingFinalize(String scopeId, String idempotencyKey, String operationId, ScopeFinalizeCommand command,
                    int attempts) {
        this.scopeId = scopeId;
        this.idempotencyKey = idempotencyKey;
        this.operationId = operationId;
        this.command = command;
        this.attempts = new AtomicInteger(attempts);
    }

    String getScopeId() {
        return scopeId;
    }

    String getIdempotencyKey() {
        return idempotencyKey;
    }

    String getOperationId() {
        return operationId;
    }

    ScopeFinalizeCommand getCommand() {
        return command;
    }

    int getAttempts() {
        return attempts.get();
    }

    /** Counts one more failed attempt and returns the new count. */
    int incrementAttempts() {
        return attempts.incrementAndGet();
    }
}
