package com.dorvavex.kubarmu;

import android.widget.Toast;

final class Audio454277$19 implements Runnable
{
	final Audio454277 this$0;
	
	Audio454277$19(Audio454277 activity)
	{
		this$0 = activity;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
