/*
 * Radio109414's station activity fills the abstract hooks of RadioStationActivity. It returns this
 * station's track array, row layout and title resource ids, and routes each playlist and status
 * query to static methods of Radio109414_PlaylistManager. For each item it builds a fresh
 * callback, bound to this activity, for status-page downloads, tag lookups and the title-only
 * fallback.
 */
package com.fenvanix.mississippiusa;

/**
 * The station screen of Radio 109414.
 */
public class Radio109414 extends RadioStationActivity
{
	@Override
	int[] trackArrays()
	{
		// A new array on every call, in the order files, titles, descriptions, types.
		return new int[] {R.array.Radio109414_track_files, R.array.Radio109414_track_titles,
			R.array.Radio109414_track_descriptions, R.array.Radio109414_track_types};
	}

	@Override
	int rowLayout()
	{
		return R.layout.audio_list_row_radio109414;
	}

	@Override
	int titleRes()
	{
		return R.string.Radio109414_activity_title;
	}

	@Override
	Class<?> managerClass()
	{
		return Radio109414_PlaylistManager.class;
	}

	@Override
	Playlist managerPlaylist()
	{
		return Radio109414_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Radio109414_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus managerStatus()
	{
		return Radio109414_PlaylistManager.readStatus(this);
	}

	@Override
	boolean managerLoading()
	{
		// Delegates to isLoadingOrExpanding, where Radio109417 and Radio109421 call isLoading.
		return Radio109414_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean managerSaving()
	{
		return Radio109414_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	boolean managerExpanding()
	{
		return Radio109414_PlaylistManager.isExpanding(this);
	}

	@Override
	ShoutcastInfoTask.DownloadCallback statusCallback(AudioItem item)
	{
		return new Radio109414StatusPageCallback(this, item);
	}

	@Override
	TrackInfoCallback tagCallback(AudioItem item)
	{
		return new Radio109414TagsCallback(this, item);
	}

	@Override
	Runnable assetFailure(AudioItem item)
	{
		return new Radio109414TitleOnlyTrackInfo(this, item);
	}
}
