/*
 * Runnable that ends a failed track lookup on Radio109405 by removing dialog 3 and showing a long
 * toast; no track fields or pending references change.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109405TrackInfoErrorToast implements Runnable{
	
	final Radio109405 activity;
	
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio109405TrackInfoErrorToast(Radio109405 radio109403_enkom)
    {
    	this.activity=radio109403_enkom;
    }
}
