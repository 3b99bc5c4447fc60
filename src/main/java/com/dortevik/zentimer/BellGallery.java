package com.dortevik.zentimer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * The bell gallery of the timer screen. A bell the user picks, by a tap or by a fling that comes
 * to rest on it, reaches the delegate; a selection the app makes itself with setSelection does not.
 */
public class BellGallery extends Gallery
	implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
	private BellGalleryDelegate mDelegate = null;
	// The position the app selected last, or the last one reported
	private int mQuietPosition = 0;

	public BellGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnItemSelectedListener(this);
		setOnItemClickListener(this);
	}

	public void setDelegate(BellGalleryDelegate delegate)
	{
		mDelegate = delegate;
	}

	@Override
	public void setSelection(int position, boolean animate)
	{
		// A bell just picked is where the gallery already is or is scrolling to: selecting it
		// again would lay the gallery out under its scroll, which then overshoots.
		if (position != mQuietPosition)
		{
			mQuietPosition = position;
			super.setSelection(position, animate);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		picked(position);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		picked(position);
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	private void picked(int position)
	{
		if (position != mQuietPosition)
		{
			mQuietPosition = position;
			mDelegate.onBellSelected(position);
		}
	}
}
