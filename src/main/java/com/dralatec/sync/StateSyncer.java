/*
 * Keeps the state held by the registered sync components in step with a server copy, and streams
 * local changes to it as live events. startSync checks canStartOperation and then syncState, which
 * picks one of three paths from the stored and current uid: overwrite the server with local state,
 * clear local state, or run StateSyncTask. StateSyncTask posts to the connect endpoint and then
 * either takes the server state or resolves conflicts by diffing it against a saved dump or the
 * current local state. sendEvent sends an event at once only when the state is synced and the
 * cache is empty; otherwise it caches the event, and processCache sends cached events one at a
 * time. The shared flags operationRunning, stateSynced and processingCache control what may run, a
 * main-looper handler sends keep-alive touches, and a 403 response turns the whole syncer off for
 * the rest of the process.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.EventCache;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayRequests;
import com.dralatec.highway.UIDType;
import com.dralatec.highway.net.ConnectivityReceiver;
import com.dralatec.highway.net.HighwayHttpClient;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.sync.components.SyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for communicating with the server to reach
 * synchronization in State Sync.
 */

public class StateSyncer {

	/**
	 * Set only by shutdown and never cleared here, so once true every operation, event and state
	 * request returns early.
	 */
	private boolean syncDisabled = false;
	/**
	 * True from the start of a sync or reset until it ends, so canStartOperation refuses a second
	 * one; the task's finally block, the resolver callback, overrideServerState and the failure
	 * handlers clear it.
	 */
	boolean operationRunning = false;

	/**
	 * Written only through setSynced and shutdown; while false, sendEvent caches instead of
	 * sending and processCache leaves the cache alone.
	 */
	private boolean stateSynced = false;
	/**
	 * Latched true by the first successful sync and cleared by a disconnect or shutdown; syncState
	 * takes the social-connect override path only while it is true.
	 */
	private boolean readyToSync = false;

	/**
	 * Works as a lock so that only one cached event is in flight; each branch that ends a cached
	 * send sets it back to false.
	 */
	private boolean processingCache = false;

	/**
	 * Events the server has not accepted yet; whether it is empty decides between sending directly
	 * and caching, and between taking the server state and resolving conflicts.
	 */
	private EventCache liveEvents = null;

	/**
	 * The uid seen in the last sync, restored from KeyValueStorage at construction so that a uid
	 * switch between runs is detected.
	 */
	private String dralatecUid = null;

	private UIDType uidType = null;
	/**
	 * Persisted under its own key, so once a social uid has been seen the flag stays set across
	 * restarts.
	 */
	private boolean socialUidArrived = false;

	/**
	 * Makes a 409 response log the user out only once, until markSocialUidArrived resets it.
	 */
	private boolean alreadyConnectedElsewhere = false;

	/**
	 * Milliseconds between touch requests; the connect response replaces the default with its
	 * aliveTimeout value, which is given in seconds.
	 */
	private long aliveTimeout = 60000;
	
	// Posts the periodic touch request to the server, every aliveTimeout milliseconds.
	private Handler handler = new Handler(Looper.getMainLooper());

	private static StateSyncer instance = null;

	/**
	 * Creation happens under the class lock, so racing callers still share one instance.
	 */
	public static StateSyncer getInstance() {
		synchronized (StateSyncer.class) {
			if (instance == null) {
				instance = new StateSyncer();
			}
		}

		return instance;
	}

	/**
	 * Bus registration lets onAppToBackgroundEvent receive events, and loading the persisted uid
	 * gives uidChanged something to compare against from the first sync on.
	 */
	private StateSyncer() {
		liveEvents = new EventCache("SYNCLiveEvents", "sync.event.");

		BusProvider.getInstance().register(this);

		loadUid();
		loadSocialUidArrived();
	}

	public synchronized void startSync() {
		DralatecUtils.LogDebug(TAG, "Starting sync of StateSyncer");

		if (!canStartOperation()) {
			return;
		}

		// Marking the state unsynced first means events sent during the sync are cached and
		// processCache waits until the sync settles.
		setSynced(false);
		operationRunning = true;
		syncState();
	}

	/**
	 * The event is built and sent on a new thread so that the caller never waits on the network.
	 */
	public void sendEvent(final String eventName, final JSONObject extra) {
		if (syncDisabled) {
			DralatecUtils.LogError(TAG, "Unable to send state sync event, since state sync is disabled");
			return;
		}

		DralatecUtils.LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: " + extra);

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject postData = buildEventData(eventName, extra);
				if (postData == null) {
					DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
					return;
				}

				// Requiring an empty cache keeps event order, because a new event is never sent
				// ahead of older cached ones; an event whose post data lacks a uid is always
				// cached.
				if (liveEvents.isEmpty() && stateSynced && HighwayRequests.hasUid(postData)) {
					LiveEventSender liveEventSender = new LiveEventSender();
					// The false flag marks a direct send, so if it fails, postEvent caches the
					// event instead of releasing the cache lock.
					HighwayRequests.executeTask(liveEventSender, postData, false);
				} else {
					cacheEvent(postData, true);
				}
			}
		}).start();
	}

	public synchronized void resetState() {
		// A reset needs a synced state as well as the usual preconditions, since it is followed by
		// a full overwrite of the server state.
		if (!canStartOperation() || !stateSynced) {
			DralatecUtils.LogDebug(TAG, "Unable to reset state, since either not ready or state is not synced");
			return;
		}

		operationRunning = true;
		
		notifyResetStarted();

		HighwayRequests.sendRequest("hotlanes/state/reset", new HighwayRequests.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// After the server confirms the reset, the components are cleared and their state
				// is sent as the new server state, and overrideStateOnServer also clears cached
				// events and ends the operation.
				clearLocalState();
				overrideStateOnServer(new Runnable() {
					@Override
					public void run() {
						notifyResetFinished();
					}
				});
			}

			@Override
			public void onFailure(String errorMessage, HttpResponse response) {
				notifyResetFailed(StateSyncErrorCode.SERVER_ERROR, errorMessage);
				// Passing true makes a 409 also post a sync-failed event, on top of the
				// reset-failed one posted above.
				handleErrorStatus(response, true);
				operationRunning = false;
			}

			@Override
			public void preparePostData(JSONObject data) {
				// nothing to add for a reset request
			}
		});
		
		// Restarts the keep-alive timer from now, since a request has just gone out.
		scheduleTouch();
	}

    /**
     * Notifies this system that the network is disconnected, so it will save
     * a state dump and mark the state as not synced.
     */
    public void onNetworkDisconnected() {
        DralatecUtils.LogDebug(TAG, "Network was disconnected");

        if (syncDisabled) {
            DralatecUtils.LogError(TAG, "Unable process network disconnection, since state sync is disabled");
            return;
        }

        // Clearing both flags lets the next startSync begin anew after reconnecting, and stops the
        // social override path until a sync succeeds.
        readyToSync = false;
        operationRunning = false;

        setSynced(false);

        // saveStateDump keeps an existing dump, so the dump holds the state from when sync was
        // first lost, which resolveConflicts later diffs against.
        saveStateDump();
    }

    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent appToBackgroundEvent) {
        // A null uid means the stop request goes out for whatever uid DralatecHighway holds now.
        sendStopSync(null);
    }
    
    /**
     * With an explicit uid the stop is sent for that uid (syncState passes the old uid on a
     * switch); clearing the handler cancels any pending touch, so callers that want touches again
     * must call scheduleTouch.
     */
    private synchronized void sendStopSync(String dralatecUid) {
    	DralatecUtils.LogDebug(TAG, "Sending stop-sync for uid=" + dralatecUid);

        if (dralatecUid != null) {
            postStateRequest("hotlanes/state/stop", dralatecUid);
        } else {
	        sendStateRequest("hotlanes/state/stop");
        }
    	
	    handler.removeCallbacksAndMessages(null);
    }

	/**
	 * Checked in order: sync disabled, another operation running, then no uid from DralatecHighway
	 * yet; any of these refuses the operation.
	 */
	private synchronized boolean canStartOperation() {
		if (syncDisabled) {
			DralatecUtils.LogError(TAG, "Unable to start operation, since sync it's disabled");
			return false;
		}

		if (operationRunning) {
			DralatecUtils.LogDebug(TAG, "Couldn't start operation, since sync already running");
			return false;
		}

		// A sync or reset can't start without a UID; DralatecHighway supplies it once connected.
		if (TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
			DralatecUtils.LogDebug(TAG, "Unable to start operation without a UID, waiting for connection");
			return false;
		}

		return true;
	}

	/**
	 * Example: stored uid A (SOCIAL) and current uid B (SOCIAL) sends stop for A, saves B, clears
	 * local state and runs the connect task; if B were DEVICE_ONLY, the local state would instead
	 * be pushed to the server under B.
	 */
	private synchronized void syncState() {
		notifySyncStarted();

		// uidChanged is false when no uid was ever stored, so a first run goes to the else branch.
		if (uidChanged()) {
            sendStopSync(dralatecUid);

            scheduleTouch();
			// Captured before saveUid overwrites uidType with the current type.
			UIDType lastUIDType = uidType;

			saveUid();

			if (DralatecHighway.getInstance().getUIDType() == UIDType.DEVICE_ONLY) {
				// A device uid replaced the previous uid: push the local state to the server.
				DralatecUtils.LogDebug(TAG, "Got a device uid while having a UID already");

                // saveUid has just run, so this.dralatecUid is the new uid and the local state is
                // written to the server under it.
                overrideStateOnServer(this.dralatecUid, new Runnable() {
                    @Override
                    public void run() {
                        notifyEmptySyncFinished();
                    }
                });
			} else {
				// A switch from one social uid to another starts the connect task from an empty
				// local state.
				if (lastUIDType == UIDType.SOCIAL && DralatecHighway.getInstance().getUIDType() == UIDType.SOCIAL) {
					clearLocalState();
				}

				runStateSyncTask();
			}
		} else {
			// On first run nothing is stored yet, so the current uid and type are saved for later
			// comparisons.
			if (TextUtils.isEmpty(dralatecUid)) {
				saveUid();
			}

			// All four conditions must hold: a social uid was seen in an earlier sync, a sync has
			// succeeded since the last disconnect, and the current uid is social and comes from a
			// social connect.
			if (isSocialUidArrived() && readyToSync &&
					DralatecHighway.getInstance().getUIDType() == UIDType.SOCIAL &&
					DralatecHighway.getInstance().isSocialConnect()) {

				clearLocalState();
				// The cleared local state is sent as the server state, and the finish event lists
				// every component as updated.
				overrideStateOnServer(new Runnable() {
					@Override
					public void run() {
						notifySyncFinishedWithComponents();
					}
				});
			} else {
				runStateSyncTask();
			}
		}

		// Recorded only after the branch above, so isSocialUidArrived there reflects earlier syncs
		// only.
		if (DralatecHighway.getInstance().getUIDType() == UIDType.SOCIAL) {
			markSocialUidArrived();
		}
	}

	// CHECKSTYLE:OFF *
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private class StateSyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... objects) {
			// Runs on the background thread of the AsyncTask, so the blocking HTTP call below is
			// allowed.
			runSync();
			return null;
		}

		private void runSync() {
			// Without network the sync fails at once, and operationRunning is cleared here because
			// the finally block below is never reached.
			if (!ConnectivityReceiver.isNetworkAvailable()) {
				notifySyncFailed(StateSyncErrorCode.SERVER_ERROR, "Unable to perform state sync since network is unavailable");
				operationRunning = false;
				return;
			}

			// Stays false unless conflict resolution continues, and the finally block then clears
			// operationRunning.
			boolean resolvingConflicts = false;
			try {
				JSONObject postData = HighwayRequests.buildPostData();
				HttpResponse response = HighwayHttpClient.post(postData, HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/connect"));

				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					String responseStr = EntityUtils.toString(response.getEntity());
					DralatecUtils.LogDebug(TAG, "(AsyncStateSyncer) Got a success response from server with data: " + responseStr);
					JSONObject responseJson = new JSONObject(responseStr);

					// The server gives seconds, e.g. aliveTimeout 30 becomes 30000 ms; a missing
					// field keeps 60 seconds.
					aliveTimeout = TimeUnit.SECONDS.toMillis(responseJson.optInt("aliveTimeout", 60));
					scheduleTouch();

					JSONObject state = responseJson.optJSONObject("state"); // the remote state
					// Entries in needed take the form "sync.<key>" and name the local values the
					// server asks to receive.
					JSONArray needed = responseJson.optJSONArray("needed");
					
					// If there are no conflicts, we'll be able to just reset our local state to the remote state so
					// we'll do so.
					if (hasNoConflicts(needed) || liveEvents.isEmpty()) {
						// The local values the server needs are sent before applyState overwrites
						// the local state.
						resetWithServerState(state, needed);

						// The cached events are dropped because the local state now follows the
						// server state.
						if (!liveEvents.isEmpty()) {
							// Drop the cached events, the local state now follows the server state.
							liveEvents.clear();
						}

						// setSynced(true) also deletes the state dump, which no longer describes
						// unsent changes.
						setSynced(true);
					} else {
						// It is true that we've got a conflict, but maybe we won't need to go out of our way and notice
						// the user just yet. Instead, we'll diff the states and search our cache to prove there are
						// changes that actually happened on the client side. In that case only we'll call for resolve.
						DralatecUtils.LogDebug(TAG, "There are conflicts between local state and remote state, trying to resolve");
						resolveConflicts(state, needed);
						resolvingConflicts = true;
					}
				} else {
					// Stays -1 when no response arrived, which errorCodeFor maps to SERVER_ERROR.
					int statusCode = -1;
					if (response != null) {
						statusCode = response.getStatusLine().getStatusCode();
					}

					notifySyncFailed(errorCodeFor(response), "Got a server error or status code different than 200 or no response: "+statusCode);
					// handleResponse passes false, so a 409 here does not post a second failure
					// event.
					handleResponse(response);
				}
			} catch (Exception exc) {
				// Also covers a response body that is not valid JSON; operationRunning is still
				// cleared by the finally block.
				notifySyncFailed(StateSyncErrorCode.GENERAL_ERROR, "Unable to sync state " + exc.getLocalizedMessage());
			} finally {
				if (!resolvingConflicts) {
					operationRunning = false;
				}
			}
		}

		/**
		 * Each component must report no conflict; with no components registered the result is
		 * true.
		 */
		private boolean hasNoConflicts(JSONArray needed) {
			for (SyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
				if (!component.hasNoConflicts(needed)) {
					return false;
				}
			}

			return true;
		}

		private void resetWithServerState(JSONObject state, JSONArray needed) {
			sendLocalState(needed);
			applyState(state);
		}

		/**
		 * Only FAILED and FINISHED_UPDATED results are listed; any other result puts the component
		 * in neither list.
		 */
		private void applyState(JSONObject state) {
			DralatecUtils.LogDebug(TAG, "Resetting local state with state " + state);

			List<String> finishedUpdated = new ArrayList<String>();  // Successfully updated components
			List<String> finishedFailed = new ArrayList<String>();   // Failing components

			for (SyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
				// We loop through all active components and let them reset its own state
				// and tell us what it did so we can later tell the user.
				SyncComponent.ResetResult result = component.resetState(state);

				if (result == SyncComponent.ResetResult.FAILED) {
					finishedFailed.add(component.getName());
				} else if (result == SyncComponent.ResetResult.FINISHED_UPDATED) {
					finishedUpdated.add(component.getName());
				}
			}

			// Failure is reported only when every component failed, e.g. 3 of 3; with 2 of 3
			// failed, the finish event carries both lists. With no components, 0 equals 0 and
			// failure is reported.
			if (finishedFailed.size() == DralatecSync.getInstance().getSyncComponents().size()) {
				// sync failed for all components
				notifySyncFailed(StateSyncErrorCode.UPDATE_STATE_ERROR, "Unable to update state for: " + finishedFailed.toString());
			} else {
				notifySyncFinished(finishedUpdated, finishedFailed);
			}
		}

		private void resolveConflicts(JSONObject remote, JSONArray needed) {
			// loadStateDump also deletes the stored dump, so each dump is compared at most once.
			JSONObject dumpedState = loadStateDump(); // the previous state before last live

			if (dumpedState == null) { // No dump to compare against, resolve against the current state
				DralatecUtils.LogDebug(TAG, "That's weird no dump but have cached events, will resolve against current state");
				resolveAgainstServer(remote, needed);
			} else {
				// Okay, but we have a dump. So maybe no changes happened and we've got an easy fix...

				JSONObject fromDump = extractNeeded(dumpedState, needed);

				// To make sure a change really happened, we compare what we have now with what we had
				// before last live event (saved in the dump).
				JSONObject diffState = diffStates(remote, dumpedState);
				// extractNeeded has already removed the needed keys from the dump, so they are
				// left out of the diff; a null result, which includes an internal diff error, is
				// treated as no change.
				if (diffState == null || diffState.length() == 0) {  // No change happened!
					DralatecUtils.LogDebug(TAG, "State has not changed since last live, sending my cache");

					// Set before processCache is called, since processCache does nothing while the
					// state is unsynced.
					setSynced(true);

					// To continue and send our cache we send needed from the dump to the server.
					// When we finish, will send our cache too.
					if (fromDump.length() > 0) {
						// The cache is sent only after the server accepts the needed values from
						// the dump; with a null failure callback, a failed send leaves the events
						// cached.
						sendStateToServer(fromDump, new Runnable() {
							@Override
							public void run() {
								StateSyncer.this.processCache();
							}
						}, null);

						// Example: needed ["sync.a", "sync.b"] with "a" already sent leaves
						// ["sync.b"], so sendLocalState does not send "a" again.
						needed = removeSentFromNeeded(needed, fromDump);
					} else {
						StateSyncer.this.processCache();
					}

					sendLocalState(needed);
					notifyEmptySyncFinished();

					// The operation ends here, even though the sends above may still be pending.
					operationRunning = false;
				} else {
					// Changes actually did take place... We need to diff what we have vs what came from the server to see if conflicts.
					DralatecUtils.LogDebug(TAG, "State has changed since last live, will resolve against current state "+diffState.toString());
					resolveAgainstServer(remote, needed);
				}
			}
		}

		private void resolveAgainstServer(final JSONObject remote, final JSONArray needed) {
			DralatecUtils.LogDebug(TAG, "Trying to find conflicts with current state");

            // build local state
            final JSONObject local = fetchCurrentState();
            // extractNeeded removes the needed keys from local in place, so both the diff and any
            // later use of local leave those keys out.
            extractNeeded(local, needed);

			final JSONObject diffState = diffStates(remote, local);

			if (diffState != null && diffState.length() > 0) {
				// There are diffs - so need to solve in order to continue.
				DralatecUtils.LogDebug(TAG, "Remote state is different than the local state, resolving via resolver "+diffState.toString());

				// The resolver answers through a callback, possibly later, so the return below
				// skips the final flag updates and the callback sets them itself.
				if (DralatecSync.getInstance().StateConflictResolver != null) {
					DralatecSync.getInstance().StateConflictResolver.resolveConflict(remote, local, diffState, new IStateConflictResolver.IStateConflictResolverCallback() {
						@Override
						public void onResolve(IStateConflictResolver.ConflictResolveStrategy resolveStrategy, JSONObject customState) {
							if (resolveStrategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
								DralatecUtils.LogDebug(TAG, "Conflict resolved with server state");

								// REMOTE sends the needed local values and then applies the server
								// state, and the cached events are dropped because the server
								// state replaces them.
								resetWithServerState(remote, needed);
								liveEvents.clear(); // no need to send events to the server as it thinks this is the state.
							} else if (resolveStrategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
								DralatecUtils.LogDebug(TAG, "Conflict resolved with local state");

								// LOCAL sends the local state, minus the needed keys removed
								// above, as the new server state without changing anything
								// locally.
								sendStateToServer(local);
								liveEvents.clear(); // no need to send them now...

								notifyEmptySyncFinished();
							} else {
								DralatecUtils.LogDebug(TAG, "Conflict resolved with custom state");

								// A custom state is sent to the server and then applied locally,
								// so both sides end up with it.
								sendStateToServer(customState);
								liveEvents.clear(); // no need to send old events...

								applyState(customState);
							}

							// Every strategy ends the same way: state marked synced and the
							// operation closed.
							setSynced(true);
							operationRunning = false;
						}
					});
					return;
				} else {
					DralatecUtils.LogDebug(TAG, "No resolver was found using server state");

					// With no resolver set, the server state wins by default.
					resetWithServerState(remote, needed);
					liveEvents.clear();
				}
			} else {  // remote state is the same as our local state
				DralatecUtils.LogDebug(TAG, "WOW! the state on the server is exactly the same as the local one");

				// No diff, so only the values the server asked for are sent, and the cached events
				// are redundant.
				sendLocalState(needed);
				liveEvents.clear();

				notifyEmptySyncFinished();
			}

			setSynced(true);
			operationRunning = false;
		}

		/**
		 * Builds a nested diff of {key: {"remote": from, "local": to}}; a key found only in `to`
		 * is never reported. Example: {"lv":{"a":1}} vs {"lv":{"a":2}} gives
		 * {"lv":{"a":{"remote":1,"local":2}}}. Returns null when nothing differs or when any step
		 * throws.
		 */
		private JSONObject diffStates(JSONObject from, JSONObject to) {
			JSONObject changes = new JSONObject();
			try {
				// Get a list of all keys and then trying to loop through the same comparison on
				// each sub element
				Set<String> keys = new HashSet<String>();

				keys.addAll(keysOf(from));
				keys.addAll(keysOf(to));

				for (String key : keys) {
					Object fromVal = from.opt(key);
					Object toVal = to.opt(key);

					// If one of them is none we'll look at the other one.
					if (fromVal == null || toVal == null) {
						if (toVal == null && fromVal != null) {
							changes.put(key, buildDiff(fromVal, null));
						}
					} else if (fromVal instanceof JSONObject && toVal instanceof JSONObject) {
						JSONObject subDiff = diffStates((JSONObject)fromVal, (JSONObject)toVal);
						if (subDiff != null) {
							changes.put(key, subDiff);
						}
					} else if (fromVal instanceof JSONArray && toVal instanceof JSONArray) {
						JSONArray subDiff = diffArrays((JSONArray)fromVal, (JSONArray)toVal);
						if (subDiff != null) {
							changes.put(key, subDiff);
						}
					} else {
						// Mixed numeric types are compared by value: Integer 5 against Double 5.0
						// goes through the Double branch, parses as 5.0 on both sides and gives no
						// diff, while Integer 3 against Long 3 is compared as longs.
						if (fromVal.getClass() != toVal.getClass()) {
							boolean added = false;
							try {
								// try to handle type misalignement between Double,Long,Float etc
								if (fromVal instanceof Double || toVal instanceof Double) {
									Double fromDouble = Double.parseDouble(fromVal.toString());
									Double toDouble = Double.parseDouble(toVal.toString());

									if (!fromDouble.equals(toDouble)) {
										changes.put(key, buildDiff(fromDouble, toDouble));
									}

									added = true;
								} else if (fromVal instanceof Long || toVal instanceof Long) {
									Long fromLong = Long.parseLong(fromVal.toString());
									Long toLong = Long.parseLong(toVal.toString());

									if (!fromLong.equals(toLong)) {
										changes.put(key, buildDiff(fromLong, toLong));
									}

									added = true;
								} else if (fromVal instanceof Float || toVal instanceof Float) {
									Float fromFloat = Float.parseFloat(fromVal.toString());
									Float toFloat = Float.parseFloat(toVal.toString());

									if (!fromFloat.equals(toFloat)) {
										changes.put(key, buildDiff(fromFloat, toFloat));
									}

									added = true;
								}
							} catch (NumberFormatException exc) {}

							if (!added) {
								// The types can't be compared, so the full values are reported.
								DralatecUtils.LogDebug(TAG, "Unable to handle different types " + fromVal + " (" + fromVal.getClass().getName() + ") " + toVal + "("+ toVal.getClass().getName() + ")");
								changes.put(key, buildDiff(fromVal, toVal));
							}
						} else {
							if (!fromVal.equals(toVal)) {
								changes.put(key, buildDiff(fromVal, toVal));
							}
						}
					}
				}
			} catch (Exception e) {
				DralatecUtils.LogError(TAG, "Problem while creating diff state, stopping");
				return null;
			}

			if (changes.length() == 0) {
				return null;
			}

			return changes;
		}

		/**
		 * Compares position by position, and the result lists only differing positions, so its
		 * indices don't match the source. Example: [1,2,3] vs [1,5] gives
		 * [{"remote":2,"local":5},{"remote":3}]. Extra elements in `to` are ignored.
		 */
		private JSONArray diffArrays(JSONArray from, JSONArray to) throws JSONException {
			JSONArray diffs = new JSONArray();
			int maxLength = Math.max(from.length(), to.length());

			for (int i = 0; i < maxLength; i++) {
				Object fromVal = null;
				if (from.length() > i) {
					fromVal = from.get(i);
				}

				Object toVal = null;
				if (to.length() > i) {
					toVal = to.get(i);
				}

				if (fromVal == null || toVal == null) {
					if (toVal == null && fromVal != null) {
						diffs.put(buildDiff(fromVal, null));
					}
				} else if (fromVal instanceof JSONObject && toVal instanceof JSONObject) {
					JSONObject subDiff = diffStates((JSONObject)fromVal, (JSONObject)toVal);

					if (subDiff != null) {
						diffs.put(subDiff);
					}
				} else if (fromVal instanceof JSONArray && toVal instanceof JSONArray) {
					JSONArray subDiff = diffArrays((JSONArray)fromVal, (JSONArray)toVal);

					if (subDiff != null) {
						diffs.put(subDiff);
					}
				} else {
					// Unlike diffStates there is no numeric normalization here, so Integer 1 and
					// Long 1 count as different.
					if (!fromVal.equals(toVal)) {
						diffs.put(buildDiff(fromVal, toVal));
					}
				}
			}

			if (diffs.length() == 0) {
				return null;
			}

			return diffs;
		}

		/**
		 * The `from` side is always labelled remote; resolveConflicts passes the dump as `to`, so
		 * there the dump appears as "local". Per org.json, a null toVal removes the "local" key.
		 */
		private JSONObject buildDiff(Object fromVal, Object toVal) throws JSONException {
			JSONObject diff = new JSONObject();
			diff.put("remote", fromVal);
			diff.put("local", toVal);
			return diff;
        }

		private Collection<String> keysOf(JSONObject json) {
			List<String> keys = new ArrayList<String>();
			// Copied into a list because the caller merges the keys of both objects into one set.
			Iterator<String> iterator = json.keys();

			while (iterator.hasNext()) {
				keys.add(iterator.next());
			}

			return keys;
		}
	}
	//CHECKSTYLE:ON *

	final void clearLocalState() {
		DralatecUtils.LogDebug(TAG, "Clearing local state!");

		for (SyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
			// Each component clears only its own part of the state.
			component.clearState();
		}
	}

    /**
     * Overrides state on server so it equals the local state.
     * This is used in cases we want to send something to server without conflict resolving if user has state
     * on that server.
     *
     * @param onSuccess
     *      the task to run on success
     */
	private void overrideStateOnServer(final Runnable onSuccess) {
        // Null uid here leaves the uid choice to HighwayRequests.sendRequest.
        overrideStateOnServer(null, onSuccess);
    }

    /**
     * Overrides state on server so it equals the local state.
     * This is used in cases we want to send something to server without conflict resolving if user has state
     * on that server.
     *
     * @param onSuccess
     *      the task to run on success
     */
    private void overrideStateOnServer(String dralatecUid, final Runnable onSuccess) {
        // The same runnable is used for success and failure, so the caller's continuation runs
        // whichever way the request ends.
        overrideServerState(dralatecUid, onSuccess, onSuccess);
    }

	/**
	 * Cached events are cleared and the flags updated as soon as the request is issued, without
	 * waiting for the server; the overriding state stands in for the dropped events.
	 */
	private void overrideServerState(String dralatecUid, final Runnable onSuccess, final Runnable onFailure) {
		DralatecUtils.LogDebug(TAG, "Preparing current state for sending to server");
		JSONObject postData = fetchCurrentState();

		DralatecUtils.LogDebug(TAG, "Overriding state on server and clearing events " + postData);
		sendStateWithCallbacks(postData, dralatecUid, onSuccess, onFailure);

		liveEvents.clear();
		setSynced(true);
		operationRunning = false;
	}

	private void runStateSyncTask() {
		StateSyncTask stateSyncTask = new StateSyncTask();
		// Goes through HighwayRequests.executeTask, so runSync never runs on the calling thread.
		HighwayRequests.executeTask(stateSyncTask);
	}

	/**
	 * The uid and its type are stored together, and loadUid reads the type only when a uid is
	 * present.
	 */
	private void saveUid() {
		dralatecUid = DralatecHighway.getInstance().getDralatecUID();
		KeyValueStorage.setValue("dralatec.sync.uid", dralatecUid);

		uidType = DralatecHighway.getInstance().getUIDType();
		KeyValueStorage.setValue("dralatec.sync.uid.type", String.valueOf(uidType.getValue()));
	}

	private void loadUid() {
		String uid = KeyValueStorage.getValue("dralatec.sync.uid");

		if (!TextUtils.isEmpty(uid)) {
			dralatecUid = uid;

			String uidTypeStr = KeyValueStorage.getValue("dralatec.sync.uid.type");

			if (!TextUtils.isEmpty(uidTypeStr)) {
				try {
					// Integer.parseInt throws NumberFormatException, a subclass of
					// IllegalArgumentException, so a non-numeric stored type is also caught and
					// becomes null.
					uidType = UIDType.fromValue(Integer.parseInt(uidTypeStr));
				} catch (IllegalArgumentException exc) {
					uidType = null;
					DralatecUtils.LogDebug(TAG, exc.getLocalizedMessage());
				}
			}
		}
	}

	private void saveStateDump() {
		DralatecUtils.LogDebug(TAG, "Saving dump");

		// The first dump is kept, because it holds the state from before any unsent event or
		// disconnect.
		if (hasStateDump()) {
			return;
		}

		JSONObject state = fetchCurrentState();

		DralatecUtils.LogDebug(TAG, "Saving state dump " + state.toString());
		KeyValueStorage.setValue("dralatec.sync.state.dump", state.toString());
	}

	/**
	 * Returns the needed values and also removes them from `state` itself. Example: needed
	 * ["sync.coins", "other"] and state {"coins":5,"x":1} give {"coins":5}, leave {"x":1}, and
	 * skip "other"; replace strips every "sync." in the key.
	 */
	private JSONObject extractNeeded(JSONObject state, JSONArray neededKeys) {
		JSONObject needed = new JSONObject();

		for (int i = 0; i < neededKeys.length(); i++) {
			try {
				String neededKey = neededKeys.getString(i);

				if (neededKey.startsWith("sync.")) {
					neededKey = neededKey.replace("sync.", "");

					Object removed = state.remove(neededKey);
					if (removed != null) {
						needed.put(neededKey, removed);
					}
				}
			} catch (JSONException e) {
				DralatecUtils.LogDebug(TAG, "Unable to parse needed from server: " + e.getLocalizedMessage());
			}
		}

		return needed;
	}

    /**
     * Each component writes its own part into the shared object, so its content depends on which
     * components are registered.
     */
    private JSONObject fetchCurrentState() {
        DralatecUtils.LogDebug(TAG, "Fetching current state");
        final JSONObject state = new JSONObject();

        for (SyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            component.putCurrentState(state);
        }

        return state;
    }

	/**
	 * Reading also deletes the stored dump, so setSynced and shutdown call it just to clear it;
	 * returns null when no dump exists or it isn't valid JSON.
	 */
	private JSONObject loadStateDump() {
		JSONObject state = null;
		String rawJson = KeyValueStorage.getValue("dralatec.sync.state.dump");

		if (!TextUtils.isEmpty(rawJson)) {
			try {
				state = new JSONObject(rawJson);
				DralatecUtils.LogDebug(TAG, "State dump loaded " + state.toString());
			} catch (JSONException e) {
				DralatecUtils.LogDebug(TAG, "Unable to load dump from storage: " + e.getLocalizedMessage());
			}
		}

		DralatecUtils.LogDebug(TAG, "Clearing state dump");
		KeyValueStorage.deleteKeyValue("dralatec.sync.state.dump");

		return state;
	}

	private boolean hasStateDump() {
		String rawJson = KeyValueStorage.getValue("dralatec.sync.state.dump");
		return !TextUtils.isEmpty(rawJson);
	}

	private boolean uidChanged() {
        // False when no uid was stored; a current uid of null against a stored one counts as
        // changed.
        return dralatecUid != null && !dralatecUid.equals(DralatecHighway.getInstance().getDralatecUID());
    }

	// Adds event data to the cache and then if processCache is true will send events in cache to the server.
	private void cacheEvent(JSONObject eventData, boolean processCache) {
		DralatecUtils.LogDebug(TAG, "Putting event to cache");
		if (liveEvents.isDisabled()) {
			DralatecUtils.LogDebug(TAG, "Live events cache are disabled, dumping event " + eventData.toString());
			return;
		}

		// The dump is taken when the first event enters an empty cache, so it holds the state from
		// before any unsent change.
		if (liveEvents.isEmpty()) {
			saveStateDump();
		}

		liveEvents.add(eventData);

		if (processCache) {
			processCache();
		}
	}

	/**
	 * Sends at most one event per call; a successful LiveEventSender removes that event and calls
	 * back here, so the cache drains in order while the state stays synced.
	 */
	private synchronized void processCache() {
		if (processingCache) {
			DralatecUtils.LogDebug(TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
			return;
		}

		if (!stateSynced) {
			DralatecUtils.LogDebug(TAG, "State not synchronized - can't process cache.");
			return;
		}

		processingCache = true;

		JSONObject eventData = liveEvents.getNextEvent();
		if (eventData != null) {
			DralatecUtils.LogDebug(TAG, "Processing cached event: " + eventData);

			HighwayRequests.refreshEventPostData(eventData);

			if (HighwayRequests.hasUid(eventData)) {
				LiveEventSender liveEventSender = new LiveEventSender();
				// The true flag marks a cached send, so postEvent removes the event on success and
				// releases the lock either way.
				HighwayRequests.executeTask(liveEventSender, eventData, true);
			} else {
				DralatecUtils.LogDebug(TAG, "Aborting processing of cached event (uid empty): " + eventData);
				// Released here because no sender was started to release it, and the event stays
				// cached.
				processingCache = false;
			}
		} else {
			processingCache = false;
		}
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private class LiveEventSender extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object[] params) {
			// The parameters are read as [event, isCachedSend], in the order the two executeTask
			// callers pass them.
			postEvent((JSONObject)params[0], (Boolean)params[1]);
			return null;
		}

		private void postEvent(JSONObject eventData, boolean processCache) {
			try {
                // Any live traffic pushes the next touch back by a full timeout.
                scheduleTouch();

                // A missing "postData" throws and lands in the catch below like any other failure.
                JSONObject postData = eventData.getJSONObject("postData");
				HttpResponse response = HighwayHttpClient.post(postData, HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/live"));

				if (response == null) {
					// A failed cached send leaves the event in the cache and frees the lock, while
					// a failed direct send caches the event without starting cache processing.
					if (processCache) {
						processingCache = false;
					} else {
						cacheEvent(eventData, false);
					}
					return;
				}

				if (response.getStatusLine().getStatusCode() == 200) {
					DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");

					if (processCache) {
						// We successfully finished sending cached event. Delete from cache.
						liveEvents.remove(eventData);

						// Now this thread can process the case since it's free again ;)
						processingCache = false;
						// The lock is freed first, or this call would return at once without
						// sending the next event.
						processCache(); // See if there are more to process..
					}

					return;
				} else {
					DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got response: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
					handleErrorStatus(response, true);
					if (processCache) {
						processingCache = false; // Free the cache for other threads. We failed sending to server.
					} else {
						cacheEvent(eventData, false);
					}
					return;
				}
			} catch(Exception exc) {
				if (processCache) {
					processingCache = false;
				} else {
					cacheEvent(eventData, false);
				}
				DralatecUtils.LogError(TAG, exc.toString());
			}
		}
	}

	/**
	 * A null extra becomes an empty object; the built post data is wrapped by
	 * liveEvents.createEvent, and postEvent later reads "postData" back out of the result.
	 */
	private JSONObject buildEventData(String eventName, JSONObject extraData) {
		if (extraData == null) {
			extraData = new JSONObject();
			DralatecUtils.LogDebug(TAG, "No extra info for event: "+eventName);
		}

		try {
			JSONObject postData = HighwayRequests.buildPostData();

			if (postData == null) {
				DralatecUtils.LogError(TAG, "Couldn't build event postData.");
				return null;
			}

			postData.put("name", eventName);
			postData.put("extra", extraData);

			return liveEvents.createEvent(postData);
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
			return null;
		}
	}

    /**
     * Clearing all callbacks first keeps at most one touch pending; each touch reposts itself,
     * using aliveTimeout as read at scheduling time.
     */
    private synchronized void scheduleTouch() {
	    handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendStateRequest("hotlanes/state/touch");
	            scheduleTouch();
            }
        }, aliveTimeout);
    }

    private void sendStateRequest(String request) {
        postStateRequest(request, DralatecHighway.getInstance().getDralatecUID());
    }

    /**
     * No result reaches the caller: a null response is ignored, any other status except 200 goes
     * to handleErrorStatus, and exceptions are only logged.
     */
    private void postStateRequest(final String request, final String uid) {
        if (syncDisabled) {
            DralatecUtils.LogError(TAG, "Unable to send state sync event, since state sync is disabled");
            return;
        }

        HighwayRequests.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    HttpResponse response = HighwayHttpClient.post(HighwayRequests.buildUidPostData(uid),
                            HighwayConfig.getInstance().getFullServicesUrl(request));

                    if (response != null && response.getStatusLine().getStatusCode() != 200){
                        handleErrorStatus(response, true);
                    }
                } catch (Exception exc) {
                    DralatecUtils.LogError(TAG, "Unable to send request to " + request + ": " + exc.getLocalizedMessage());
                }

                return null;
            }
        });
    }

	/**
	 * Entries without the "sync." prefix are also dropped. Example: ["sync.a", "sync.b", "x"] with
	 * "a" sent gives ["sync.b"].
	 */
	private JSONArray removeSentFromNeeded(JSONArray origNeeded, JSONObject sentEvent) {
		if (sentEvent.length() <= 0) {
			return origNeeded;
		}

		String eventName = null;
		JSONArray needed = new JSONArray();
		for (int i = 0; i < origNeeded.length(); i++) {
			try {
				eventName = origNeeded.getString(i);

				if (eventName.startsWith("sync.") && !sentEvent.has(eventName.replace("sync.", ""))) {
					needed.put(eventName);
				}
			} catch (JSONException e) {
				DralatecUtils.LogDebug(TAG, "(removeSentFromNeeded) Unable to parse needed: " + e.getLocalizedMessage());
			}
		}

		return needed;
	}

	private void sendLocalState(JSONArray neededKeys) {
		JSONObject state = buildStateFromComponents(neededKeys);

		sendStateToServer(state);
	}

    private JSONObject buildStateFromComponents(JSONArray neededKeys) {
        final JSONObject state = new JSONObject();

        for (SyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            // Each component adds the values it owns among the needed keys.
            component.putNeededState(neededKeys, state);
        }

        return state;
    }

	private void sendStateToServer(final JSONObject state) {
		sendStateToServer(state, null, null);
	}

	private void sendStateToServer(final JSONObject state, final Runnable onSuccess, final Runnable onFailure) {
		sendStateWithCallbacks(state, null, onSuccess, onFailure);
	}

	private void sendStateWithCallbacks(
			final JSONObject state,
			String dralatecUid,
			final Runnable onSuccess,
			final Runnable onFailure) {
		// An empty state sends nothing and runs neither callback, and the touch timer is not
		// restarted.
		if (state.length() <= 0) {
			return;
		}

		HighwayRequests.sendRequest("hotlanes/state/send", dralatecUid, new HighwayRequests.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				DralatecUtils.LogDebug(TAG, "Succeeded in sending state to server!");

				if (onSuccess != null) {
					onSuccess.run();
				}
			}

			@Override
			public void onFailure(String errorMessage, HttpResponse response) {
				DralatecUtils.LogError(TAG, "Failed to send state to server, reason: " + errorMessage);
				handleErrorStatus(response, true);

				if (onFailure != null) {
					onFailure.run();
				}
			}

			@Override
			public void preparePostData(JSONObject data) throws JSONException {
				// The state's top-level keys are copied straight into the request body, beside the
				// fields HighwayRequests adds.
				Iterator<String> iterator = state.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();

					data.put(key, state.get(key));
				}
			}
		});

		scheduleTouch();
	}

	private boolean handleResponse(HttpResponse response) {
		return handleErrorStatus(response, false);
	}

	/**
	 * Returns true when the status was handled (403 or 409); -1 for a missing response handles
	 * nothing. The communicated flag controls only the 409 failure event.
	 */
	private boolean handleErrorStatus(HttpResponse response, boolean communicated) {
		int status = -1;
		if (response != null) {
			status = response.getStatusLine().getStatusCode();
		}

		if (status == 403) {
			DralatecUtils.LogError(TAG, "This application is not allowed to Sync State, shutting down State Sync!");

			// A 403 disables state sync for the rest of the process, since shutdown sets
			// syncDisabled for good.
			shutdown();
			return true;
		} else if (status == 409) {
			if (!alreadyConnectedElsewhere) {
				DralatecUtils.LogError(TAG, "User is already connected on another device! Logging out...");

				// Logs out of every provider only on the first 409 until a social uid arrives
				// again.
				DralatecProfile.getInstance().logoutFromAllProviders();
				alreadyConnectedElsewhere = true;

				if (communicated) {
					notifySyncFailed(StateSyncErrorCode.USER_ALREADY_CONNECTED, "User is already connected on another device!");
				}
			}
			return true;
		}

		return false;
	}

	private void shutdown() {
		// Only the first caller passes the check under the lock, so the teardown below runs once.
		synchronized (this) {
			if (syncDisabled) {
				return;
			}

			syncDisabled = true;
		}
		DralatecUtils.LogDebug(TAG, "Shutting down State Sync!");

		operationRunning = false;
		stateSynced = false;
		readyToSync = false;
		processingCache = false;

		liveEvents.clear();
		// Disabling the cache makes later cacheEvent calls drop events.
		liveEvents.disable();
		// Called only to delete any stored dump; the returned state is ignored.
		loadStateDump();

		DralatecSync.getInstance().onStateSyncShutdown();
	}

	private StateSyncErrorCode errorCodeFor(HttpResponse response) {
		int status = -1;
		if (response != null) {
			status = response.getStatusLine().getStatusCode();
		}

		// Only 409 has its own code; any other status, including -1 for a missing response, maps
		// to SERVER_ERROR.
		if (status == 409) {
			return StateSyncErrorCode.USER_ALREADY_CONNECTED;
		}

		return StateSyncErrorCode.SERVER_ERROR;
	}

	private void notifyResetStarted() {
		DralatecUtils.LogDebug(TAG, "State reset started!");
		// Each notify method posts to the bus for in-app listeners and also reports a matching
		// event through DralatecHighway.
		BusProvider.getInstance().post(new StateResetStartedEvent());

		DralatecHighway.getInstance().sendEvent("state_reset_started", new JSONObject());
	}        
	
	private void notifyResetFailed(StateSyncErrorCode errorCode, String errorMessage) {
		DralatecUtils.LogError(TAG, "State reset failed ("+errorCode+"): " + errorMessage);
		BusProvider.getInstance().post(new StateResetFailedEvent(errorCode, errorMessage));

		JSONObject extra = new JSONObject();
		try {
			// The error code's value is sent as extra info with the reported event.
			extra.put("errorCode", errorCode.getValue());
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: state_reset_failed");
		}

		DralatecHighway.getInstance().sendEvent("state_reset_failed", extra);
	}
	
	final void notifyResetFinished() {
		DralatecUtils.LogDebug(TAG, "State reset successfully!");
		BusProvider.getInstance().post(new StateResetFinishedEvent());

		DralatecHighway.getInstance().sendEvent("state_reset_finished", new JSONObject());
	}

	private void notifySyncStarted() {
		DralatecUtils.LogDebug(TAG, "State sync started!");
		BusProvider.getInstance().post(new StateSyncStartedEvent());

		DralatecHighway.getInstance().sendEvent("state_sync_started", new JSONObject());
	}

	private void notifyEmptySyncFinished() {
		// Used when the sync changed no component locally.
		notifySyncFinished(new ArrayList<String>(), new ArrayList<String>());
	}

	private void notifySyncFinishedWithComponents() {
		List<String> updated = new ArrayList<String>();

		// Every registered component is listed as updated, since its state was cleared and then
		// pushed.
		for (SyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
			updated.add(component.getName());
		}

		notifySyncFinished(updated, new ArrayList<String>());
	}
	
	private void notifySyncFinished(List<String> updateComponents, List<String> failedComponents) {
		DralatecUtils.LogDebug(TAG, "State synced successfully!");
		BusProvider.getInstance().post(new StateSyncFinishedEvent(updateComponents, failedComponents));

		DralatecHighway.getInstance().sendEvent("state_sync_finished", new JSONObject());
	}

	private void notifySyncFailed(StateSyncErrorCode errorCode, String errorMessage) {
		DralatecUtils.LogError(TAG, "State sync failed ("+errorCode+"): " + errorMessage);
		BusProvider.getInstance().post(new StateSyncFailedEvent(errorCode, errorMessage));

		JSONObject extra = new JSONObject();
		try {
			// The error code's value goes into the reported event's extra info.
			extra.put("errorCode", errorCode.getValue());
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: state_sync_failed");
		}

		DralatecHighway.getInstance().sendEvent("state_sync_failed", extra);
	}

	private void setSynced(boolean synced) {
		this.stateSynced = synced;

		// Marking synced also latches readyToSync and deletes the state dump; marking unsynced
		// changes nothing else.
		if (this.stateSynced) {
			if (!readyToSync) {
				readyToSync = true;
			}

			loadStateDump(); // this will clear state dump
		}
	}
	
	private synchronized void markSocialUidArrived() {
		// Reset on every call, so a later 409 logs the user out again.
		alreadyConnectedElsewhere = false;

		if (socialUidArrived) {
			return;
		}

		socialUidArrived = true;
		KeyValueStorage.setValue("dralatec.sync.social.uid.arrived", "true");
	}

	private void loadSocialUidArrived() {
		String socialUidArrivedStr = KeyValueStorage.getValue("dralatec.sync.social.uid.arrived");
		// Any non-empty stored value counts as arrived.
		socialUidArrived = !TextUtils.isEmpty(socialUidArrivedStr);
	}

	public synchronized boolean isSocialUidArrived() {
		return socialUidArrived;
	}

	private static final String TAG = "DRALATEC StateSyncer";
}
