package uk.co.pridenia.replaycore.internal.modern;

/**
 * Packs one death-cam frame for the replay host: a 4-byte prefix followed by the JSON body. The
 * prefix is the frame type (0 header, 1 entity frame) in one byte, then the tick in three
 * big-endian bytes, which is why ticks must fit in 24 bits.
 */
public final class DeathCamFramePacker {

    private static final int PREFIX_BYTES = 4;

    private DeathCamFramePacker() {
    }

    public static byte[] encodeFrame(int type, int tick, byte[] body) {
        byte[] payload = body == null ? new byte[0] : body;
        byte[] frame = new byte[PREFIX_BYTES + payload.length];
        frame[0] = (byte) type;
        frame[1] = (byte) (tick >>> 16);
        frame[2] = (byte) (tick >>> 8);
        frame[3] = (byte) tick;
        System.arraycopy(payload, 0, frame, PREFIX_BYTES, payload.length);
        return frame;
    }
}
