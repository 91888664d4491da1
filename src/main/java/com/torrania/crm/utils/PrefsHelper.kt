package com.torrania.crm.utils

import android.content.Context

/**
 * The signed-in session: the backend's token and the user's id.
 */
object PrefsHelper {

    private const val PREFS = "crm_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Null until a login succeeds. */
    fun token(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    /** 0 when no user is signed in. */
    fun userId(ctx: Context): Long = prefs(ctx).getLong(KEY_USER_ID, 0L)

    fun saveLogin(ctx: Context, token: String, userId: Long) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).putLong(KEY_USER_ID, userId).apply()
    }
}
