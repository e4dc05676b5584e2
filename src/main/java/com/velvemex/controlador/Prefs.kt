/*
 * Stores this phone's pairing code and a linked-device flag in one app-private SharedPreferences
 * file. The private helper at the bottom reopens that file by name on every call, so no state is
 * kept in the object itself.
 */
package com.velvemex.controlador

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "unlocktask_controlador"
    private const val KEY_CODE = "pairing_code"
    private const val KEY_LINKED = "linked_device"

    fun pairingCode(context: Context): String? =
        prefs(context).getString(KEY_CODE, null)

    fun savePairingCode(context: Context, code: String) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(context).edit().putString(KEY_CODE, code).apply()
    }

    fun clearPairingCode(context: Context) {
        prefs(context).edit().remove(KEY_CODE).apply()
    }

    /** Whether this phone is the family's controlled phone. */
    fun isLinkedDevice(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LINKED, false)

    fun setLinkedDevice(context: Context, linked: Boolean) {
        prefs(context).edit().putBoolean(KEY_LINKED, linked).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
