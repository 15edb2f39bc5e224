/*
 * Declares the lifecycle of a scope addressed by an external id string: beginScope yields a
 * ReplayScope, updateScope changes it, and endScope completes with a FinalizeResult.
 * Scope-addressed events are optional; the default methods report no support and return stages
 * that have already failed.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Scope management and scope-addressed integration operations. */
public interface ReplayCoreMatchApi {

    CompletionStage<ReplayScope> beginScope(BeginScopeRequest request);

    CompletionStage<Void> updateScope(String scopeExternalId, ScopeUpdate update);

    CompletionStage<FinalizeResult> endScope(String scopeExternalId, EndScopeRequest request);

    /**
     * Callers check this once before using the two methods below, because their defaults never
     * succeed.
     */
    default boolean supportsScopeEvents() { return false; }

    default CompletionStage<Void> tagScopeEvent(String scopeExternalId, IntegrationBookmark bookmark) {
        CompletableFuture<Void> unsupported = new CompletableFuture<>();
        unsupported.completeExceptionally(new UnsupportedOperationException(
                "this ReplayCore build does not implement scope-addressed events; check "
                        + "ReplayCoreMatchApi#supportsScopeEvents() once at startup"));
        return unsupported;
    }

    /**
     * Fails with the same exception as tagScopeEvent, so one supportsScopeEvents check covers both
     * methods.
     */
    default CompletionStage<Void> recordScopeClip(String scopeExternalId, ScopeClipRequest request) {
        CompletableFuture<Void> unsupported = new CompletableFuture<>();
        unsupported.completeExceptionally(new UnsupportedOperationException(
                "this ReplayCore build does not implement scope-addressed events; check "
                        + "ReplayCoreMatchApi#supportsScopeEvents() once at startup"));
        return unsupported;
    }
}
