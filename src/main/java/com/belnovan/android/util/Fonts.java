package com.belnovan.android.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Roboto faces read from assets/fonts. Each face is created on its first request and the same
 * Typeface is handed back afterwards, so the font files are read once per process.
 */
public class Fonts {

	private static final String PATH = "fonts/";

	private static Fonts instance;

	private Typeface robotoCondensed;
	private Typeface robotoBoldCondensed;
	private Typeface robotoRegular;
	private Typeface robotoLight;
	private Typeface robotoThin;
	private Typeface robotoMedium;

	private Fonts() {
	}

	public static synchronized Fonts getInstance() {
		if (instance == null) {
			instance = new Fonts();
		}
		return instance;
	}

	public synchronized Typeface getRobotoCondensed(AssetManager assets) {
		if (robotoCondensed == null) {
			robotoCondensed = Typeface.createFromAsset(assets, PATH + "RobotoCondensed-Regular.ttf");
		}
		return robotoCondensed;
	}

	public synchronized Typeface getRobotoBoldCondensed(AssetManager assets) {
		if (robotoBoldCondensed == null) {
			robotoBoldCondensed = Typeface.createFromAsset(assets, PATH + "RobotoCondensed-Bold.ttf");
		}
		return robotoBoldCondensed;
	}

	public synchronized Typeface getRobotoRegular(AssetManager assets) {
		if (robotoRegular == null) {
			robotoRegular = Typeface.createFromAsset(assets, PATH + "Roboto-Regular.ttf");
		}
		return robotoRegular;
	}

	public synchronized Typeface getRobotoLight(AssetManager assets) {
		if (robotoLight == null) {
			robotoLight = Typeface.createFromAsset(assets, PATH + "Roboto-Light.ttf");
		}
		return robotoLight;
	}

	public synchronized Typeface getRobotoThin(AssetManager assets) {
		if (robotoThin == null) {
			robotoThin = Typeface.createFromAsset(assets, PATH + "Roboto-Thin.ttf");
		}
		return robotoThin;
	}

	public synchronized Typeface getRobotoMedium(AssetManager assets) {
		if (robotoMedium == null) {
			robotoMedium = Typeface.createFromAsset(assets, PATH + "Roboto-Medium.ttf");
		}
		return robotoMedium;
	}
}
