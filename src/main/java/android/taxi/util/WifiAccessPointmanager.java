/*
 * Turns the device's Wi-Fi hotspot on or off, and reports whether it is on, by calling
 * WifiManager's hidden hotspot methods through reflection. setWifiApState builds the hotspot
 * configuration from the settings and the unit id via getWifiApConfiguration. On API 23 and later
 * it needs the write-settings permission; without it, it opens that settings screen and returns
 * false. isWifiAPEnabled reads the raw hotspot state and maps it through the AP_STATE constants.
 */
package android.taxi.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

public class WifiAccessPointmanager {
  /**
   * The placeholders in SSID and KEY are filled in by getWifiApConfiguration.
   */
  private static final String SSID = "[[COMPANY_NAME]] [[UNIT_ID]]";
  private static final String KEY = "[[COMPANY_NAME]][[UNIT_ID]]";

  public static boolean setWifiApState(Context context, boolean state, String unitId) {
    try {
      WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifiManager == null)
        return false;

      // Client Wi-Fi is switched off only when enabling the hotspot; disabling leaves it as it is.
      if (state)
        wifiManager.setWifiEnabled(false);

      WifiConfiguration config = getWifiApConfiguration(unitId);
      wifiManager.addNetwork(config);
      // Below API 23 the block is skipped, and the method returns false without changing the
      // hotspot.
      if (Build.VERSION.SDK_INT >= 23) {
        if (Settings.System.canWrite(context)) {
          Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
          // The result is the boolean returned by the hidden method.
          return (boolean) method.invoke(wifiManager, config, state);
        }
        else {
          // The package URI opens the write-settings page for this app, and the new-task flag
          // allows starting it from a non-activity context.
          context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("package:" + context.getPackageName())));
          return false;
        }
      }

    }
    catch (Exception e) {
      // Any failure, including a missing hidden method, ends with false.
      e.printStackTrace();
    }

    return false;
  }

  private static WifiConfiguration getWifiApConfiguration(String unitId) {
    WifiConfiguration config = new WifiConfiguration();
    // For example, company name "Blue" and unit "17" give the SSID "Blue 17". With encryption on,
    // the key is "blue17", since the company name is lowercased for the key only.
    config.SSID = SSID.replace("[[COMPANY_NAME]]", NetCabSettings.getAutomaticAccessPointCompanyName()).replace("[[UNIT_ID]]", unitId);
    if (NetCabSettings.getEnableAutomaticAccessPointEncryption()) {
      config.preSharedKey = KEY.replace("[[COMPANY_NAME]]", NetCabSettings.getAutomaticAccessPointCompanyName().toLowerCase()).replace("[[UNIT_ID]]", unitId);
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      // WPA2_PSK
      config.allowedKeyManagement.set(4);
      config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    }
    else
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

    return config;
  }

  private static final int 	 AP_STATE_DISABLING  =  10;
  private static final int 	 AP_STATE_DISABLED  =  11;
  private static final int 	 AP_STATE_ENABLING  =  12;
  private static final int 	 AP_STATE_ENABLED  =  13;
  private static final int 	 AP_STATE_FAILED  =  14;
  /**
   * Both enabling and enabled count as on. Disabling, disabled, failed or any other value gives
   * false, and so does any reflection failure, including a missing WifiManager.
   */
  public static boolean isWifiAPEnabled(Context context) {
    int apstate;
    WifiManager wifimanager  = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    try {
      final Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
      method.setAccessible(true);
      apstate = (Integer) method.invoke(wifimanager);

    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    switch (apstate) {
      case AP_STATE_ENABLING:
      case AP_STATE_ENABLED:
        return true;
      default:
        return false;
    }
  }
}
