/*
 * Supplies the two helpers every test starts from: contact builds one provider row, and launch
 * seeds the provider and brings up the manifest's launcher activity. The tests cast that activity
 * to LoopCall, so they rely on LoopCall being the launcher entry. start only renders the launched
 * screen to a file and asserts nothing.
 */
package cn.selvatia;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;

import contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would, with Robolectric as the host: the contacts provider stand-in
 * gets a few contacts, the manifest's MAIN/LAUNCHER activity opens, and its screen is saved as
 * target/loopcall.png. Not a test: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static ContentValues contact(long id, String number, byte[] photo) {
		ContentValues values = new ContentValues();
		// These keys match the columns ContactsProvider stores and returns; a null photo stores a
		// null value under data15.
		values.put(Phone.CONTACT_ID, id);
		values.put(Phone.NUMBER, number);
		values.put(Photo.PHOTO, photo);
		return values;
	}

	static Activity launch(ContentValues... contacts) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Must come before the inserts, which reach the provider through the contacts authority.
		ContactsProvider.register();
		for (ContentValues contact : contacts) {
			app.getContentResolver().insert(Phone.CONTENT_URI, contact);
		}
		// The launch intent names the launcher activity's component, so its class can be loaded by
		// name.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, resume and makes the window visible, so views are laid out
		// before a test reads them.
		return Robolectric.buildActivity(main, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		View screen = launch(contact(1, "5550100", null), contact(2, "5550123", null), contact(3, "5550188", null))
				.getWindow().getDecorView();
		// Sized from the laid-out decor view; native graphics mode makes draw write real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The target folder must already exist; PNG ignores the quality argument.
		try (FileOutputStream out = new FileOutputStream("target/loopcall.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
