package com.quavebex.djparty;

/**
 * Handles a track info result: dialog 3 is removed, the info fields are filled, and dialog 2 is
 * shown.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback
{

	final AudioItem						item;

	final AudioplayerActivity	this$0;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
	{
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		this$0.infoTitle = item.title;
		// With null info, artist, album and genre are blanked so no values from an earlier track
		// remain.
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoSource = item.source;
		AudioplayerActivity.access$5100(this$0);
		// trackInfoReady is set before access$5500 and showDialog(2) run.
		this$0.trackInfoReady = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
