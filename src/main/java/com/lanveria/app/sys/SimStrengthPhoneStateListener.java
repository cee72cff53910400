package com.lanveria.app.sys;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;

/**
 * SIM卡信号强度监听类
 * 
 */
public class SimStrengthPhoneStateListener extends PhoneStateListener {

	/**
	 * RSSI bounds in dBm used to map a reading onto levels.
	 */
	private final int MIN_RSSI = -100;
	private final int MAX_RSSI = -55;

	public static int strength;

	public static int getStrength() {
		return strength;
	}
	
	/**
	 * Linear map clamped to 0..numLevels-1, e.g. -80 dBm with 4 levels gives (20 * 3 / 45) = 1.33,
	 * truncated to 1.
	 */
	public int calculateSignalLevel(int rssi, int numLevels) {
		int level = 0;
		if (rssi <= MIN_RSSI) {
			level = 0;
		} else if (rssi >= MAX_RSSI) {
			level = numLevels - 1;
		} else {
			float inputRange = (MAX_RSSI - MIN_RSSI);
			float outputRange = (numLevels - 1);
			level = (int) ((float) (rssi - MIN_RSSI) * outputRange / inputRange);
		}
		return level;
	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		super.onSignalStrengthChanged(asu);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		int asu = 0;
		int dbm = 0;
		if (signalStrength != null) {
			asu = signalStrength.getGsmSignalStrength();
			// A GSM ASU of 0..31 gives -113..-51 dBm. The "unknown" ASU of 99 gives 0, as no
			// reading does.
			dbm = asu == 99 ? 0 : (-113 + (2 * asu));        //dBm = -113 + 2*ASU
		}
		// Raw dBm is stored, not the level. It is 0 when signalStrength is null or unknown.
		strength = dbm;
		int level = calculateSignalLevel(dbm, 4);

		Log.v("SimStrengthPhoneStateListener", "ASU=" + asu + 
				",dBm=" + dbm +
				",level=" + level);
	}
}
