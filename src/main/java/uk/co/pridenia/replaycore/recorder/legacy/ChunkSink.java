package uk.co.pridenia.replaycore.recorder.legacy;

/** Ingest point for one captured chunk: [chunkX, chunkZ, payload, length]. */
interface ChunkSink {
    void accept(int chunkX, int chunkZ, byte[] payload, int length);
}
