// Stand-in of the Paper server for this project's tests and runs: a plug-in's SLF4J logger.
package standin;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.Marker;
import org.slf4j.helpers.AbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The SLF4J face of a plug-in's java.util.logging logger, as Paper hands out with
 * {@code getSLF4JLogger()}: every call is formatted ({@code {}} placeholders) and passed on at the
 * matching level (trace FINEST, debug FINE, info INFO, warn WARNING, error SEVERE).
 */
public final class StandInSlf4jLogger extends AbstractLogger {

    private static final long serialVersionUID = 1L;

    private final transient Logger target;

    public StandInSlf4jLogger(final Logger target) {
        this.target = target;
        this.name = target.getName();
    }

    private static Level levelOf(final org.slf4j.event.Level level) {
        switch (level) {
            case ERROR:
                return Level.SEVERE;
            case WARN:
                return Level.WARNING;
            case INFO:
                return Level.INFO;
            case DEBUG:
                return Level.FINE;
            default:
                return Level.FINEST;
        }
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(final org.slf4j.event.Level level, final Marker marker,
            final String messagePattern, final Object[] arguments, final Throwable throwable) {
        target.log(levelOf(level), MessageFormatter.basicArrayFormat(messagePattern, arguments), throwable);
    }

    @Override
    public boolean isTraceEnabled() {
        return target.isLoggable(Level.FINEST);
    }

    @Override
    public boolean isTraceEnabled(final Marker marker) {
        return isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return target.isLoggable(Level.FINE);
    }

    @Override
    public boolean isDebugEnabled(final Marker marker) {
        return isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return target.isLoggable(Level.INFO);
    }

    @Override
    public boolean isInfoEnabled(final Marker marker) {
        return isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return target.isLoggable(Level.WARNING);
    }

    @Override
    public boolean isWarnEnabled(final Marker marker) {
        return isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return target.isLoggable(Level.SEVERE);
    }

    @Override
    public boolean isErrorEnabled(final Marker marker) {
        return isErrorEnabled();
    }
}
