/*
 * Hands its EventBatch to SessionManager.submitBatch for the owning manager.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.models.EventBatch

class ModelSubmitLambda(
    val owner: SessionManager,
    val model: EventBatch,
) {

    suspend fun invoke() {
        SessionManager.submitBatch(owner, model)
    }
}
