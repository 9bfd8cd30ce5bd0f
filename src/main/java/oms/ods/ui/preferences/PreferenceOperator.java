package oms.ods.ui.preferences;

import java.io.File;
import java.io.IOException;

import android.util.Log;

import oms.ods.res.OdsPropertyConsts;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * The suite's preferences, kept in the preferences file of the user data folder. The first use
 * reads the file, or writes an empty one when there is none yet.
 */
public class PreferenceOperator {

	private static final String TAG = "PreferenceOperator";

	private static PreferenceOperator mInstance;

	private PreferenceStore mPreferenceStore;

	private PreferenceOperator() {
		mPreferenceStore = new PreferenceStore(OdsPropertyConsts.OdsPropertiesName);
		try {
			if (new File(OdsPropertyConsts.OdsPropertiesName).exists()) {
				mPreferenceStore.load();
			} else {
				mPreferenceStore.save();
			}
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}

	public static synchronized PreferenceOperator getInstance() {
		if (mInstance == null) {
			mInstance = new PreferenceOperator();
		}
		return mInstance;
	}

	public PreferenceStore getPreferenceStore() {
		return mPreferenceStore;
	}
}
