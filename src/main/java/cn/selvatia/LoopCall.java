/*
 * Shows the redial screen and starts a Calling thread from the entered number, interval, redial
 * count and end-on-hold box. Calling and CallBroader steer the loop through the static flags
 * running, looping, calling and endOnHold, and reset the static callButton when a run ends.
 * Calling reads count, intervaled, phonenumber, untilCancelled and thread through its reference to
 * this activity. Phone numbers from the contacts provider fill the number field's suggestions, and
 * pickedPosition indexes that same list after the contact picker returns.
 */
package cn.selvatia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class LoopCall extends Activity {
	public static LinearLayout callButton;
	LinearLayout cancelButton;
	AutoCompleteTextView phoneNumber;
	EditText recount;
	EditText interval;
	CheckBox holdeEnd;
	Spinner reType;
	/**
	 * Set when the activity is created and cleared only by CallBroader's off-hook branch.
	 */
	public static boolean running = false;
	public static boolean endOnHold = true;
	String phonenumber = "";
	LinearLayout recallCountLayout;
	/**
	 * Dials left in a bounded run; Calling decrements it.
	 */
	int count;
	/**
	 * Pause between dials in milliseconds.
	 */
	int intervaled;
	static boolean looping = false;
	/**
	 * True while the phone rings; Calling then sleeps instead of dialing.
	 */
	static boolean calling = false;
	ImageView contact;
	boolean untilCancelled = false;
	ArrayList<String> numbers;
	/**
	 * The current Calling thread; a thread that no longer matches stops and leaves the button
	 * alone.
	 */
	Thread thread;
	/**
	 * An index into numbers, or INVALID_POSITION when nothing was picked.
	 */
	public static  int pickedPosition=AdapterView.INVALID_POSITION;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		running = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initializeView();
		initAuto();
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing happens, not even the super call, unless a position has been set.
		if (pickedPosition!=AdapterView.INVALID_POSITION) {
			phoneNumber.setText(numbers.get(pickedPosition));
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	private void initializeView() {
		callButton = (LinearLayout) findViewById(R.id.call);
		cancelButton = (LinearLayout) findViewById(R.id.cancel);
		phoneNumber = (AutoCompleteTextView) findViewById(R.id.phone);
		recount = (EditText) findViewById(R.id.recount);
		interval = (EditText) findViewById(R.id.interval);
		reType = (Spinner) findViewById(R.id.retype);
		recallCountLayout = (LinearLayout) findViewById(R.id.recall_count_layout);
		contact = (ImageView) findViewById(R.id.contact);
		holdeEnd = (CheckBox) findViewById(R.id.end_onhold);
		reType.setOnItemSelectedListener(new ItemSelected());
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Ignored while a loop is running. The new thread replaces one that cancel left asleep,
				// so at most one Calling thread dials.
				if (!looping) {
					phonenumber = phoneNumber.getText().toString();
					if (phonenumber.equals("")) {
						Toast.makeText(LoopCall.this, R.string.null_number,
								Toast.LENGTH_LONG).show();
					} else {
						String str = interval.getText().toString();
						if (str.equals("")) {
							str = "60";
						}
						// Seconds become milliseconds: an empty field gives "60", so 60000 ms
						// between dials.
						intervaled = Integer.valueOf(str) * 1000;
						if (!untilCancelled) {
							str = recount.getText().toString();
							if (str.equals("")) {
								// An empty count means six dials.
								str = "6";
							}
							count = Integer.valueOf(str);
						}
						callButton.setBackgroundResource(R.drawable.power_selected);
						thread = new Calling(LoopCall.this);
						// looping must be true before start, or the thread's loop would exit at
						// once. endOnHold is also set before start.
						looping = true;
						// endOnHold follows the checkbox as it stands at the press.
						if (!holdeEnd.isChecked()) {
							endOnHold = false;
						} else {
							endOnHold = true;
						}
						thread.start();
					}
				}
			}
		});
		contact.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Request code 0; the pick comes back through onActivityResult.
				startActivityForResult(new Intent(LoopCall.this,Contacts.class), 0);
			}});
		// Cancel clears looping, so Calling exits after its current sleep. It also clears calling.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				looping = false;
				calling = false;
				callButton.setBackgroundResource(0);
			}
		});
	}
	void initAuto() {
		// Reads every phone row; column data1 holds the number.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		// With no rows, numbers stays null and the field gets no suggestions.
		if (cursor.moveToFirst()) {
			numbers = new ArrayList<String>();
			do {
				numbers.add(cursor.getString(cursor.getColumnIndex("data1")));
			} while (cursor.moveToNext());
			// Suggestions keep the order of numbers, so a picked position maps to the same entry.
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, numbers);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			phoneNumber.setAdapter(adapter);
		}
		cursor.close();
	}
	
	class ItemSelected implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterview, View arg1,
				int position, long arg3) {
			// Position 0 redials a fixed count; any other sets untilCancelled, so Calling dials
			// until cancelled.
			if (position == 0) {
				recallCountLayout.setVisibility(View.VISIBLE);
				untilCancelled = false;
			} else {
				recallCountLayout.setVisibility(View.GONE);
				untilCancelled = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	}
}
