package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

/**
 * Sends the continuous death-cam frame feed to the self-hosted replay host named in the settings,
 * signed with its shared secret. The transfer is the shared replay-host uploader's.
 */
public final class DeathCamFrameUploader implements FrameSink {
    private final uk.co.pridenia.replaycore.internal.modern.DeathCamFrameUploader uploader;

    public DeathCamFrameUploader(DeathCamSettings settings) {
        this.uploader = new uk.co.pridenia.replaycore.internal.modern.DeathCamFrameUploader(
                settings.getReplayHostUri(), settings.getSharedSecret());
    }

    @Override
    public void writeFrame(byte[] payload, String tenantId, String replayId)
            throws IOException, InterruptedException {
        uploader.writeHeader(payload, tenantId, replayId);
    }

    @Override
    public void writeEntityFrame(byte[] payload, long mcTick, String tenantId, String replayId)
            throws IOException, InterruptedException {
        uploader.writeFrame(payload, mcTick, tenantId, replayId);
    }
}
