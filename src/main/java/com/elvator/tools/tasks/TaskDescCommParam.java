/*
 * Collects a device fingerprint. It reads the manufacturer and product from Build and looks up the
 * version codes of the package installer, the settings app and a vendor system-manager app through
 * Util2.getVersionCode. newInstance picks which packages to query from the manufacturer and may
 * rewrite the manufacturer name. It then stores the results in an immutable value object. toString
 * joins all five values with underscores.
 */
package com.elvator.tools.tasks;

import android.content.Context;
import android.os.Build;

import com.elvator.common.Util2;

public class TaskDescCommParam {
	
	 private final String mManufacture;
	 private final String mProduct;
	 private final int mInstallerVersion;
	 private final int mSettingsVersion;
	 private final int mSystemManagerVersion;
	 
	 public TaskDescCommParam(String manufacture, String product, int installerVersion, int settingVersion, int systemManagerVersion) 
	 	{
		 mManufacture = manufacture;
		 mProduct = product;
		 mInstallerVersion = installerVersion;
		 mSettingsVersion = settingVersion;
		 mSystemManagerVersion = systemManagerVersion;
	 }
	 
	 public static TaskDescCommParam newInstance(Context context) 
	 {
		String manufacture;
		String product;
		// The branches below treat a version code of 0 as "package not found" and then try other
		// package names.
		int installerVersion = Util2.getVersionCode(context, "com.android.packageinstaller");
		int settingsVersion = Util2.getVersionCode(context, "com.android.settings");
		int systemManagerVersion = 0;
		manufacture = android.os.Build.MANUFACTURER;
	 	// "Tianyi" devices are grouped with Huawei, so both get the Huawei system-manager version
	 	// and the stored manufacturer "HUAWEI".
	 	if ("HUAWEI".equals(manufacture) || "Tianyi".equals(manufacture)) 
	 	{
	 		installerVersion = installerVersion == 0 ? 
	 				Util2.getVersionCode(context, "com.google.android.packageinstaller") : installerVersion;
	 		systemManagerVersion = Util2.getVersionCode(context, "com.huawei.systemmanager");
			manufacture = "HUAWEI";
		} 
	 	else if ("HONOR".equals(manufacture)) {
			systemManagerVersion = Util2.getVersionCode(context, "com.hihonor.systemmanager");
		}
	 	else if ("Xiaomi".equals(manufacture)) 
	 	{
	 		installerVersion = installerVersion == 0 ? 
	 				Util2.getVersionCode(context, "com.google.android.packageinstaller") : installerVersion;
	 		// On Xiaomi the first nonzero code wins, in this order: the AOSP installer, then the
	 		// Google installer, then the MIUI installer. HONOR and OPPO get no installer fallback.
	 		installerVersion = installerVersion == 0 ?
	 				Util2.getVersionCode(context, "com.miui.packageinstaller") : installerVersion;
	 		systemManagerVersion = Util2.getVersionCode(context, "com.miui.securitycenter");
	 	}
	 	else if ("OPPO".equals(manufacture)) 
	 	{
			systemManagerVersion = Util2.getVersionCode(context, "com.coloros.securitypermission");
		}
	 	else 
	 	{
			// Any other manufacturer that still has the Huawei system manager installed (version
			// above 0) is relabeled "HUAWEI".
			systemManagerVersion = Util2.getVersionCode(context, "com.huawei.systemmanager");
			if (systemManagerVersion > 0) {
				manufacture = "HUAWEI";
			}
		}
		
		product = android.os.Build.PRODUCT;
		return new TaskDescCommParam(manufacture, product, 
				installerVersion, settingsVersion, systemManagerVersion);
	}

	public int getInstallerVersion() 
	{
		return mInstallerVersion;
	}

	public String getManufacture() 
	{
		return mManufacture;
	}

	public String getProduct() 
	{
		return mProduct;
	}

	public int getSettingsVersion() 
	{
		return mSettingsVersion;
	}

	public int getSystemManagerVersion() 
	{
		return mSystemManagerVersion;
	}

	@Override
	public String toString() 
	{
		// Example: manufacturer "OPPO", product "x" and versions 1, 2 and 3 give "OPPO_x_1_2_3".
		return mManufacture + "_" + mProduct + "_" + mInstallerVersion + "_" + mSettingsVersion + "_" + mSystemManagerVersion;
	}

}
