/*
 * Runs LoopCall's contact picker end to end under Robolectric with native graphics, so decoded
 * photos are real bitmaps. The test seeds two contacts, only the second with an image, opens the
 * picker from LoopCall's contact button, checks each row, and taps one to see its number reach
 * LoopCall's phone field. Robolectric neither starts requested activities nor returns their
 * results, so openContacts builds the picker from the intent LoopCall queued and closeContacts
 * replays its result by hand.
 */
package cn.selvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {
	@Test
	public void aTappedRowFillsThePhoneField() throws Exception {
		byte[] photo = Files.readAllBytes(Paths.get("src/main/res/drawable/contact.png"));
		// Only the second contact has photo bytes, so the two rows cover both photo cases.
		LoopCall loopCall = (LoopCall) Start.launch(Start.contact(1, "5550100", null), Start.contact(2, "5550123", photo));
		EditText phone = (EditText) loopCall.findViewById(R.id.phone);

		Contacts contacts = openContacts(loopCall);
		ListView list = (ListView) contacts.findViewById(R.id.contacts);
		// Lays out the adapter's rows so getChildAt returns them.
		shadowOf(list).populateItems();
		assertNull(photoOf(list.getChildAt(0)));
		assertEquals("5550100", ((TextView) list.getChildAt(0).findViewById(R.id.contact_phone)).getText().toString());
		assertNotNull(photoOf(list.getChildAt(1)));
		// Tapping the second row sets pickedPosition to 1, which LoopCall turns into 5550123 once
		// the result comes back.
		shadowOf(list).performItemClick(1);
		closeContacts(loopCall, contacts);
		assertEquals("5550123", phone.getText().toString());

		// Leaving the list without a tap picks nothing.
		phone.setText("5550199");
		// The reopened picker resets pickedPosition in onCreate and is closed untapped, so the
		// typed number must survive.
		closeContacts(loopCall, openContacts(loopCall));
		assertEquals("5550199", phone.getText().toString());
	}

	static Contacts openContacts(LoopCall loopCall) {
		loopCall.findViewById(R.id.contact).performClick();
		// Peek leaves the request queued for closeContacts to take; setup runs the picker through
		// resume so its list exists.
		return Robolectric.buildActivity(Contacts.class, shadowOf(loopCall).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Finishes the list and hands its result back to LoopCall, as Android does. */
	static void closeContacts(LoopCall loopCall, Contacts contacts) {
		contacts.finish();
		// Taking the request removes it, so every openContacts needs exactly one closeContacts.
		ShadowActivity.IntentForResult request = shadowOf(loopCall).getNextStartedActivityForResult();
		shadowOf(loopCall).receiveResult(request.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
	}

	static Object photoOf(View row) {
		// Reads the bitmap behind the row's photo view; it is null for a contact saved without a
		// photo.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo)).getDrawable()).getBitmap();
	}
}
