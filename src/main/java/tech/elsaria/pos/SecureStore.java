/*
 * Stores string values in the app's private SharedPreferences; put and remove use commit(), so
 * each change is written before the call returns.
 */
package tech.elsaria.pos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private key-value store. A missing key reads as "".
 */
final class SecureStore {
  final SharedPreferences preferences;

  SecureStore(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences("nxo-secure", Context.MODE_PRIVATE);
  }

  String get(String key) { return preferences.getString(key, ""); }
  void put(String key, String value) { preferences.edit().putString(key, value).commit(); }
  void remove(String key) { preferences.edit().remove(key).commit(); }
}
