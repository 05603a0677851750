package com.elvator.remotecontroller.dao;

import java.util.Locale;

/**
 * 红外设备信息, parsed from the reply to 0x84: command, two length bytes, a 6-byte serial
 * number, hardware, firmware and IAP versions (major, minor), the reference reading of the
 * battery and the checksum.
 */
public class RaidDeviceInfo {
	public String serialNumber;
	public String hardwareVersion;
	public String softwareVersion;
	public String iapVersion;
	/** 1.25 V reference read against the battery in 1/256 steps. */
	public int ad;
	public float batteryVoltage;
	/** Percent, linear from 3.0 V (empty) to 4.2 V (full). */
	public float batteryLevel;

	public RaidDeviceInfo(byte[] data) {
		serialNumber = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
				data[3], data[4], data[5], data[6], data[7], data[8]);
		hardwareVersion = (data[9] & 0xff) + "." + (data[10] & 0xff);
		softwareVersion = (data[11] & 0xff) + "." + (data[12] & 0xff);
		iapVersion = (data[13] & 0xff) + "." + (data[14] & 0xff);
		ad = data[15] & 0xff;
		batteryVoltage = ad == 0 ? 0 : 1.25f * 256 / ad;
		batteryLevel = Math.max(0, Math.min(100, (batteryVoltage - 3.0f) * 100 / 1.2f));
	}
}
