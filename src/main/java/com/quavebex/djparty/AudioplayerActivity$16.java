package com.quavebex.djparty;

/**
 * Image callback bound to one AudioItem. A successful load hands the bitmap and that item to
 * access$3300.
 */
final class AudioplayerActivity$16 implements ImageLoader.Callback
{

	final AudioItem						item;

	final AudioplayerActivity	this$0;

	AudioplayerActivity$16(AudioplayerActivity service, AudioItem item)
	{
		this.this$0 = service;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedImage bitmap)
	{
		AudioplayerActivity.access$3300(this$0, item, bitmap);
	}

	@Override
	public final void onError(String url, int e)
	{
		// Only error codes -3 and -1 record the URL in failedImageUrl. Any other code leaves it
		// unchanged.
		if (e == -3 || e == -1)
		{
			this$0.failedImageUrl = url;
		}
	}
}
