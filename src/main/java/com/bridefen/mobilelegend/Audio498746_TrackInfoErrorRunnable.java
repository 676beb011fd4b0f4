/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.bridefen.mobilelegend;

import android.widget.Toast;

final class Audio498746_TrackInfoErrorRunnable implements Runnable {

	final Audio498746 audio;

	Audio498746_TrackInfoErrorRunnable(Audio498746 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
