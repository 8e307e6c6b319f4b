/*
 * Track-info callback for one AudioItem. It removes dialog 3 and the info dialog, then fills the
 * activity's info fields: title and source come from the item, and artist, album and genre come
 * from the returned info, or are empty when info is null. It then composes the info text, marks it
 * ready, refreshes the track line and shows dialog 2.
 */
package com.quavebex.djparty;

final class AudioplayerActivity$17 implements TrackInfoCallback
{

	final AudioItem						item;

	final AudioplayerActivity	activity;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		AudioplayerActivity.removeInfoDialog(activity);
		activity.infoTitle = item.title;
		if (info != null)
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoSource = item.source;
		AudioplayerActivity.composeInfoText(activity);
		// trackInfoReady is set before showTrackLine and showDialog(2) run.
		activity.trackInfoReady = true;
		AudioplayerActivity.showTrackLine(activity);
		activity.showDialog(2);
	}
}
