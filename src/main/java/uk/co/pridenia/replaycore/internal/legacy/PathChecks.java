package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * File-system checks shared by the WAL writer.
 */
final class PathChecks {

    private PathChecks() {
    }

    /**
     * True only when the path is known not to exist. A path whose state cannot be determined (for
     * example an unreadable directory) is not reported absent, so its caller keeps tracking it.
     */
    static boolean isAbsent(Path path) {
        return Files.notExists(path, LinkOption.NOFOLLOW_LINKS);
    }
}
