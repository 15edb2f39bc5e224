package uk.co.pridenia.replaycore.api.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The status effects active on an external subject, in order.
 */
public final class SubjectEffects {
    private static final SubjectEffects EMPTY = new SubjectEffects(Collections.<ExternalSubjectEffect>emptyList());

    private final List<ExternalSubjectEffect> values;

    /**
     * @param values active effects; null is treated as empty. The list is copied.
     */
    public SubjectEffects(final List<ExternalSubjectEffect> values) {
        this.values = values == null
                ? Collections.<ExternalSubjectEffect>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(values));
    }

    /** @return the shared instance with no effects */
    public static SubjectEffects empty() {
        return EMPTY;
    }

    /** @return immutable effects in order */
    public List<ExternalSubjectEffect> values() {
        return values;
    }
}
