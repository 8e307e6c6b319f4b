package com.quavebex.djparty;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a long toast (duration 1) says the track info could not be
 * fetched.
 */
final class AudioplayerActivity$19 implements Runnable
{

	final AudioplayerActivity	this$0;

	AudioplayerActivity$19(AudioplayerActivity activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
