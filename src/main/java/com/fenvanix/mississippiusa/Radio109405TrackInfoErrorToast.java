package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109405TrackInfoErrorToast implements Runnable{
	
	final Radio109405 this$0;
	
	@Override
	public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio109405TrackInfoErrorToast(Radio109405 radio109403_enkom)
    {
    	this.this$0=radio109403_enkom;
    }
}
