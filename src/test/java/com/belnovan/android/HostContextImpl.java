package com.belnovan.android;

import android.content.Intent;
import android.util.Log;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's check of service intents as Android made it for this app, which targets KitKat (19):
 * before Lollipop an implicit service intent is only warned about. Robolectric refuses it for any
 * target, and reports no target below 24.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (service.getComponent() == null && service.getPackage() == null) {
			Log.w("ContextImpl", "Implicit intents with bindService are not safe: " + service);
		}
	}
}
