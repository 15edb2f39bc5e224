/*
 * Declares how a token is issued for a death record. IssuedToken pairs a non-blank token with its
 * expiry, and DeathCamRecorder reports both values and builds the watch command from the token.
 */
package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.io.IOException;
import java.time.Instant;

/**
 * Provides replay tokens for viewing through the watch command.
 */
public interface TokenProvider {
    IssuedToken issueToken(DeathRecord death) throws IOException, InterruptedException;

    final class IssuedToken {
        private final String token;
        private final Instant expiresAt;

        public IssuedToken(String token, Instant expiresAt) {
            if (token == null || token.trim().isEmpty()) {
                throw new IllegalArgumentException("token must not be empty");
            }
            this.token = token;
            // A null expiry becomes Instant.EPOCH, so getExpiresAt never returns null and the
            // recorder then reports 0 ms.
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
