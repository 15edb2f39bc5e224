/*
 * Supplies the token and expiry that DeathCamService puts into a successful outcome.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.time.Instant;

/**
 * Registers a death-cam session for a death and returns its token and expiry.
 */
public interface DeathCamSessionRegistrar {
    DeathCamSession register(KillEvent death) throws IOException, InterruptedException;

    final class DeathCamSession {
        private final String token;
        private final Instant expiresAt;

        public DeathCamSession(String token, Instant expiresAt) {
            // Blank tokens are rejected, so a session always has a usable token.
            if (token == null || token.trim().isEmpty()) {
                throw new IllegalArgumentException("token must not be empty");
            }
            this.token = token;
            // A null expiry becomes the epoch, which DeathCamService reports as expiresAt 0.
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
