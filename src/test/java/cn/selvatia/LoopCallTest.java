/*
 * Exercises LoopCall's dial loop under Robolectric: the call and cancel buttons, the count and
 * interval fields, the retype spinner, and the phone state broadcast that CallBroader reacts to.
 * Dials and other activity starts are read from Robolectric's started-activity queue and kept in
 * one list. The loop runs on a Calling thread, so waitUntil polls while running the main looper,
 * where that thread's UI work lands. The static flags on LoopCall and CallBroader outlive each
 * test, so open resets them and endLoop stops any thread still alive.
 */
package cn.selvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoopCallTest {
	LoopCall loopCall;
	/**
	 * Every intent drained from Robolectric's queue so far; draining empties the queue, so this
	 * list is the only record of earlier starts.
	 */
	List<Intent> started = new ArrayList<Intent>();

	@Before
	public void open() throws Exception {
		// Static fields keep their values between tests in one JVM; clearing them stops one test's
		// loop or listener from leaking into the next.
		LoopCall.looping = false;
		LoopCall.calling = false;
		CallBroader.listener = null;
		loopCall = (LoopCall) Start.launch(Start.contact(1, "5550100", null), Start.contact(2, "5550123", null));
	}

	@After
	public void endLoop() throws Exception {
		LoopCall.looping = false;
		// Interrupts and joins each Calling thread still alive, one at a time, until none is
		// found, since a cancelled test can leave two.
		for (Thread thread; (thread = callingThread()) != null;) {
			thread.interrupt();
			thread.join();
		}
	}

	@Test
	public void suggestsTheContactsNumbers() {
		ListAdapter suggestions = ((AutoCompleteTextView) loopCall.findViewById(R.id.phone)).getAdapter();
		assertEquals(2, suggestions.getCount());
		assertEquals("5550100", suggestions.getItem(0));
		assertEquals("5550123", suggestions.getItem(1));
	}

	@Test
	public void emptyNumberDialsNothing() {
		loopCall.findViewById(R.id.call).performClick();
		assertEquals(loopCall.getString(R.string.null_number), ShadowToast.getTextOfLatestToast());
		assertFalse(LoopCall.looping);
		assertTrue(dials().isEmpty());
	}

	@Test
	public void dialsTheSetCountThenEnds() {
		// Empty recount and zero interval: the test expects six dials for each press, so the
		// totals are 6 and then 12.
		type("5550123", "", "0");
		View call = loopCall.findViewById(R.id.call);
		for (int run = 1; run <= 2; run++) {
			call.performClick();
			// The background shows the loop running; a null background and a clickable button show
			// it has ended.
			assertEquals(R.drawable.power_selected, shadowOf(call.getBackground()).getCreatedFromResId());
			final int toasts = run;
			// The toast count keeps growing over the test, so the second run waits for two toasts,
			// not one.
			waitUntil(() -> ShadowToast.shownToastCount() == toasts);
			assertEquals(loopCall.getString(R.string.end_message), ShadowToast.getTextOfLatestToast());
			assertEquals(6 * run, dials().size());
			assertNull(call.getBackground());
			assertTrue(call.isClickable());
		}
		// The list keeps every dial in order, so the first entry is the first dial of the first
		// run.
		assertEquals("tel:5550123", dials().get(0));
	}

	@Test
	public void dialsUntilCancelled() {
		type("5550100", "1", "1");
		// Spinner entry 1 is the mode with no count, ended only by cancel.
		untilCancelled();
		View call = loopCall.findViewById(R.id.call);
		call.performClick();
		// Kept so the test can wait for this thread to end after a new loop has started.
		Thread first = callingThread();
		waitUntil(() -> dials().size() >= 2);
		loopCall.findViewById(R.id.cancel).performClick();
		assertNull(call.getBackground());
		// Call again while the cancelled thread still sleeps: that thread must end without a word.
		call.performClick();
		// Once the old thread has ended and the main looper has run whatever it posted, the button
		// must still show the new loop running.
		waitUntil(() -> first.getState() == Thread.State.TERMINATED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.power_selected, shadowOf(call.getBackground()).getCreatedFromResId());
		loopCall.findViewById(R.id.cancel).performClick();
		// A single toast proves the cancelled thread showed none.
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(loopCall.getString(R.string.end_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringingPausesDialingAndIdleBringsLoopCallBack() throws Exception {
		// A second broadcast must not add a second listener.
		listenToCalls();
		TelephonyManager phone = listenToCalls();
		// Ringing before the call press puts the loop in the waiting state from its first dial.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(LoopCall.calling);
		type("5550100", "", "1");
		loopCall.findViewById(R.id.call).performClick();
		Thread calling = callingThread();
		// A timed wait with no dials yet means the thread waits out the ringing phone instead of
		// dialling.
		waitUntil(() -> calling.getState() == Thread.State.TIMED_WAITING);
		assertTrue(dials().isEmpty());

		int starts = loopCallStarts();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(LoopCall.calling);
		// Idle must bring LoopCall forward exactly once, by reordering the existing activity
		// instead of stacking a new one.
		assertEquals(starts + 1, loopCallStarts());
		assertTrue((started.get(started.size() - 1).getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		// Wakes the thread now instead of waiting out its sleep; it must then dial exactly once.
		calling.interrupt();
		waitUntil(() -> dials().size() == 1);
	}

	@Test
	public void offHookStopsTheLoopOnlyWhenAsked() throws Exception {
		TelephonyManager phone = listenToCalls();
		type("5550100", "", "1");
		untilCancelled();
		CheckBox endOnHold = (CheckBox) loopCall.findViewById(R.id.end_onhold);
		View call = loopCall.findViewById(R.id.call);
		// With end-on-hold unchecked, an off-hook state must leave the loop running until cancel.
		endOnHold.setChecked(false);
		call.performClick();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(LoopCall.looping);
		loopCall.findViewById(R.id.cancel).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() == 1);

		endOnHold.setChecked(true);
		call.performClick();
		waitUntil(() -> dials().size() >= 2);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Checked, the same state ends the loop at once; idling the main looper then runs the
		// posted button reset.
		assertFalse(LoopCall.looping);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(call.getBackground());
		assertTrue(call.isClickable());
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
	}

	/**
	 * An empty string leaves that field blank.
	 */
	void type(String number, String recount, String interval) {
		((EditText) loopCall.findViewById(R.id.phone)).setText(number);
		((EditText) loopCall.findViewById(R.id.recount)).setText(recount);
		((EditText) loopCall.findViewById(R.id.interval)).setText(interval);
	}

	void untilCancelled() {
		((Spinner) loopCall.findViewById(R.id.retype)).setSelection(1);
		// Runs the spinner's selection callback, which hides the count field.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, loopCall.findViewById(R.id.recall_count_layout).getVisibility());
	}

	/** Delivers a phone state broadcast, as Android does, so that CallBroader listens to the call state. */
	TelephonyManager listenToCalls() {
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric delivers the broadcast only when the main looper runs, hence the idle.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	Thread callingThread() {
		// Scans every live thread for one of type Calling; returns the first found, or null when
		// none runs.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Calling) {
				return thread;
			}
		}
		return null;
	}

	/** The numbers dialled so far, in order. */
	List<String> dials() {
		// Drains the queue first so intents started since the last call are counted too.
		collectStarted();
		List<String> dials = new ArrayList<String>();
		for (Intent intent : started) {
			if (Intent.ACTION_CALL.equals(intent.getAction())) {
				dials.add(intent.getDataString());
			}
		}
		return dials;
	}

	int loopCallStarts() {
		collectStarted();
		int starts = 0;
		for (Intent intent : started) {
			// Dial intents carry no component, so only explicit starts of LoopCall count.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LoopCall.class.getName())) {
				starts++;
			}
		}
		return starts;
	}

	void collectStarted() {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			started.add(intent);
		}
	}

	static void waitUntil(BooleanSupplier condition) {
		// Fails after ten seconds instead of hanging the build.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Robolectric's main looper is paused, so work posted by the Calling thread runs only
			// here.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the test as a failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
