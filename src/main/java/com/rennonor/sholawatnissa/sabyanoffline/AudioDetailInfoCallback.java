/*
 * Callback that fills the Audio620565 track-info fields from a TrackInfo result and the item's
 * title and description, refreshes and shows that view, then swaps dialog 3 for dialog 2.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

final class AudioDetailInfoCallback implements TrackInfoListener
{
	final Audio620565 audio;
	final AudioItem item;
	
	AudioDetailInfoCallback(Audio620565 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows the panel with the item's title and description; artist,
		// album and year become empty strings.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";						
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showTrackInfoView();
		audio.showDialog(2);
	}
}
