package o3

import android.content.Context

object PreferenceUtil {
    fun getBoolean(context: Context, key: String) =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).getBoolean(key, false)
}
