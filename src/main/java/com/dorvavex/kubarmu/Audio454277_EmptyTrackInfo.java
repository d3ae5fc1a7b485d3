/*
 * Runnable that opens the track info dialog for an item with no metadata to fetch: it removes
 * dialog 3, cancels any running task and any built track info dialog, fills the activity's fields
 * from the item's title and description alone, and shows dialog 2.
 */
package com.dorvavex.kubarmu;

final class Audio454277_EmptyTrackInfo implements Runnable
{
	final Audio454277 activity;
	final AudioItem item;
	
	Audio454277_EmptyTrackInfo(Audio454277 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.cancelTrackInfoTask();
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoButton();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
