/*
 * Runnable that ends a track info request with failure: it removes dialog 3 and shows a long toast
 * saying the track info could not be got.
 */
package com.dorvavex.kubarmu;

import android.widget.Toast;

final class Audio454277_TrackInfoError implements Runnable
{
	final Audio454277 activity;
	
	Audio454277_TrackInfoError(Audio454277 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
