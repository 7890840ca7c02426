package com.velvaro.BorderlandsTPS;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Prepares and starts the movie player off the handler thread. A failure ends the movie through
 * MovieError, unless StopVideo already cleared the playing flag.
 */
public class MoviePreparationThread implements Runnable
{
	private final MediaPlayer mediaPlayer;
	private final UE3JavaApp act;

	public MoviePreparationThread(MediaPlayer player, UE3JavaApp activity)
	{
		mediaPlayer = player;
		act = activity;
	}

	public void run()
	{
		try
		{
			mediaPlayer.prepare();
			if (act.JavaCallback_IsMoviePlaying())
			{
				mediaPlayer.start();
			}
		}
		catch (Exception e)
		{
			Log.d("BLTPS", "EXCEPTION - Couldn't prepare video: " + e);
			if (act.JavaCallback_IsMoviePlaying())
			{
				act.MovieError();
			}
		}
	}
}
