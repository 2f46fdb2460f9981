package com.fenvanix.mississippiusa;

import android.widget.Toast;

/**
 * <p/>This is a ToastRunnable object. It closes the loading dialog and shows a
 * toast telling the user that the track info could not be fetched.
 */
final class ToastRunnable
    implements Runnable {

    /* package */ final Radio109403 owner;

    /* package */ ToastRunnable(Radio109403 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        // Removing dialog 3 here too means the failure path, like both track info paths, leaves it
        // closed.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
