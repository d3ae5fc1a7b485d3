package com.dorvavex.kubarmu;

final class Audio454277$16 implements RemoteInfoTask.Listener
{
	final Audio454277 this$0;
	final AudioItem val$item;
	
	Audio454277$16(Audio454277 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void onError(String message, int errorCode)
	{
		switch(errorCode) {
			case -3:
			case -1:

				this$0.lastBadHtml = message;

				break;
		}
	}
	

	@Override
	public final void onMetadata(IcecastMetadata metadata)
	{
		this$0.showTrackInfo(val$item, metadata);
	}
}
