/*
 * Helpers for the Robolectric tests that talk to a running Parse server. unique makes names that
 * cannot clash with data left by earlier runs. waitFor pumps the main looper until a condition
 * holds or 30 seconds pass. runFetch takes the service intent the activity queued last and runs
 * the fetch service with it. It registers a Recorder observer first, waits until every requested
 * HandlerType has reported, then unregisters the observer and asserts that each reported exception
 * is null.
 */
package jp.co.vellato.android.funpicty;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseException;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.vellato.android.funpicty.service.FecthBackgroundService;
import jp.co.vellato.android.funpicty.service.FetchServiceObserver;
import jp.co.vellato.android.funpicty.service.ServiceHandler;
import jp.co.vellato.android.funpicty.service.ServiceHandler.HandlerType;

/** Waiting for the Parse server's answers under Robolectric (needs stubs/parse-server/start.sh). */
public final class FunpictyTests {

	/** A name no earlier run has used: the server's data stays between runs. */
	public static String unique(String prefix) {
		// Keeps the first 8 characters of the UUID, so unique("u") gives a 9-character name, long
		// enough for the upload screen's 6-character minimum.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** Lets the main looper run (callbacks, AsyncTask results) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A deadline 30 seconds ahead; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Runs the tasks posted to the main looper, where callbacks and AsyncTask results
			// arrive; the short sleep lets background threads make progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs the fetch service with the intent the activity started last; waits for the given completions. */
	public static void runFetch(Activity activity, HandlerType... types) throws Exception {
		// Consumes the queued service intent, so each queued start can be run only once.
		Intent intent = shadowOf(activity).getNextStartedService();
		Recorder recorder = new Recorder(activity);
		// Registered before the service starts so that no completion is missed.
		ServiceHandler.registerObserver(recorder);
		Robolectric.buildService(FecthBackgroundService.class, intent).create().startCommand(0, 1);
		try {
			// Checks keys, not values: a successful load stores a null exception, and only the key
			// shows that it reported.
			waitFor(() -> recorder.done.keySet().containsAll(Arrays.asList(types)));
		} finally {
			// In finally so that a timed-out observer does not stay registered into later tests.
			ServiceHandler.unregisterObserver(recorder);
		}
		for (HandlerType type : types) {
			// The type name labels the failure; a non-null value is the server's error for that
			// load.
			assertNull(type.name(), recorder.done.get(type));
		}
	}

	private static class Recorder extends FetchServiceObserver {
		/**
		 * Each load's outcome by type; a key present with a null value means it succeeded.
		 */
		final Map<HandlerType, ParseException> done = new EnumMap<HandlerType, ParseException>(HandlerType.class);

		Recorder(Activity activity) {
			super(activity);
		}

		@Override protected void onCompleteLoadMyPost(ParseException e) { done.put(HandlerType.MyPost, e); }
		@Override protected void onCompleteLoadMessages(ParseException e) { done.put(HandlerType.Messages, e); }
		@Override protected void onCompleteLoadCategory(ParseException e) { done.put(HandlerType.Category, e); }
		/**
		 * Likes are recorded under MyFavor, the type that callers wait for.
		 */
		@Override protected void onCompleteLoadMyLikes(ParseException e) { done.put(HandlerType.MyFavor, e); }
		@Override protected void onCompleteLoadAppList(ParseException e) { done.put(HandlerType.Apps, e); }
		@Override protected void onCompleteLoadNewest(ParseException e) { done.put(HandlerType.Newest, e); }
		@Override protected void onCompleteLoadPopular(ParseException e) { done.put(HandlerType.Popular, e); }
	}
}
