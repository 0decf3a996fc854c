package io.voodoo.paper2.shortcuts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONObject

/**
 * Entry point called from Unity to publish dynamic launcher shortcuts via AndroidX
 * `ShortcutManagerCompat`.
 */
object Paper2Shortcuts {

    private const val TAG = "Paper2Shortcuts"

    // Resolve the running Unity Activity by reflection on `com.unity3d.player.UnityPlayer.currentActivity`,
    // which keeps Unity types out of this plugin's compile classpath.
    private fun currentUnityActivity(): Activity? {
        return try {
            val field = Class.forName("com.unity3d.player.UnityPlayer")
                .getDeclaredField("currentActivity")
            // The field is static, hence the null receiver; a non-Activity value yields null.
            field.get(null) as? Activity
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to resolve UnityPlayer.currentActivity", t)
            null
        }
    }

    /**
     * Maps the payload's `iconKey` to an adaptive-icon resource of this app, falling back
     * to a platform info icon for unknown keys.
     */
    private fun iconForKey(activity: Activity, iconKey: String): IconCompat {
        val res = when (iconKey) {
            "gift" -> R.mipmap.ic_shortcut_gift_adaptive
            "pen" -> R.mipmap.ic_shortcut_pen_adaptive
            "cubey" -> R.mipmap.ic_shortcut_cubey_adaptive
            else -> android.R.drawable.ic_menu_info_details
        }
        return IconCompat.createWithResource(activity, res)
    }

    /**
     * Publishes the dynamic shortcut set described by the payload
     * (`{shortcuts: [{id, title, uri, actionKind, shortLabel, iconKey}...]}`).
     * Entries missing an id, title or uri are skipped, and no more than the launcher's
     * per-activity maximum are published. `deeplink` entries are restricted to this app's package.
     */
    @JvmStatic
    fun setDynamicShortcuts(payloadJson: String) {
        try {
            val activity = currentUnityActivity() ?: run {
                Log.w(TAG, "setDynamicShortcuts: UnityPlayer.currentActivity is null")
                return
            }
            // Malformed JSON or a missing "shortcuts" array throws here, so nothing is published
            // and the previous set stays.
            val shortcuts = JSONObject(payloadJson).getJSONArray("shortcuts")

            val maxShortcutCount = ShortcutManagerCompat.getMaxShortcutCountPerActivity(activity)
            val shortcutInfos = mutableListOf<ShortcutInfoCompat>()
            for (i in 0 until shortcuts.length()) {
                // A zero or negative maximum disables the cap. Skipped entries don't count toward
                // it, so a limit of 4 still publishes 4 valid entries when earlier ones are
                // invalid.
                if (maxShortcutCount > 0 && shortcutInfos.size >= maxShortcutCount) break

                val s = shortcuts.getJSONObject(i)
                // optString returns an empty string for missing keys, so the check below also
                // covers absent fields.
                val id = s.optString("id")
                val title = s.optString("title")
                val uri = s.optString("uri")
                val actionKind = s.optString("actionKind")
                val shortLabel = s.optString("shortLabel")
                val iconKey = s.optString("iconKey")

                if (id.isEmpty() || title.isEmpty() || uri.isEmpty()) continue

                val launcherIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Only deeplinks are pinned to this package; other kinds can open in any app
                    // that handles the URI.
                    if (actionKind == "deeplink") {
                        setPackage(activity.packageName)
                    }
                }

                val info = ShortcutInfoCompat.Builder(activity, id)
                    .setShortLabel(shortLabel.ifEmpty { title })
                    .setLongLabel(title)
                    .setIcon(iconForKey(activity, iconKey))
                    .setIntent(launcherIntent)
                    .build()
                shortcutInfos.add(info)
            }

            // This replaces the whole dynamic set, so an empty list removes every dynamic shortcut
            // published before.
            val ok = ShortcutManagerCompat.setDynamicShortcuts(activity, shortcutInfos)
            Log.i(TAG, "setDynamicShortcuts: published=${shortcutInfos.size} ok=$ok max=$maxShortcutCount")
        } catch (t: Throwable) {
            Log.w(TAG, "setDynamicShortcuts failed", t)
        }
    }
}
