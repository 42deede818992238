package com.rennonor.sholawatnissa.sabyanoffline;

final class AudioDetailDownloadListener implements ShoutcastMetadataTask.Listener
{
	final Audio620565 audio;
	final AudioItem item;

	AudioDetailDownloadListener(Audio620565 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		audio.postTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int error)
	{
		switch (error)
		{
		// Keep the URL for these error codes
		case ShoutcastMetadataTask.ERROR_NO_STATUS:
		case ShoutcastMetadataTask.ERROR_NO_PAGE:
			// Only these two codes store the URL on audio.lastBadUrl; other codes leave it
			// unchanged.
			audio.lastBadUrl = url;					
			break;
		}
	}
}
