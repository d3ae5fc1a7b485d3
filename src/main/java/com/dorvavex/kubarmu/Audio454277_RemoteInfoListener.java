/*
 * Receives the result of fetching a remote track's info: metadata goes to the activity's
 * showTrackInfo with the item, while error codes -3 and -1 leave the message in lastBadHtml and
 * any other code is ignored.
 */
package com.dorvavex.kubarmu;

final class Audio454277_RemoteInfoListener implements RemoteInfoTask.Listener
{
	final Audio454277 activity;
	final AudioItem item;
	
	Audio454277_RemoteInfoListener(Audio454277 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(String message, int errorCode)
	{
		switch(errorCode) {
			case -3:
			case -1:

				activity.lastBadHtml = message;

				break;
		}
	}
	

	@Override
	public final void onMetadata(IcecastMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}
}
