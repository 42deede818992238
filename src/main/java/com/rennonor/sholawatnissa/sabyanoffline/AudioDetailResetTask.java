/*
 * Runnable that removes dialog 3, shows the Audio620565 track-info view with only the item's title
 * and description, leaves artist, album, year and shoutcast empty, then opens dialog 2.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

final class AudioDetailResetTask implements Runnable
{
	final Audio620565 audio;
	final AudioItem item;
	
	AudioDetailResetTask(Audio620565 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.showTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";						
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
