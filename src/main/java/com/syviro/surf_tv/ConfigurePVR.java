/*
 * Collects one recording request from spinners and a date picker and passes it to
 * TVServices.SetRecording as strings. onCreate takes the shared TVServices from MainActivity,
 * fills every spinner, then attaches handleRecord to the save button. handleRecord reads spinner
 * positions, not their labels, so the order in which each Setup method adds items must match how
 * handleRecord decodes those positions. Choosing a repeating frequency shows the series-cap
 * spinner, and choosing ONCE hides it again.
 */
package com.syviro.surf_tv;

import General.Channel;
import General.ChannelEPG;
import General.TVServices;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConfigurePVR extends AppCompatActivity
{
	TVServices tvServices;
	/**
	 * Milliseconds since the epoch, set by handleRecord from the date picker and the start
	 * spinners.
	 */
	private long StartTime;
	/**
	 * Recording length in seconds, added to the start time in seconds to get the stop time.
	 */
	private long Duration;
	public final String seriesfreq_0 		= "ONCE";
	public final String seriesfreq_1 		= "WEEKLY";
	public final String seriesfreq_2 		= "DAILY";

	public final String seriesmax_1 		= "Max 10 recordings, then delete oldest";
	public final String seriesmax_2 		= "Max 15 recordings, then delete oldest";
	public final String seriesmax_3 		= "Max 20 recordings, then delete oldest";

	/**
	 * Replaced in onCreate by the display font from tvServices.saver.
	 */
	public int S30minuteFont = 23;
	public ConfigurePVR()
	{
	}

	View.OnClickListener handleRecord = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Update and then Save ... 
			Spinner spinner1 = findViewById(R.id.channellist);
			// A negative position means no item is selected. The position is also used as an index
			// into listChannels, which holds only because SetupChannelSpinner builds its labels
			// from that list in the same order.
			int channelpos = spinner1.getSelectedItemPosition();
			if (channelpos < 0) {
				return;
			}
			List<Channel> listChannels = tvServices.listChannels;
			Channel mychannel = listChannels.get(channelpos);
			if (mychannel == null) {
				return;
			}
			spinner1 = findViewById(R.id.seriesnum);
			int seriesnum = spinner1.getSelectedItemPosition();
			// Positions 0, 1 and 2 become caps of 10, 15 and 20, matching the order of the
			// seriesmax strings.
			if (seriesnum == 0) seriesnum = 10;
			else if (seriesnum == 1) seriesnum = 15;
			else seriesnum = 20;

			spinner1 = findViewById(R.id.seriesfreq);
			int seriesfreq = spinner1.getSelectedItemPosition();
			// Labels run ONCE, WEEKLY, DAILY, so position 1 (WEEKLY) takes the last branch. For
			// example, WEEKLY with a cap of 15 gives 0x1000200 | 15 = 0x100020F.
			if (seriesfreq == 0) seriesfreq = 0;
			else if (seriesfreq == 2) seriesfreq = 0x1000100;
			else seriesfreq = 0x1000200;
			// A single recording carries no series limit
			if (seriesfreq != 0) seriesfreq = seriesfreq | seriesnum;

			spinner1 = findViewById(R.id.starthour);
			int starthour = spinner1.getSelectedItemPosition();
			spinner1 = findViewById(R.id.startmin);
			// Minute positions step by ten, so position 3 gives 30 minutes.
			int startmin = spinner1.getSelectedItemPosition() * 10;
			String channelid = Integer.toString(mychannel.cid);

			// Get Selected Date
			DatePicker datePicker = findViewById(R.id.date_picker);

			try {
				TimeZone timeZone = TimeZone.getDefault();

				// DatePicker months are zero-based, hence the +1. Fields are not zero-padded,
				// which the numeric fields of SimpleDateFormat still accept when parsing. The
				// trailing space is left unparsed, because parse(String) only needs a valid
				// prefix.
				String currentDateTime = Integer.toString(datePicker.getYear()) + '-'
						+ Integer.toString(datePicker.getMonth() + 1) + '-'
						+ Integer.toString(datePicker.getDayOfMonth()) + ' '
						+ Integer.toString(starthour) + ':'
						+ Integer.toString(startmin) + ':'
						+ "00 ";

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(timeZone);
				Date date = sdf.parse(currentDateTime);
				// Interpreted in the device's default time zone.
				StartTime = date.getTime();	// 1000 ms per second
			} catch (Exception e) {
				// A parse failure leaves the screen open and saves nothing.
				e.printStackTrace();
				return;
			}
			spinner1 = findViewById(R.id.duration);
			int durationpos = spinner1.getSelectedItemPosition();
			// Position p becomes (p+1)*30 minutes. For example, position 4 gives 150 minutes,
			// which is 2 h 30 min, so Duration is 9000 seconds.
			durationpos ++;
			durationpos *= 30;
			Integer DurationMins = (durationpos % 60);
			Integer DurationHrs = (durationpos / 60);
			Duration = (DurationHrs * 3600) + (DurationMins * 60);

			String freq = Integer.toString(seriesfreq);
			// SetRecording receives epoch seconds, and the stop time is start plus Duration.
			String starttime = Long.toString(StartTime/1000);
			String stoptime = Long.toString((StartTime/1000) + Duration);
			// A start time earlier than now is rejected with a toast, and the activity stays open
			// for correction.
			if (StartTime < System.currentTimeMillis()) {
				Toast.makeText(ConfigurePVR.this, "Invalid Start Date - ... ", Toast.LENGTH_LONG).show();
				return;
			}

			String showname = "";
			// Try to get show name from EPG ...
			ChannelEPG epg = mychannel.GetEPGByShowTime(StartTime/1000);
			if (epg != null) showname = epg.name;

			tvServices.SetRecording(channelid, starttime, stoptime, showname, freq);
	    	Toast.makeText(ConfigurePVR.this, "PVR: Saving ... ", Toast.LENGTH_LONG).show();
			// The activity closes once the request has been passed on.
			finish();
		}
	};

	private void SetupDuration()
	{
		List<String> listMaxs = new ArrayList<String>();
		Spinner spinner = findViewById(R.id.duration);
		// Builds eight labels for 30 to 240 minutes using the same formula as handleRecord, so
		// position 0 reads "0 Hours 30 Minutes".
		for (int i = 0; i < 8; i ++)
		{
			int hrs = (i+1) * 30;
			String mins = Integer.toString(hrs % 60);
			hrs = hrs / 60;
			String tmp = Integer.toString(hrs) + " Hours " + mins + " Minutes";
			listMaxs.add (tmp);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listMaxs);
		spinner.setAdapter(adapter);
	}
	
	private void SetupMax()
	{
		List<String> listMaxs = new ArrayList<String>();
		Spinner spinner = findViewById(R.id.seriesnum);
		listMaxs.add (seriesmax_1);
		listMaxs.add (seriesmax_2);
		listMaxs.add (seriesmax_3);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listMaxs);
		spinner.setAdapter(adapter);
		// Starts hidden because the frequency spinner defaults to ONCE.
		spinner.setVisibility(View.INVISIBLE);
	}

	private void SetupFreqSpinner() 
	{
		List<String> listFreq = new ArrayList<String>();
		Spinner spinner = findViewById(R.id.seriesfreq);
		listFreq.add (seriesfreq_0);
		listFreq.add (seriesfreq_1);
		listFreq.add (seriesfreq_2);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listFreq);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// Any repeating choice (WEEKLY or DAILY) needs the cap spinner.
				if (position > 0)
					findViewById(R.id.seriesnum).setVisibility(View.VISIBLE);
				else 
					findViewById(R.id.seriesnum).setVisibility(View.INVISIBLE);
			}
            public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}
	
	private void SetupChannelSpinner()
	{
		List<Channel> listChannels = tvServices.listChannels;
		List<String> list = new ArrayList<String>();
		// Each label is the channel number string plus the name, kept in listChannels order.
		for (int i = 0 ; i < listChannels.size(); i++)
		{
			Channel channel = listChannels.get(i);
			list.add(channel.cnum_string + ". " + channel.name);
		}
		// Channel Spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		Spinner spinner1 = findViewById(R.id.channellist);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(dataAdapter);
	}
	
	AdapterView.OnItemSelectedListener listClickListener = new AdapterView.OnItemSelectedListener(){
		
		public void onNothingSelected(AdapterView<?> arg0)
		{
		}

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
		}
	};

	private void SetupStartTimeSpinner()
	{
		List<String> list = new ArrayList<String>();
		// Position equals the 24-hour hour that handleRecord uses, while the label is in 12-hour
		// form. Position 0 shows "12AM", 12 shows "12PM" and 13 shows "1PM".
		for (int i = 0; i < 24; i ++)
		{
			String tmp;
			if (i < 12)
			{
				if (i == 0) tmp = "12" + "AM";
				else tmp = Integer.toString(i) + "AM";
			}
			else
			{
				if (i == 12) tmp = "12PM";
				else tmp = Integer.toString(i - 12) + "PM";
			}
			list.add (tmp);
		}

		// Hours
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		Spinner spinner = findViewById(R.id.starthour);
		spinner.setAdapter(dataAdapter);

		// Minutes
		List<String> list2 = new ArrayList<String>();
		// Six entries from 00 to 50, which handleRecord turns back into minutes by multiplying the
		// position by ten.
		for (int i = 0; i < 6; i ++)
		{
			String tmp;
			if (i == 0) tmp = "00";
			else tmp = Integer.toString(i * 10);
			list2.add (tmp);
		}
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list2);
		Spinner spinner2 = findViewById(R.id.startmin);
		spinner2.setAdapter(dataAdapter2);
		return;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configure_pvr);

		TextView myTextView = findViewById(R.id.textView);
		myTextView.setFocusable(false);
		Spinner spinner1 = findViewById(R.id.channellist);
		spinner1.requestFocus();
		
		// Must run before SetupChannelSpinner, which reads tvServices.listChannels.
		tvServices = MainActivity.GetTvServices();
		S30minuteFont = tvServices.saver.GetDisplayFont();
		Calendar calendar = Calendar.getInstance();
		DatePicker datePicker = findViewById(R.id.date_picker);
		// The picker starts at the current local date.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		// Every spinner is filled before the save button is wired, because handleRecord reads all
		// of them.
		SetupStartTimeSpinner();
		SetupChannelSpinner();
		SetupFreqSpinner();
		SetupMax();
		SetupDuration();
		
		Button button = findViewById(R.id.save);
		button.setOnClickListener(handleRecord);
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		// Every listed key and the fallthrough pass to the default handling, so this method
		// consumes no key itself.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			return super.onKeyUp(keyCode, event);
		case KeyEvent.KEYCODE_DPAD_UP:
			return super.onKeyUp(keyCode, event);
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return super.onKeyUp(keyCode, event);
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return super.onKeyUp(keyCode, event);
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return super.onKeyUp(keyCode, event);
		}  
		return super.onKeyUp(keyCode, event);   	        
    }
}
