package com.quavebex.djparty;

/**
 * Image callback bound to one AudioItem. A successful load hands the image and that item to
 * showCover.
 */
final class AudioplayerActivity$16 implements ImageLoader.Callback
{

	final AudioItem						item;

	final AudioplayerActivity	activity;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedImage image)
	{
		AudioplayerActivity.showCover(activity, item, image);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only ERROR_DECODE and ERROR_FETCH record the URL in failedImageUrl. Any other code
		// leaves it unchanged.
		if (code == ImageLoader.ERROR_DECODE || code == ImageLoader.ERROR_FETCH)
		{
			activity.failedImageUrl = url;
		}
	}
}
