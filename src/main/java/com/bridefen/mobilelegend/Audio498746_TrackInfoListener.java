/*
 * Fills the track info fields from received track info, then builds the panel and shows dialog 2
 * in place of dialog 3. Title and description always come from the item.
 */
package com.bridefen.mobilelegend;

final class Audio498746_TrackInfoListener implements TrackInfoListener {

	final Audio498746 audio;
	final AudioItem item;

	Audio498746_TrackInfoListener(Audio498746 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.showTrackInfoPanel();
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year rather than leaving earlier values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setUpTrackInfoPanel();
		audio.showingTrackInfo = true;
		audio.setupActionBar();
		audio.showDialog(2);
	}
}
