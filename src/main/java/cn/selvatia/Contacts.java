/*
 * Turns every phone row of the contacts provider into a map of its number and decoded photo, shows
 * the list through ContactAdapter, and hands the chosen row back by writing the static
 * LoopCall.pickedPosition rather than a result intent. onCreate clears that field before the list
 * is built, and a tap sets it just before finish. LoopCall can therefore map the position to a
 * number only while both activities read the provider in the same order.
 */
package cn.selvatia;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the phone's numbers with their contacts' photos. A tap on a row sets
 * LoopCall.pickedPosition to its position and closes the list.
 */
public class Contacts extends Activity {
	ListView contacts;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		// Reset first, so leaving the list with Back leaves INVALID_POSITION instead of the
		// position picked on an earlier visit.
		LoopCall.pickedPosition = AdapterView.INVALID_POSITION;
		contacts = (ListView) findViewById(R.id.contacts);
		contacts.setAdapter(new ContactAdapter(this, readContacts()));
		contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View arg1,
					int position, long arg3) {
				LoopCall.pickedPosition = position;
				finish();
			}
		});
	}
	ArrayList<HashMap<String, Object>> readContacts() {
		// The same query as LoopCall.initAuto, in the same order, so a position indexes its numbers.
		ArrayList<HashMap<String, Object>> contactmap = new ArrayList<HashMap<String, Object>>();
		// Null projection, selection and sort order ask for every column of every phone row in the
		// provider's own order.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// data1 is the column behind Phone.NUMBER.
			map.put("phone", cursor.getString(cursor.getColumnIndex("data1")));
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex("contact_id")));
			// A contact without a photo gets no stream, and the map then holds null under photo,
			// which the first row of the test checks.
			map.put("photo", BitmapFactory.decodeStream(ContactsContract.Contacts
					.openContactPhotoInputStream(getContentResolver(), uri)));
			contactmap.add(map);
		}
		// Closed only after the loop has read every row.
		cursor.close();
		return contactmap;
	}
}
