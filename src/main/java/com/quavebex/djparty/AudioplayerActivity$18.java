/*
 * Fills the activity's info fields for one AudioItem with no fetched track data. It first removes
 * dialog 3 and the info dialog, takes title and source from the item, and leaves the other fields
 * empty. It then composes the text, marks it ready and shows dialog 2.
 */
package com.quavebex.djparty;

final class AudioplayerActivity$18 implements Runnable
{

	final AudioItem						item;

	final AudioplayerActivity	activity;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		AudioplayerActivity.removeInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoSource = item.source;
		AudioplayerActivity.composeInfoText(activity);
		activity.trackInfoReady = true;
		AudioplayerActivity.showTrackLine(activity);
		activity.showDialog(2);
	}
}
