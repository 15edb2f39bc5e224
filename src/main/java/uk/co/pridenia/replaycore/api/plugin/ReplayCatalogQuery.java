package uk.co.pridenia.replaycore.api.plugin;

/**
 * Filters and paging of a player's replay catalogue listing. Every value may be null, which leaves
 * that filter out.
 */
public final class ReplayCatalogQuery {
    private final AssetKind artifactKind;
    private final AssetRelationship viewerRelation;
    private final String category;
    private final String mode;
    private final String parentEvent;
    private final ProcessingState processingState;
    private final Integer limit;
    private final String cursor;

    /**
     * @param artifactKind kind of asset to list
     * @param viewerRelation the player's relationship to the listed assets
     * @param category replay category
     * @param mode game mode
     * @param parentEvent party event id the assets belong to
     * @param processingState processing state of the listed assets
     * @param limit page size; null leaves it to the provider
     * @param cursor continuation cursor from {@link ReplayCatalogPage#nextCursor()}
     */
    public ReplayCatalogQuery(final AssetKind artifactKind, final AssetRelationship viewerRelation,
            final String category, final String mode, final String parentEvent,
            final ProcessingState processingState, final Integer limit, final String cursor) {
        this.artifactKind = artifactKind;
        this.viewerRelation = viewerRelation;
        this.category = category;
        this.mode = mode;
        this.parentEvent = parentEvent;
        this.processingState = processingState;
        this.limit = limit;
        this.cursor = cursor;
    }

    public AssetKind artifactKind() {
        return artifactKind;
    }

    public AssetRelationship viewerRelation() {
        return viewerRelation;
    }

    public String category() {
        return category;
    }

    public String mode() {
        return mode;
    }

    public String parentEvent() {
        return parentEvent;
    }

    public ProcessingState processingState() {
        return processingState;
    }

    public Integer limit() {
        return limit;
    }

    public String cursor() {
        return cursor;
    }
}
