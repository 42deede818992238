/*
 * Runnable that removes dialog 3 on Audio620565 and shows a long toast saying track info could not
 * be fetched.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.widget.Toast;

final class AudioDetailToastTask implements Runnable
{
	final Audio620565 audio;
	
	AudioDetailToastTask(Audio620565 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
