/*
 * Declares a service that cannot be bound, since onBind returns null.
 */
package cn.selvatia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CallService extends Service{

	@Override
	public IBinder onBind(Intent arg0) {
		
		return null;
	}
	

}
