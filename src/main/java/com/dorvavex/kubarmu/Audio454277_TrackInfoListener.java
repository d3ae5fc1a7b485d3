/*
 * Turns the result of reading a track's info into the track info dialog: it removes dialog 3,
 * cancels the running task, copies the item's title and description and the result's artist, album
 * and year into the activity, then shows dialog 2.
 */
package com.dorvavex.kubarmu;

final class Audio454277_TrackInfoListener implements TrackInfoListener
{
	final Audio454277 activity;
	final AudioItem item;

	Audio454277_TrackInfoListener(Audio454277 activity, AudioItem item)
	{

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{

		activity.removeDialog(3);
		// The task is cancelled before the fields are written, so no later result from it can
		// overwrite what this call shows.
		activity.cancelTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year cleared so no earlier
		// track's values remain.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoButton();

		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		activity.showDialog(2);
	}
}
