/*
 * Handles SET_DOWNLOADED requests by loading the cache map saved in the file named by
 * AUDIO_CACHE_FILENAME into a new AudioCacheMap. It sets that map's entry under KEY to the remote
 * PATH, marks it cached and DOWNLOADED, and saves the map back to the same file. Each request ends
 * in one local broadcast, SAVED, CANCELLED or ERROR, which copies the request extras. The
 * foreground notification and the CANCEL handling in onStartCommand work as in AudioCacheSaver.
 * The volatile cacheTask holds whichever load or save is running, so a cancel on the main thread
 * reaches it.
 */
package com.quavebex.djparty;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread sets it and the main thread reads it to cancel.
	 */
	private volatile CacheTask cacheTask;
	private boolean isForeground;
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String notificationChannelId = "audio_cache";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	/**
	 * Used when a load or a save finishes with its task cancelled.
	 */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastCancelled = new Intent();
		broadcastCancelled.setAction("com.quavebex.djparty.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastCancelled.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastCancelled.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastCancelled);
	}

	/**
	 * Used for a failed load, a failed save, and any missing or empty required extra.
	 */
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.quavebex.djparty.AudioCacheUpdater.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// A request with no extras reaches this error path too.
		if (intent != null && intent.getExtras() != null) {
			broadcastError.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastError);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			int importance = NotificationManager.IMPORTANCE_LOW;
			
			NotificationChannel mChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(mChannel);

		}
	}

    @Override
    public void onDestroy() {
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// Each path that has already sent SAVED, CANCELLED or ERROR breaks out of this labelled
		// block. The sendErrorBroadcast after the nested checks therefore runs only for a missing
		// extra or a failed save.
		handle:
		if (intent != null) {

			final String action = intent.getAction();
			if ("com.quavebex.djparty.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

				// The three extras are checked in turn; a null or empty one falls through to the
				// ERROR broadcast.
				String filename = intent.getStringExtra("com.quavebex.djparty.extra.AUDIO_CACHE_FILENAME");
				if (filename != null && filename.length() > 0) {

					String key = intent.getStringExtra("com.quavebex.djparty.extra.KEY");
					if (key != null && key.length() > 0) {

						String remotePath = intent.getStringExtra("com.quavebex.djparty.extra.PATH");
						if (remotePath != null && remotePath.length() > 0) {

							// The map is built fresh rather than taken from AudioCacheService, so
							// the update starts from the saved file's contents.
							AudioCacheMap cacheMap = new AudioCacheMap();

							// Load the saved cache map, if there is one
							CacheTask task = new CacheTaskImpl();
							cacheTask = task;
							try {
								cacheMap.load(this, filename, task);
								// A load cancelled by CANCEL sends CANCELLED and skips the update
								// and the save.
								if (task.isCancelled()) {
									cacheTask = null;

									sendCancelledBroadcast(intent);
									break handle;
								}
								cacheTask = null;
							} catch (FileNotFoundException e) {
								// No need to do anything here
							} catch (IOException e) {
								// A load that fails for any reason other than a missing file sends
								// ERROR and returns before saving, so the existing file is not
								// replaced by a map holding only this entry. When the file is
								// missing, the map stays empty and the save writes just this
								// entry.
								e.printStackTrace();
								cacheTask = null;

								sendErrorBroadcast(intent);
								break handle;
							}

							// Update cacheMap
							cacheMap.setPath(key, remotePath);
							cacheMap.setCached(key, true);
							cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

							if (filename != null && filename.length() > 0) {

								// Save local file
								task = new CacheTaskImpl();
								// A new task replaces the load's task so a CANCEL during the save
								// cancels this one.
								cacheTask = task;
								try {
									cacheMap.save(this, filename, task);
									if (task.isCancelled()) {

										sendCancelledBroadcast(intent);
										break handle;
									} else {
										cacheTask = null;

										Intent broadcastSaved = new Intent();
										broadcastSaved.setAction("com.quavebex.djparty.AudioCacheUpdater.broadcast.SAVED");
										broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null) {
											broadcastSaved.putExtras(intent.getExtras());
										}
										broadcastManager.sendBroadcast(broadcastSaved);

										break handle;
									}
								} catch (IOException e) {
									// The save failure falls out of the nested checks to the
									// shared ERROR broadcast.
									e.printStackTrace();
								}
							}
						}
					}
				}
				sendErrorBroadcast(intent);
			} else if ("com.quavebex.djparty.AudioCacheUpdater.action.CANCEL".equals(action)) {
				/*
						Implemented in onStartCommand
				 */
			}
		}

		// A queued CANCEL also reaches this point, because its branch above does nothing.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

				// Create notification
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();

				isForeground = true;
				startForeground(notificationId, notification);
			}
			
			String action = intent.getAction();
			// Cancels the running load or save and stops the service. Unlike AudioCacheSaver, the
			// intent is still passed to super and queued, but its branch in onHandleIntent sends
			// no broadcast.
			if (action != null && action.equals("com.quavebex.djparty.AudioCacheUpdater.action.CANCEL")) {

				if (cacheTask != null) {
					cacheTask.cancel();
				}
				
				stopForeground(true);
				isForeground = false;
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


}
