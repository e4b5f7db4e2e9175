package com.belnovan.android.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Roboto faces read from assets/fonts. Each face is created on its first request and the same
 * Typeface is handed back afterwards, so the font files are read once per process.
 */
public class Fonts {

	private static final String PATH = "fonts/";

	private static Fonts instance;

	private final Map<String, Typeface> faces = new HashMap<String, Typeface>();

	private Fonts() {
	}

	public static synchronized Fonts getInstance() {
		if (instance == null) {
			instance = new Fonts();
		}
		return instance;
	}

	private synchronized Typeface face(AssetManager assets, String file) {
		Typeface face = faces.get(file);
		if (face == null) {
			face = Typeface.createFromAsset(assets, PATH + file);
			faces.put(file, face);
		}
		return face;
	}

	public Typeface getRobotoCondensed(AssetManager assets) {
		return face(assets, "RobotoCondensed-Regular.ttf");
	}

	public Typeface getRobotoBoldCondensed(AssetManager assets) {
		return face(assets, "RobotoCondensed-Bold.ttf");
	}

	public Typeface getRobotoRegular(AssetManager assets) {
		return face(assets, "Roboto-Regular.ttf");
	}

	public Typeface getRobotoLight(AssetManager assets) {
		return face(assets, "Roboto-Light.ttf");
	}

	public Typeface getRobotoThin(AssetManager assets) {
		return face(assets, "Roboto-Thin.ttf");
	}

	public Typeface getRobotoMedium(AssetManager assets) {
		return face(assets, "Roboto-Medium.ttf");
	}
}
