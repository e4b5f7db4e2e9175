/*
 * Callback with two no-argument notifications for an implementer to handle.
 */
package com.belnovan.android.interfaces;

public interface CommunicationCallback {
	void onWantHalfPremimum();
	void onWantTrialPremimum();
}
