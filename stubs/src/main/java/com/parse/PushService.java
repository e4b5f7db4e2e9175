/*
 * Stand-in for the Parse SDK's PushService: the hosted push service is gone, so no push ever
 * arrives; the default push callback is accepted and nothing is registered.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls, int icon) {
	}
}
