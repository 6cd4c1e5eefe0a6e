package cn.selvatia;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class Calling extends Thread {
	LoopCall called;
	int sleeped=10000;
	public Calling(LoopCall called) {
		this.called = called;
	}

	@Override
	public void run() {
		// Runs until looping is cleared, either by cancel or by the off-hook branch in CallBroader,
		// or until Call starts a newer thread, which then owns the loop and the button.
		while (LoopCall.looping && called.thread == this) {
			// While a call is active, check again every sleeped ms (10 s) instead of dialing.
			if (LoopCall.calling) {
				try {
					sleep(sleeped);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				continue;
			}
			// With untilCancelled false, dials are bounded: count 6 gives six dials, then
			// the loop stops and looping is cleared, so Call starts a new run.
			if (!called.untilCancelled){
				if (called.count<=0) {
					LoopCall.looping = false;
					handler.sendEmptyMessage(0);
					return;
				} 
				called.count--;
			}
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ called.phonenumber));
			called.startActivity(intent);
			try {
				Thread.sleep(called.intervaled);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (called.thread == this) {
			handler.sendEmptyMessage(0);
		}
	}
	/**
	 * Created on the thread that constructs Calling, so the button reset runs there.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			Toast.makeText(called, R.string.end_message, Toast.LENGTH_LONG).show();
			LoopCall.callButton.setBackgroundResource(0);
			LoopCall.callButton.setClickable(true);
			super.handleMessage(msg);
		};
	};
}
