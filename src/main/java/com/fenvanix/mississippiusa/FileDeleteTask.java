/*
 * Runs File.delete for one path on a background thread and passes its boolean result to the
 * callback on the main thread.
 */
package com.fenvanix.mississippiusa;

import android.os.AsyncTask;
import java.io.File;

/**
 * Deletes a file off the main thread and tells the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean succeeded);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is read, so execute must be given at least one; false covers both a
		// missing file and one that could not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
