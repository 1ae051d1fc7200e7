/*
 * Account entry points that validate the app ID, look up its session manager and throw
 * START_WAS_NOT_CALLED when the lookup yields null. Outgoing URLs are handed to the session.
 * Additional data is stored synchronously and then triggers a background user-ID sync. setUserId
 * compares the new ID with the stored one, rotates storage and launches a model update or submit
 * in the background. Empty strings count as no ID throughout.
 */
package com.dalvitro.mobile_sdk.main

import com.dalvitro.mobile_sdk.DalviTroErrorType
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppFlags
import com.dalvitro.mobile_sdk.doctor_app.DefenderController
import com.dalvitro.mobile_sdk.local_data.StorageKey
import com.dalvitro.mobile_sdk.models.EventBatch
import com.dalvitro.mobile_sdk.session.ModelSubmitLambda
import com.dalvitro.mobile_sdk.session.ModelUpdateLambda
import com.dalvitro.mobile_sdk.session.SessionManager
import com.dalvitro.mobile_sdk.session.SetMapJob
import com.dalvitro.mobile_sdk.session.UserIdSyncCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object HSAccountDefender {

    fun registerOutgoingUrlRequest(url: String, appId: String?) {
        SessionManager.validateAppId(appId)
        // Throws START_WAS_NOT_CALLED when the session lookup or the call yields null.
        SessionManager.sessionFor(appId)?.registerOutgoingUrlRequest(url) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
    }

    fun setAdditionalData(parameters: HashMap<String, String>, appId: String?) {
        SessionManager.validateAppId(appId)
        // Both flags are set before the session lookup, so they stay set even if the lookup below
        // throws.
        DoctorAppFlags.additionalDataCalled = true
        DefenderController.instance?.let { it.model.doctorAppUser?.usesAdditionalData = true }
        val manager = SessionManager.sessionFor(appId) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
        // Copies the caller's map, so later changes to parameters do not reach the job.
        val dataMap = HashMap<String, String>().apply { parameters.forEach { put(it.key, it.value) } }
        // runBlocking makes the caller wait until the map is stored before the user ID is read.
        runBlocking {
            SetMapJob(manager, dataMap).run()
        }
        // An empty stored user ID is treated as none, so no sync is launched.
        val userId = manager.storage.getString(StorageKey.USER_ID, manager.session.appId)?.run { if (isNotEmpty()) this else null }
        // The sync runs in a new coroutine on Dispatchers.Default, so this method returns without
        // waiting for it.
        userId?.let { id -> CoroutineScope(Dispatchers.Default).launch {UserIdSyncCoroutine(manager, EventBatch(id, null, null)).run()} }
    }

    fun setUserId(userId: String?, appId: String?) {
        SessionManager.validateAppId(appId)
        val manager = SessionManager.sessionFor(appId) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
        // Normalises empty to null, so setUserId("", id) is handled like clearing the user ID.
        val newUserId = userId?.run { if (isNotEmpty()) this else null }
        val oldUserId = manager.storage.getString(StorageKey.USER_ID, manager.session.appId)?.run { if (isNotEmpty()) this else null }
        when {
            // Both IDs present: a stored "a" and a new "b" save "a" as OLD_USER_ID and "b" as
            // USER_ID, then launch a model update. An equal ID changes nothing.
            newUserId != null && oldUserId != null -> {
                if (newUserId != oldUserId) {
                    manager.storage.setString(oldUserId, StorageKey.OLD_USER_ID, manager.session.appId)
                    manager.storage.setString(newUserId, StorageKey.USER_ID, manager.session.appId)
                    CoroutineScope(Dispatchers.Default).launch {ModelUpdateLambda(manager, EventBatch(newUserId, oldUserId, null)).run()}
                }
            }

            // First user ID: it is stored and submitted through ModelSubmitLambda with no old ID.
            newUserId != null && oldUserId == null -> {
                manager.storage.setString(newUserId, StorageKey.USER_ID, manager.session.appId)
                CoroutineScope(Dispatchers.Default).launch {ModelSubmitLambda(manager, EventBatch(newUserId, null, null)).run()}
            }

            // Clearing keeps the previous ID as OLD_USER_ID, sets USER_ID to null and launches
            // nothing. When both IDs are null, no branch matches.
            newUserId == null && oldUserId != null -> {
                manager.storage.setString(oldUserId, StorageKey.OLD_USER_ID, manager.session.appId)
                manager.storage.setString(null, StorageKey.USER_ID, manager.session.appId)
            }
        }
    }
}
