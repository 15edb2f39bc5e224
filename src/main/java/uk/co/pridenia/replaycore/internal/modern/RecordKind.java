package uk.co.pridenia.replaycore.internal.modern;

/**
 * Kinds of external-subject records, each with its numeric code.
 */
public enum RecordKind {

    /**
     * Codes are fixed per kind and returned by getCode().
     */
    FRAME(240),
    KEYFRAME(241),
    EVENT(242),
    PRESENTATION(243),
    LIFECYCLE(244);

    private final int code;

    RecordKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
