/*
 * Runs a manual block for the given BlockInfo, then reports the outcome to the caller's callback
 * on the Android main thread.
 */
package com.dalvitro.mobile_sdk.session

import android.os.Handler
import android.os.Looper
import com.dalvitro.mobile_sdk.block.BlockInfo
import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult

class ChallengeResultLambda(
    val owner: SessionManager,
    val block: BlockInfo,
    val callback: ((HSBotDefenderChallengeResult) -> Unit)?,
) {

    suspend fun invoke() {
        val outcome = owner.block(block, null, BlockSource.MANUAL)

        // Posting to the main looper means the callback runs on the main thread, whichever thread
        // invoke resumes on.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            notifyChallengeResult(callback, outcome)
        }
    }

    companion object {
        @JvmStatic
        fun notifyChallengeResult(callback: ((HSBotDefenderChallengeResult) -> Unit)?, outcome: Boolean?) {
            // Only a true outcome maps to SOLVED; false and null both give CANCELLED. A null
            // callback is skipped.
            if (callback != null) {
                if (outcome == true) {
                    callback(HSBotDefenderChallengeResult.SOLVED)
                }
                else{
                    callback(HSBotDefenderChallengeResult.CANCELLED)
                }
            }
        }
    }
}
