package com.dorvavex.kubarmu;

final class Audio454277$18 implements Runnable
{
	final Audio454277 this$0;
	final AudioItem val$item;
	
	Audio454277$18(Audio454277 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.cancelTrackInfoTask();
		this$0.removeTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoButton();

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
