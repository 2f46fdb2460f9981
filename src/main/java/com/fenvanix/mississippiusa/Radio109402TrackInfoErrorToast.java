/*
 * Runnable for a failed track lookup on Radio109402: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, leaving the track fields untouched.
 */
package com.fenvanix.mississippiusa;

import android.widget.Toast;

final class Radio109402TrackInfoErrorToast implements Runnable {
    final Radio109402 radio;
    
    Radio109402TrackInfoErrorToast(final Radio109402 radio) {
        this.radio = radio;   	
    }
    
    @Override
    public final void run() {
    	// Instead of track info, the failure is reported as a long toast.
    	radio.removeDialog(3);
    	Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    	toast.show();
    }    
};
