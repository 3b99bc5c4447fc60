/*
 * Lists the interval alerts stored in the database and lets the user switch each one on or off,
 * open it for editing or add a new one. refreshIntervalList reloads every alert from ZtDbAdapter
 * and builds a fresh adapter; removing or toggling an alert, and each return from the edit screen,
 * calls it so the list mirrors the database. Row views carry the alert's database id as their view
 * id, which the click listeners read back to find the alert. The database is opened in onCreate
 * and closed in onDestroy.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * UI which interacts with user by entering interval alerts in database
 *
 */

public class ZtIntervals extends Activity
{
    private static final String TAG = "ZenTimer";

    private final int ACTIVITY_NEW_INTERVAL = 0;
    
    private Button mDoneButton = null;
    private Button mNewIntervalButton = null;
    private ZtDbAdapter mDbHelper = null;
    private ListView mIntervalList = null;
    /**
     * Alerts as loaded by the last refreshIntervalList; setIntervalActive searches this list, and
     * getView reads it by position.
     */
    private ArrayList mIntervals = null;
    /**
     * Used only to turn an alert's sound reference into a display name.
     */
    private ZtSoundManager mSoundManager = null;

    /** default constructor */
    public ZtIntervals()
    {
        super();
        // Created at construction so getView can use it from the first list build.
        mSoundManager = new ZtSoundManager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // requestCode and resultCode are not checked, so a cancelled edit also reloads the list.
        super.onActivityResult(requestCode, resultCode, intent);

        // Just update the list from the database
        // when we get back from either new or edit
        refreshIntervalList();
    }

    private class IntervalListAdapter extends ArrayAdapter<IntervalAlertData>
    {
        private LayoutInflater mInflater;
        private ArrayList mList;
        private int mLayoutId;
        private Context mContext;
    
        public IntervalListAdapter(Context context, int resourceId,
    			ArrayList items)
        {
        	super(context, resourceId, items);
            mInflater = LayoutInflater.from(context);
            mList = items;
            mLayoutId = resourceId;
            mContext = context;
        }

        // Need to override this so both the TextViews
        // can be set for each IntervalAlertData listed
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is not reused.
            IntervalAlertData item = (IntervalAlertData)mList.get(position);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(mLayoutId, null);

            TextView text1 = (TextView)v.findViewById(R.id.text1);
            TextView text2 = (TextView)v.findViewById(R.id.text2);

            String label;
            // offset is in seconds and formatted by ZtUtil; the type picks the wording around it.
            String timeString = ZtUtil.getTimeStringFromSeconds(item.offset);
            // Any other type is shown as unknown rather than failing.
            if (item.type == IntervalAlertData.TYPE_AFTER_START)
            {
				label = timeString + " From Start";
            }
            else if (item.type == IntervalAlertData.TYPE_BEFORE_END)
            {
				label = timeString + " Before End";
            }
            else if (item.type == IntervalAlertData.TYPE_REPEAT_EVERY)
            {
				label = "Repeat Every " + timeString;
            }
            else if (item.type == IntervalAlertData.TYPE_BEGINNING_BELL)
            {
				label = "开始铃声 - 延迟：" + timeString;
            }
            else
            {
                label = "Unknown interval type: " +  item.type;
            }
            
            String strikeStr = "";
            // A count of 1 shows nothing; 3 adds ' x 3', giving second-line text like '<sound> x 3
            // (80%)' for volume 80.
            if (item.strikes > 1)
            {
            	strikeStr = " x " + item.strikes;
            }
            text1.setText(label);
            String soundName = mSoundManager.soundNameForRefId(item.sound);
            text2.setText(soundName + strikeStr + " (" +
            		item.volume + "%)");
            
            ToggleButton tb = (ToggleButton)v.findViewById(R.id.active);
            tb.setChecked(item.isActive());
            
            // The alert id becomes the toggle's view id so activeOnClickListener can pass it to
            // setIntervalActive.
            tb.setId((int)item.id);
            tb.setOnClickListener(activeOnClickListener);

            // The row view carries the same id, which viewOnClickListener hands to onRowClick for
            // editing.
            v.setId((int)item.id);
            v.setOnClickListener(viewOnClickListener);
            
            return v;
        }

        private final View.OnClickListener activeOnClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                int id = v.getId();
                Log.i(TAG, "&&&&&&&&& ID: " + id);
                ToggleButton tb = (ToggleButton)v;
                // isChecked already reflects the tap when onClick runs, so it is the new state to
                // store.
                setIntervalActive(id, tb.isChecked());
            }
        };

        private final View.OnClickListener viewOnClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                int id = v.getId();
                onRowClick(id);
            }
        };
    }

    public void refreshIntervalList()
    {
		// A new adapter is set each time rather than updating the old one, so the list is rebuilt
		// from the database rows.
		mIntervals = mDbHelper.getAllIntervalAlerts();
        IntervalListAdapter la = new IntervalListAdapter(this, R.layout.interval_list_row, mIntervals);
        mIntervalList.setAdapter(la);
        la.notifyDataSetChanged();
    }

    private void promptForDelete(long id)
    {
        // Final copy so the Yes handler can use the id; deletion happens only after Yes, while
        // Cancel just closes the dialog.
        final long theId = id;
        String msg = getResources().getString(R.string.delete_interval_prompt);

		new AlertDialog.Builder(this)
		    .setMessage(msg)
		    .setPositiveButton("Yes",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					    dialog.dismiss();
					    removeInterval(theId);
				    }
				}
			)
		    .setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
				    	dialog.dismiss();
				    }
			    }
		    )
	    .show();
    }

    public void removeInterval(long id)
    {
        mDbHelper.deleteIntervalAlert(id);
       // Reloads so the deleted row disappears.
       refreshIntervalList();
    }

    public void setIntervalActive(long id, boolean val)
    {
    	// Look up the database row based on the key and
    	// alter the value of the active state
    	Iterator i = mIntervals.iterator();
        // Every alert with a matching id is changed and written back before the list is rebuilt
        // from the database.
        while (i.hasNext())
        {
        	IntervalAlertData iad = (IntervalAlertData)i.next();
        	if (iad.id == id)
        	{
        		iad.setActive(val);
        		mDbHelper.updateIntervalAlert(iad);
        	}
        }
        refreshIntervalList();
    }

    /**
     * Handle the new interval button
     */
    private void onNewInterval()
    {
        // -1 is the marker for a new alert in newOrEditInterval.
        newOrEditInterval(-1);
    }

    /**
     * Create a new or edit an existing interval alert
     * @param id - the ID of the interval alert (in the DB), -1 to create new
     */
    private void newOrEditInterval(long id)
    {
        Intent i = new Intent(this, ZtNewInterval.class);
        // Only positive ids are passed as the extra; -1 or 0 opens ZtNewInterval with no id, as a
        // new alert.
        if (id > 0)
        {
            i.putExtra("id", id);
        }
        // The request code does not matter to onActivityResult, which reloads on any return.
        startActivityForResult(i, ACTIVITY_NEW_INTERVAL);
    }

    /**
     * List item click handler
     * @param id - the ID of the interval alert (in the DB) which was clicked
     */
    private void onRowClick(long id)
    {
        newOrEditInterval(id);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mDbHelper.close();
    }
    

    /**
     * The main entry point to the UI
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intervals);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setTitle("冥想定时器 - 间隔铃声");

        // Open up our database - ends up in onDestroy method
        mDbHelper = new ZtDbAdapter(this);
        mDbHelper.open();

        mDoneButton = (Button) findViewById(R.id.done);
        mNewIntervalButton = (Button) findViewById(R.id.new_interval);
        mIntervalList = (ListView) findViewById(R.id.list);

        // Needs mDbHelper open and mIntervalList found, so it must follow both steps above.
        refreshIntervalList();

        // Wire up the buttons
        mDoneButton.setOnClickListener(new View.OnClickListener()
        {
	        public void onClick(View v)
		    {
                finish();
            }
        });

        mNewIntervalButton.setOnClickListener(new View.OnClickListener()
        {
	        public void onClick(View v)
		    {
                onNewInterval();
            }
        });
    }
}
