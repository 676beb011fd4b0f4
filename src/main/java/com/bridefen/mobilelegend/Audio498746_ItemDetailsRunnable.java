/*
 * Runnable that swaps dialog 3 for dialog 2 showing an item's track info panel, filling only title
 * and description from the item and blanking artist, album, year and shoutcast.
 */
package com.bridefen.mobilelegend;

final class Audio498746_ItemDetailsRunnable implements Runnable {

	final Audio498746 audio;
	final AudioItem item;

	Audio498746_ItemDetailsRunnable(Audio498746 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.showTrackInfoPanel();
		audio.setupActionBar();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setUpTrackInfoPanel();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
