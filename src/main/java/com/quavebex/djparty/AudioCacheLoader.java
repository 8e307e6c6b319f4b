/*
 * Runs each load request on the IntentService's single worker thread, one after another. The
 * running task is published in the volatile cacheTask so that onDestroy, on the main thread, can
 * cancel it. After load returns, the loader checks that same task to choose between reporting
 * CANCELLED and registering the map. Results go out as local broadcasts whose action is the fixed
 * prefix plus the result name, carrying CATEGORY_DEFAULT.
 */
package com.quavebex.djparty;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache map named by the FILENAME extra and registers it with
 * AudioCacheService. It reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each carrying the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

	private volatile CacheTask cacheTask;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling here lets a load still running on the worker thread stop when the service
		// goes away.
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Copies the request's extras so a receiver can tell which request the result answers.
	 */
	private void sendResult(Intent intent, String name) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.quavebex.djparty.AudioCacheLoader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String filename = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
		// A missing or empty FILENAME is reported as ERROR without touching any file.
		if (filename == null || filename.length() == 0) {
			sendResult(intent, "ERROR");
			return;
		}

		AudioCacheMap cacheMap = new AudioCacheMap();
		CacheTask task = new CacheTaskImpl();
		// Published before load starts so a cancel from onDestroy reaches this exact task.
		cacheTask = task;
		try {
			cacheMap.load(this, filename, task);

			if (task.isCancelled()) {
				sendResult(intent, "CANCELLED");
			} else {
				// Only a map loaded to the end is registered; a cancelled load may hold just part
				// of the entries.
				AudioCacheService.registerCacheMap(filename, cacheMap);
				sendResult(intent, "LOADED");
			}
		} catch (FileNotFoundException e) {
			// load throws FileNotFoundException when the file does not exist, and it is caught
			// before the wider IOException so it gets its own result.
			sendResult(intent, "FILE_NOT_FOUND");
		} catch (IOException e) {
			e.printStackTrace();
			sendResult(intent, "ERROR");
		}
		// Cleared so a later onDestroy does not cancel a finished task.
		cacheTask = null;
	}

}
