package com.belnovan.android;

/**
 * Build constants. This is the free flavor, which keeps the purchase checks in force.
 */
public final class BuildConfig {

	public static final String FLAVOR = "free";

}
