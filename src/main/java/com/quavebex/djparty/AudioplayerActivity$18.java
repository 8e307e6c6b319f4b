package com.quavebex.djparty;

/**
 * Used when no track info is available. Title and source come from the item, and the other fields
 * are blanked.
 */
final class AudioplayerActivity$18 implements Runnable
{

	final AudioItem						item;

	final AudioplayerActivity	this$0;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
	{
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoSource = item.source;
		AudioplayerActivity.access$5100(this$0);
		this$0.trackInfoReady = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
