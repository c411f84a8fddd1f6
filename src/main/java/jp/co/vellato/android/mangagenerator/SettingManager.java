/*
 * Wraps the preferences file "setting" with typed getters and setters. Each one reads or writes a
 * single key with a fixed default. Every write goes through commit, so the value is stored before
 * the setter returns. The single instance is replaced whenever a caller brings a different
 * application context.
 */
package jp.co.vellato.android.mangagenerator;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: camera, chosen scene, conversion levels, save count, purchases and
 * one-time flags, kept in the app's shared preferences.
 */
public class SettingManager {
	private static final String PREF_NAME = "setting";
	private static SettingManager sInstance;
	private final Context mAppContext;
	private final SharedPreferences mPref;

	private SettingManager(Context context) {
		// The instance holds the application context rather than the caller's, so the singleton
		// does not keep an activity alive.
		mAppContext = context.getApplicationContext();
		mPref = mAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** One instance for the running application. */
	public static synchronized SettingManager getInstance(Context context) {
		// A new instance is created when none exists yet or when the caller's application context
		// is not the stored one.
		if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
			sInstance = new SettingManager(context);
		}
		return sInstance;
	}

	private int getInt(String key, int def) {
		return mPref.getInt(key, def);
	}

	private void putInt(String key, int value) {
		// commit writes synchronously on the calling thread.
		mPref.edit().putInt(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public boolean getPreferenceFlag(String key) {
		return mPref.getBoolean(key, false);
	}

	public void setPreferenceFlag(String key, boolean value) {
		putBoolean(key, value);
	}

	/** Purchases are kept by the product's service id. */
	public boolean hasPurchased(String serviceId) {
		// Each service id gets its own key, such as "purchased_abc" for service id abc; an id
		// never stored reads false.
		return mPref.getBoolean("purchased_" + serviceId, false);
	}

	public void setPurchased(String serviceId, boolean purchased) {
		putBoolean("purchased_" + serviceId, purchased);
	}

	public int getCameraId() {
		return getInt("camera_id", 0);
	}

	public void setCameraId(int id) {
		putInt("camera_id", id);
	}

	/** 0: not checked yet, 1: usable, 2: not usable. */
	public int isAvailableBackCamera() {
		return getInt("available_back_camera", 0);
	}

	public void setAvailableBackCamera(int state) {
		putInt("available_back_camera", state);
	}

	public int isAvailableFrontCamera() {
		return getInt("available_front_camera", 0);
	}

	public void setAvailableFrontCamera(int state) {
		putInt("available_front_camera", state);
	}

	public boolean isFreeLastSelected() {
		// Defaults to true, so until a choice is stored the free scenes count as chosen.
		return mPref.getBoolean("free_last_selected", true);
	}

	public void setFreeLastSelected(boolean free) {
		putBoolean("free_last_selected", free);
	}

	public int getFreeScenePageNumber() {
		return getInt("free_scene_page", 0);
	}

	public void setFreeScenePageNumber(int page) {
		putInt("free_scene_page", page);
	}

	/** The index of the chosen free scene on its page. */
	public int getSceneIndex() {
		return getInt("free_scene_index", 0);
	}

	public void setFreeSceneIndex(int index) {
		putInt("free_scene_index", index);
	}

	/** [0] background, [1] surface of the chosen purchased scene. */
	public String[] getPaidSceneFilePath() {
		// Either entry is null until setPaidSceneFilePath has stored it.
		return new String[] { mPref.getString("paid_scene_bg", null), mPref.getString("paid_scene_sf", null) };
	}

	public void setPaidSceneFilePath(String pathBG, String pathSF) {
		// Both paths are written in one commit, so a reader never sees one path from one scene and
		// the other from another.
		mPref.edit().putString("paid_scene_bg", pathBG).putString("paid_scene_sf", pathSF).commit();
	}

	public int getEdge2() {
		// clearImageTone removes this key and the two below it, so the defaults 30, 60 and 40
		// apply again afterwards.
		return getInt("edge2", 30);
	}

	public void setEdge2(int value) {
		putInt("edge2", value);
	}

	public int getBlack2() {
		return getInt("black2", 60);
	}

	public void setBlack2(int value) {
		putInt("black2", value);
	}

	public int getScreenTone2() {
		return getInt("screen_tone2", 40);
	}

	public void setScreenTone2(int value) {
		putInt("screen_tone2", value);
	}

	/** Puts the conversion levels back to their first values for a new picture. */
	public void clearImageTone() {
		// Removing the keys, rather than writing values, makes the three getters fall back to
		// their defaults.
		mPref.edit().remove("edge2").remove("black2").remove("screen_tone2").commit();
	}

	public int getSavedCount() {
		return getInt("saved_count", 0);
	}

	public void setSavedCount(int count) {
		putInt("saved_count", count);
	}

	public int getGalleyTabIndex() {
		// GalleryActivity reads 1 as the popular tab and any other value as newest.
		return getInt("gallery_tab_index", 0);
	}

	public void setGalleyTabIndex(int index) {
		putInt("gallery_tab_index", index);
	}
}
