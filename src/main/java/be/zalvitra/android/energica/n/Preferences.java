/*
 * Gives static access to the default SharedPreferences and maps a unit code to its display label.
 */
package be.zalvitra.android.energica.n;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Preferences {
  public static final Preferences INSTANCE = new Preferences();

  private Preferences() {
  }

  public static final SharedPreferences getPrefs(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Any code other than 1 to 6, including 0 and negative values, falls back to "kWh/100 km".
   */
  public static final String getUnitLabel(int unit) {
    switch (unit) {
      case 1:
        return "km/kWh";
      case 2:
        return "Wh/km";
      case 3:
        return "kWh/100 mi";
      case 4:
        return "mi/kWh";
      case 5:
        return "Wh/mi";
      case 6:
        return "MPGe";
      default:
        return "kWh/100 km";
    }
  }
}
