package com.dralatec.sync;

import org.json.JSONObject;

/**
 * Decides how a conflict between the remote state and the local state is resolved.
 */
public interface IStateConflictResolver {
    public enum ConflictResolveStrategy { REMOTE, LOCAL, CUSTOM }

    public interface IStateConflictResolverCallback {
        public void onResolve(ConflictResolveStrategy resolveStrategy, JSONObject customState);
    }

    /**
     * The answer goes through the callback rather than a return value, so a resolver may answer
     * later.
     */
    public void resolveConflict(JSONObject remoteState, JSONObject currentState, JSONObject stateDiff, IStateConflictResolverCallback callback);

    /**
     * The default resolver: the remote state wins.
     */
    public IStateConflictResolver ResolveWithRemote = new IStateConflictResolver() {
        @Override
        public void resolveConflict(JSONObject remoteState, JSONObject currentState, JSONObject stateDiff, IStateConflictResolverCallback callback) {
            // Answers synchronously, before resolveConflict returns, and ignores all three states.
            callback.onResolve(ConflictResolveStrategy.REMOTE, null);
        }
    };
}
