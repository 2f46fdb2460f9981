/*
 * Radio109421's station activity fills the abstract hooks of RadioStationActivity with this
 * station's track array, row layout and title resource ids. It routes playlist and status queries
 * to static methods of Radio109421_PlaylistManager. For each item it creates new
 * Radio109421DataCallback, Radio109421TrackInfoCallback and Radio109421ShowTrackInfoTask objects,
 * each bound to this activity.
 */
package com.fenvanix.mississippiusa;

/**
 * The station screen of Radio 109421.
 */
public class Radio109421 extends RadioStationActivity
{
	@Override
	int[] trackArrays()
	{
		// Freshly allocated on each call, ordered files, titles, descriptions, types.
		return new int[] {R.array.Radio109421_track_files, R.array.Radio109421_track_titles,
			R.array.Radio109421_track_descriptions, R.array.Radio109421_track_types};
	}

	@Override
	int rowLayout()
	{
		return R.layout.audio_list_row_radio109421;
	}

	@Override
	int titleRes()
	{
		return R.string.Radio109421_activity_title;
	}

	@Override
	Class<?> managerClass()
	{
		return Radio109421_PlaylistManager.class;
	}

	@Override
	Playlist managerPlaylist()
	{
		return Radio109421_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Radio109421_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus managerStatus()
	{
		return Radio109421_PlaylistManager.getStatus(this);
	}

	@Override
	boolean managerLoading()
	{
		return Radio109421_PlaylistManager.isLoading(this);
	}

	@Override
	boolean managerSaving()
	{
		// Uses isSaving, where Radio109414 and Radio109417 call isSavingOrExpanding.
		return Radio109421_PlaylistManager.isSaving(this);
	}

	@Override
	boolean managerExpanding()
	{
		return Radio109421_PlaylistManager.isExpanding(this);
	}

	@Override
	ShoutcastInfoTask.DownloadCallback statusCallback(AudioItem item)
	{
		return new Radio109421DataCallback(this, item);
	}

	@Override
	TrackInfoCallback tagCallback(AudioItem item)
	{
		return new Radio109421TrackInfoCallback(this, item);
	}

	@Override
	Runnable assetFailure(AudioItem item)
	{
		return new Radio109421ShowTrackInfoTask(this, item);
	}
}
