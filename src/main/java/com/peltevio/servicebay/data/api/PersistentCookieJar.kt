/*
 * Keeps the server's cookies in memory and writes each one to SharedPreferences as well, reloading
 * them when the jar is built. OkHttp passes each response's cookies to saveFromResponse and takes
 * the ones to send from loadForRequest. clear empties both copies, and all three share the map
 * under the jar's lock.
 */
package com.peltevio.servicebay.data.api

import android.content.Context
import androidx.core.content.edit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the server's cookies (the login session among them) in SharedPreferences, so a session
 * survives an app restart. Each cookie is stored under domain|path|name as its Set-Cookie text.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cookies = mutableMapOf<String, Cookie>()

    init {
        for ((key, value) in prefs.all) {
            // The host comes from the domain part of the key, so reparsing yields the same domain
            // again; stored text that no longer parses is skipped.
            val url = HttpUrl.Builder().scheme("http").host(key.substringBefore('|')).build()
            Cookie.parse(url, value as String)?.let { cookies[key] = it }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        prefs.edit {
            for (cookie in cookies) {
                // A later cookie with the same domain, path and name replaces the earlier one in
                // both the map and prefs.
                val key = "${cookie.domain}|${cookie.path}|${cookie.name}"
                this@PersistentCookieJar.cookies[key] = cookie
                putString(key, cookie.toString())
            }
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies stay stored but are not sent.
        return cookies.values.filter { it.expiresAt > now && it.matches(url) }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        prefs.edit { clear() }
    }

    companion object {
        private const val PREFS_NAME = "bowling_chatter_cookies"
    }
}
