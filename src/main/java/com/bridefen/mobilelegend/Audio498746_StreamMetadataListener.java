/*
 * Passes stream metadata for one item to the track info display; on error code -1 or -3 it records
 * the failing URL in lastFailedUrl and ignores other codes.
 */
package com.bridefen.mobilelegend;

final class Audio498746_StreamMetadataListener implements StreamMetadataReader.Listener {

	final Audio498746 audio;
	final AudioItem item;

	Audio498746_StreamMetadataListener(Audio498746 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamInfo metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		switch (errorCode) {
			case -1:
			case -3:
				this.audio.lastFailedUrl = streamUrl;
				break;
		}
	}
}
