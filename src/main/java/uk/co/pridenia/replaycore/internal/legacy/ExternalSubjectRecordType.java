/*
 * Names the five external-subject record kinds, each bound to a fixed integer wire code returned
 * by getWireCode.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public enum ExternalSubjectRecordType {
    FRAME(0xF0),
    KEYFRAME(0xF1),
    EVENT(0xF2),
    PRESENTATION(0xF3),
    LIFECYCLE(0xF4);

    private final int wireCode;

    ExternalSubjectRecordType(int wireCode) {
        this.wireCode = wireCode;
    }

    public int getWireCode() {
        return wireCode;
    }
}
