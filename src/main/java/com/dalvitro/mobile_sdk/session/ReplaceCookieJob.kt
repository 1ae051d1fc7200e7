/*
 * Under the manager's mutex, swaps the new cookie in for cookies with the same name in the session
 * token, then stores a rebuilt token.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.models.Cookie
import com.dalvitro.mobile_sdk.models.Token
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class ReplaceCookieJob(
    private val manager: SessionManager,
    private val newCookie: Cookie
) {
    suspend fun run(scope: CoroutineScope): Unit? {
        val mutex = manager.mutex
        return mutex.withLock {
            // With no token, null is returned and nothing changes.
            val token = manager.session.token ?: return@withLock null

            // Cookies with the same name as the new one are replaced by it
            val updated = mutableListOf<Cookie>()
            // A new cookie whose name matches none is not appended: cookies a and b with a new c
            // stay a and b.
            for (cookie in token.cookies) {
                if (cookie.name == newCookie.name) {
                    updated.add(newCookie)
                } else {
                    updated.add(cookie)
                }
            }
            // The id and type carry over, so only the cookie list changes.
            manager.setToken(Token(token.id, token.type, updated))
            Unit
        }
    }
}
