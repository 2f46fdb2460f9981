/*
 * Radio109417's station activity fills the abstract hooks of RadioStationActivity with this
 * station's track array, row layout and title resource ids. It routes playlist and status queries
 * to static methods of Radio109417_PlaylistManager. For each item it builds a new callback, bound
 * to this activity, for status-page downloads, tag lookups and the title-only fallback.
 */
package com.fenvanix.mississippiusa;

/**
 * The station screen of Radio 109417.
 */
public class Radio109417 extends RadioStationActivity
{
	@Override
	int[] trackArrays()
	{
		// Four array ids, freshly allocated per call, ordered files, titles, descriptions, types.
		return new int[] {R.array.Radio109417_track_files, R.array.Radio109417_track_titles,
			R.array.Radio109417_track_descriptions, R.array.Radio109417_track_types};
	}

	@Override
	int rowLayout()
	{
		return R.layout.audio_list_row_radio109417;
	}

	@Override
	int titleRes()
	{
		return R.string.Radio109417_activity_title;
	}

	@Override
	Class<?> managerClass()
	{
		return Radio109417_PlaylistManager.class;
	}

	@Override
	Playlist managerPlaylist()
	{
		return Radio109417_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Radio109417_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus managerStatus()
	{
		// Status comes from getStatus here, where Radio109414 calls readStatus.
		return Radio109417_PlaylistManager.getStatus(this);
	}

	@Override
	boolean managerLoading()
	{
		// Uses isLoading, while saving still goes through isSavingOrExpanding.
		return Radio109417_PlaylistManager.isLoading(this);
	}

	@Override
	boolean managerSaving()
	{
		return Radio109417_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	boolean managerExpanding()
	{
		return Radio109417_PlaylistManager.isExpanding(this);
	}

	@Override
	ShoutcastInfoTask.DownloadCallback statusCallback(AudioItem item)
	{
		return new Radio109417StatusPageCallback(this, item);
	}

	@Override
	TrackInfoCallback tagCallback(AudioItem item)
	{
		return new Radio109417TagsCallback(this, item);
	}

	@Override
	Runnable assetFailure(AudioItem item)
	{
		return new Radio109417TitleOnlyTrackInfo(this, item);
	}
}
