package com.dortevik.zentimer;

/**
 * Told by ZtSoundPlayer when the strikes it was asked for have ended.
 */
public interface ZtSoundPlayerDelegate
{
	public void soundPlayerFinishedPlaying();
}
