/*
 * Installs, on the first broadcast received, a call-state listener that links phone state to
 * LoopCall's static flags. Idle clears calling and brings LoopCall to the front through a
 * PendingIntent, and ringing sets calling so the dialing thread waits. Off-hook with endOnHold set
 * stops the whole loop and posts a message whose handler restores callButton. Everything is shared
 * through LoopCall's static fields, so LoopCall must have set callButton before an off-hook reset
 * arrives.
 */
package cn.selvatia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallBroader extends BroadcastReceiver {
	int count=0;
	/**
	 * Static so the once-only check holds across receiver instances.
	 */
	static PhoneStateListener listener;

	@Override
	public void onReceive(final Context acontext, final Intent aintent) {
		// The first broadcast registers the one listener; later broadcasts leave it be. It acts
		// only while LoopCall.running is true.
		if (listener != null) {
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) acontext
				.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener phonestatelistener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (LoopCall.running) {
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						LoopCall.calling = false;
						 Intent intent = new Intent(acontext,
						 LoopCall.class);
						 // Reorder-to-front reuses a running LoopCall instead of stacking a new
						 // one.
						 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						 PendingIntent pendingintent = PendingIntent
						 .getActivity(acontext, 0, intent, 0);
						 try {
						 pendingintent.send();
						 } catch (PendingIntent.CanceledException e) {
						 e.printStackTrace();
						 }
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// With end-on-hold checked, going off-hook stops everything. Clearing
						// looping ends the Calling loop, and clearing running silences the
						// listener.
						if (LoopCall.endOnHold) {
							LoopCall.looping=false;
							LoopCall.running=false;
							LoopCall.calling=false;
							handler.sendEmptyMessage(0);
						}
						break;
					default:
						// Only ringing reaches here, so calling stays true until the line goes
						// idle.
						LoopCall.calling = true;
						break;
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			}
		};
		listener = phonestatelistener;
		telephonyManager.listen(phonestatelistener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			LoopCall.callButton.setBackgroundResource(0);
			LoopCall.callButton.setClickable(true);
			super.handleMessage(msg);
		};
	};
}
