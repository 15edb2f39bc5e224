/*
 * Issues a token for a recorded death and carries it with its expiry instant.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.time.Instant;

public interface ReplayProvider {

    ReplayToken issueToken(KillRecord death) throws IOException, InterruptedException;

    final class ReplayToken {
        private final String token;
        private final Instant expiresAt;

        public ReplayToken(String token, Instant expiresAt) {
            if (token == null || token.trim().isEmpty()) {
                throw new IllegalArgumentException("token must not be empty");
            }
            this.token = token;
            // A blank token is rejected, but a valid token is stored untrimmed; a missing expiry
            // becomes the epoch instant.
            this.expiresAt = expiresAt == null ? Instant.EPOCH : expiresAt;
        }

        public String getToken() {
            return token;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }
    }
}
