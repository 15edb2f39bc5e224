/*
 * Picks a setting value from the environment first, then from the configured value, then the
 * fallback, treating blank strings as unset. The environment lookup is a function, so either the
 * process environment or a given map can supply it.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class EnvSettings {
    private final Function<String, String> env;

    public EnvSettings() {
        this(System::getenv);
    }

    public EnvSettings(Map<String, String> env) {
        this(Objects.requireNonNull(env, "env")::get);
    }

    EnvSettings(Function<String, String> env) {
        this.env = Objects.requireNonNull(env, "env");
    }

    /**
     * Values from the environment or the configuration come back trimmed, e.g. env "  " with
     * config " info " gives "info"; the fallback is returned as given, even null, and a null
     * envName skips the environment.
     */
    public String resolve(String envName, String configured, String fallback) {
        String fromEnv = trimToNull(envName == null ? null : env.apply(envName));
        if (fromEnv != null) {
            return fromEnv;
        }
        String fromConfig = trimToNull(configured);
        if (fromConfig != null) {
            return fromConfig;
        }
        return fallback;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
