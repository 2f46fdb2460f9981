/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * on the radio.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109421TrackInfoErrorTask implements Runnable 
{
	private final Radio109421 radio;
	
	Radio109421TrackInfoErrorTask(Radio109421 radio)
	{
		this.radio = radio;
	}	
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
