package com.dorvavex.kubarmu;

final class Audio454277$17 implements TrackInfoListener
{
	final Audio454277 this$0;
	final AudioItem val$item;

	Audio454277$17(Audio454277 activity, AudioItem item)
	{

		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{

		this$0.removeDialog(3);
		this$0.cancelTrackInfoTask();
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year cleared so no earlier
		// track's values remain.
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoButton();

		this$0.showingTrackInfo = true;
		this$0.removeTrackInfoDialog();
		this$0.showDialog(2);
	}
}
