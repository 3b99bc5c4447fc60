package com.dortevik.zentimer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sounds the app has. A sound is known by its ref id, which is stored in settings, presets and
 * interval bells; lists show the sounds by index. It needs no context.
 */
public class ZtSoundManager
{
	public static final int LIST_ALL = 0;

	private static final int[] REF_IDS = {0, 1, 2, 3, 4, 5, 7};
	private static final int[] SOUNDS = {R.raw.s0, R.raw.s1, R.raw.s2, R.raw.s3, R.raw.s4,
		R.raw.s5, R.raw.s7};
	private static final int[] IMAGES = {R.drawable.bell0, R.drawable.bell1, R.drawable.bell2,
		R.drawable.bell3, R.drawable.bell4, R.drawable.bell5, R.drawable.bell7};
	private static final String[] NAMES = {"颂钵", "寺钟", "铜锣", "木鱼", "风铃", "水晶钵", "小铃"};

	public int numSounds(int list)
	{
		return REF_IDS.length;
	}

	/** An index outside the list gives the first sound. */
	public int refIdForIndex(int list, int index)
	{
		return (index >= 0 && index < REF_IDS.length) ? REF_IDS[index] : REF_IDS[0];
	}

	/** An unknown ref id gives index 0. */
	public int listIndexForRefId(int list, int refId)
	{
		for (int i = 0; i < REF_IDS.length; i++)
		{
			if (REF_IDS[i] == refId)
			{
				return i;
			}
		}
		return 0;
	}

	public String soundNameForRefId(int refId)
	{
		return NAMES[listIndexForRefId(LIST_ALL, refId)];
	}

	public int getImageFdFromRefId(int refId)
	{
		return IMAGES[listIndexForRefId(LIST_ALL, refId)];
	}

	public int getSoundFdFromRefId(int refId)
	{
		return SOUNDS[listIndexForRefId(LIST_ALL, refId)];
	}

	public ArrayList<String> getSoundNames(int list)
	{
		return new ArrayList<String>(Arrays.asList(NAMES));
	}
}
