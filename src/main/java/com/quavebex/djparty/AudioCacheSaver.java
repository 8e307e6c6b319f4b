/*
 * Saves an AudioCacheMap, taken from AudioCacheService by the name in the FILENAME extra, to that
 * file on the IntentService worker thread. It reports the outcome by local broadcast: SAVED,
 * CANCELLED or ERROR, each carrying the request's extras. On Android O and later, every non-null
 * start promotes the service to foreground with a quiet notification on the "audio_cache" channel
 * made in onCreate; foreground is dropped after each request and on destroy. A CANCEL start,
 * handled on the main thread, cancels the running save through the shared volatile cacheTask and
 * stops the service.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, so it is volatile to make the running task visible to a cancel.
	 */
	private volatile CacheTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when onStartCommand calls startForeground; onHandleIntent and onDestroy check it before
	 * calling stopForeground.
	 */
	private boolean isForeground;
	/**
	 * AudioCacheUpdater uses the same notification id and channel id, so both services post under
	 * one id in one channel.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String notificationChannelId = "audio_cache";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O onward. This one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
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
		// Cancels a save still in progress through its CacheTask and releases foreground if it is
		// still held.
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

		boolean success = false;
		
		String filename = intent.getStringExtra("com.quavebex.djparty.extra.FILENAME");
		
		// A null map, or a null or empty filename, skips the save and ends in the ERROR broadcast
		// below.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		
		if (cacheMap != null && filename != null && filename.length() > 0) {
			CacheTask task = new CacheTaskImpl();
			// Published before the save starts so that a CANCEL arriving on the main thread can
			// reach this task.
			cacheTask = task;
			try {

				cacheMap.save(this, filename, task);
				
				// Both a finished save and a cancelled one set success, so neither path also sends
				// ERROR.
				if (!task.isCancelled()) {
					Intent broadcastSaved = new Intent();
					broadcastSaved.setAction("com.quavebex.djparty.AudioCacheSaver.broadcast.SAVED");
					broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastSaved.putExtras(intent.getExtras());
					}
					broadcastManager.sendBroadcast(broadcastSaved);
					success = true;
				} else {
					Intent broadcastCancelled = new Intent();
					broadcastCancelled.setAction("com.quavebex.djparty.AudioCacheSaver.broadcast.CANCELLED");
					broadcastCancelled.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastCancelled.putExtras(intent.getExtras());
					}
					broadcastManager.sendBroadcast(broadcastCancelled);
					success = true;
				}

			} catch (IOException e) {
				// An IOException leaves success false, which sends the ERROR broadcast.
				e.printStackTrace();
			}
		}

		if (!success) {
			Intent broadcastError = new Intent();
			broadcastError.setAction("com.quavebex.djparty.AudioCacheSaver.broadcast.ERROR");
			broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
			// A request may carry no extras.
			if (intent != null && intent.getExtras() != null) {
				broadcastError.putExtras(intent.getExtras());
			}
			broadcastManager.sendBroadcast(broadcastError);
		}

		// Foreground is released after each queued request, not only when the service is
		// destroyed.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On O and later every non-null start, CANCEL included, first goes to foreground; a CANCEL
		// then leaves it again at once.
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
			if (action != null && action.equals("com.quavebex.djparty.AudioCacheSaver.action.CANCEL")) {

				if (cacheTask != null) {
					cacheTask.cancel();
				}

				stopForeground(true);
				isForeground = false;

				stopSelf();
				// CANCEL is not queued, so it starts no save and sends no ERROR.
				return START_NOT_STICKY;
			}
		}

		// The super call queues this intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
