package uk.co.pridenia.replaycore.api.plugin;

/** Operations for recordings with no match scope involved. */
public interface ReplayCoreTimelineApi {

    /**
     * The outcome comes back synchronously as a boolean, unlike the scope-addressed tagScopeEvent.
     */
    boolean tagTimelineEvent(IntegrationBookmark bookmark);
}
