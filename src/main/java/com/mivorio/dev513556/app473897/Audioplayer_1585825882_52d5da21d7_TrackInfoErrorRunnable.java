package com.mivorio.dev513556.app473897;

import android.widget.Toast;

/**
 * Error path of the track info lookup: it leaves pendingTask, pendingAudioItem and the track info
 * fields as they are.
 */
final class Audioplayer_1585825882_52d5da21d7_TrackInfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1585825882_52d5da21d7 owner;

	Audioplayer_1585825882_52d5da21d7_TrackInfoErrorRunnable(Audioplayer_1585825882_52d5da21d7 owner)
	{
		this.owner = owner;
	}

	/**
	 * Closes TRACK_INFO_PROGRESS_DIALOG and shows a long toast saying the track info could not be loaded.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audioplayer_1585825882_52d5da21d7.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
