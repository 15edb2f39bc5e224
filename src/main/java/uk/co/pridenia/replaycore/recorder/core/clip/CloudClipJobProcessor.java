/*
 * Turns a queued clip job into a delivered watch link. The job's session id, time window, tick
 * window and optional follow id go to the Minter. DeathCamWebPrompt.preferredDeathTokenUrl turns
 * the mint result into a URL, and the Delivery then receives either that link or a failure notice
 * for the requester and target. The expedite hook runs after every process call, whether minting
 * produced a link, returned nothing or threw, and exceptions from the minter or delivery still
 * reach the caller once it has run.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.UUID;

public final class CloudClipJobProcessor implements ClipJobProcessor {

  /**
   * Shared hook used when the caller supplies none, so process can call expediteUpload without a
   * null check.
   */
  private static final ExpediteHook NO_EXPEDITE = new ExpediteHook() {
    @Override
    public void expediteUpload() {
      // default no-op
    }
  };

  private final Minter minter;
  private final Delivery delivery;
  private final String webViewerUrlTemplate;
  private final ExpediteHook expedite;

  public CloudClipJobProcessor(Minter minter, Delivery delivery, String webViewerUrlTemplate) {
    // Passes a null hook, which the main constructor replaces with NO_EXPEDITE.
    this(minter, delivery, webViewerUrlTemplate, null);
  }

  public CloudClipJobProcessor(Minter minter, Delivery delivery, String webViewerUrlTemplate,
      ExpediteHook expedite) {
    if (minter == null) {
      throw new IllegalArgumentException("minter must not be null");
    }
    if (delivery == null) {
      throw new IllegalArgumentException("delivery must not be null");
    }
    this.minter = minter;
    // A null template becomes empty and any other is trimmed. With an empty template,
    // preferredDeathTokenUrl skips the explicit-template route and relies on the minted watch URL
    // or the default template.
    this.webViewerUrlTemplate = webViewerUrlTemplate == null ? "" : webViewerUrlTemplate.trim();
    this.delivery = delivery;
    this.expedite = expedite == null ? NO_EXPEDITE : expedite;
  }

  @Override
  public void process(ClipJob job) throws Exception {
    try {
      // The follow UUID is passed to the minter as text, or as null when the job has none.
      String follow = job.followUuid() == null ? null : job.followUuid().toString();
      WatchLinkMintResult result = minter.mint(
          job.recordingSessionId(),
          job.windowStartEpochMs(),
          job.windowEndEpochMs(),
          job.windowStartTick(),
          job.windowEndTick(),
          follow);
      // A null mint result is reported to the requester as a failure, and no exception is raised.
      if (result == null) {
        delivery.deliverFailure(job.requesterUuid(), job.targetName());
        return;
      }
      String url = DeathCamWebPrompt.preferredDeathTokenUrl(webViewerUrlTemplate, result);
      // No usable URL counts as a failure too, for example a token of the wrong format or a remote
      // host on plain http.
      if (url == null || url.isEmpty()) {
        delivery.deliverFailure(job.requesterUuid(), job.targetName());
        return;
      }
      delivery.deliverLink(job.requesterUuid(), job.targetName(), url);
    } finally {
      try {
        // Runs on every exit path, including when mint or delivery throws. Errors from the hook
        // itself are swallowed, so they cannot replace the original exception.
        expedite.expediteUpload();
      } catch (Throwable ignored) {
        // Hook failures must not crash the clip-job pipeline.
      }
    }
  }

  /**
   * A null return means no link could be minted. Anything thrown here leaves process only after
   * the expedite hook has run.
   */
  @FunctionalInterface
  public interface Minter {
    WatchLinkMintResult mint(
        String recordingSessionId,
        long windowStartEpochMs,
        long windowEndEpochMs,
        long windowStartTick,
        long windowEndTick,
        String followUuid) throws Exception;
  }

  public interface Delivery {
    void deliverLink(UUID requesterUuid, String targetName, String url);
    void deliverFailure(UUID requesterUuid, String targetName);
  }

  public interface ExpediteHook {
    void expediteUpload();
  }
}
