/*
 * Reads a boolean from the default shared preferences, giving false when the key is unset.
 */
package o3

import android.content.Context
import android.preference.PreferenceManager

object PreferenceUtil {
    fun getBoolean(context: Context, key: String) = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)
}
