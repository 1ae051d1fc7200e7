package com.dalvitro.mobile_sdk.main

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.DalviTroErrorType
import com.dalvitro.mobile_sdk.block.BlockInfo
import com.dalvitro.mobile_sdk.configurations.HeaderKey
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.session.ChallengeResultLambda
import com.dalvitro.mobile_sdk.session.SessionManager
import com.dalvitro.mobile_sdk.session.SetCustomParametersCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

object HSBotDefender {
    /**
     * The delegate that is notified on Bot Defender events.
     */
    var delegate: HSBotDefenderDelegate? = null

    private fun isValidResponse(response: String): Boolean {
        // Non-JSON input, a BlockInfo that fails to build, a null blockType or a null appId all
        // count as invalid.
        val responseData = try {JSONObject(response)} catch (_: Exception){null}
        val blockInfo = try {
            responseData?.let { val blockInfo = BlockInfo(it); if (blockInfo.blockType() == null) null else blockInfo}
        } catch (_: Exception) {
            null
        }
        return blockInfo != null && blockInfo.appId != null
    }

    /**
     * Use this method to distinguish and detect request errors that might occur during a request while Bot Defender
     * is enabled. This method returns an `HSBotDefenderErrorType` that reflects the error type depending on the content
     * of the error.
     * @param response The response string of the error.
     * @return The HSBotDefenderErrorType for the error.
     */
    fun errorType(response: String): HSBotDefenderErrorType {
        return try {
            // A body that is not JSON or has no "px_error" key lands in the catch and gives
            // UNKNOWN. The strings must match those written by errorBody exactly.
            when (JSONObject(response).getString("px_error")) {
                "The request was blocked by HUMAN" -> {
                    HSBotDefenderErrorType.REQUEST_WAS_BLOCKED
                }

                "The request was blocked by HUMAN; The user solved the challenge" -> {
                    HSBotDefenderErrorType.CHALLENGE_WAS_SOLVED
                }

                "The request was blocked by HUMAN; The challenge was cancelled" -> {
                    HSBotDefenderErrorType.CHALLENGE_WAS_CANCELLED
                }

                else -> {
                    HSBotDefenderErrorType.UNKNOWN
                }
            }
        } catch (e: Exception) {
            HSBotDefenderErrorType.UNKNOWN
        }
    }

    /**
     * Inverse of errorType for the three known types. UNKNOWN gives an empty string, which
     * errorType maps back to UNKNOWN.
     */
    fun errorBody(type: HSBotDefenderErrorType): String {
        return when (type) {
            HSBotDefenderErrorType.REQUEST_WAS_BLOCKED -> {
                JSONObject().apply { putOpt("px_error", "The request was blocked by HUMAN") }.toString()
            }

            HSBotDefenderErrorType.CHALLENGE_WAS_SOLVED -> {
                 JSONObject().apply { putOpt("px_error", "The request was blocked by HUMAN; The user solved the challenge") }.toString()
            }

            HSBotDefenderErrorType.CHALLENGE_WAS_CANCELLED -> {
                JSONObject().apply { putOpt("px_error", "The request was blocked by HUMAN; The challenge was cancelled")}.toString()
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Use this method to check validity of the Bot Defender response.
     * @param response The data string of the Bot Defender response.
     * @return True if the data is valid, otherwise false.
     */
    fun canHandleResponse(response: String): Boolean = isValidResponse(response)

    /**
     * Use this method to retrieve the challenge reference id.
     * @return The session UUID.
     */
    fun challengeReferenceId(): String = SessionManager.uuid

    /**
     * Use this method to handle the result of Bot Defender response.
     * @param response The data string of the Bot Defender response.
     * @param callback Closure that indicates if the challenge was solved or cancelled.
     * @return True if the data is valid, otherwise false.
     */
    fun handleResponse(response: String, callback: ((HSBotDefenderChallengeResult) -> Unit)?): Boolean {
        val blockInfo = try {
            BlockInfo(JSONObject(response)).let {if (it.blockType() == null) null else it}
        } catch (_: Exception) {
            null
        }
        return if (blockInfo != null && blockInfo.appId != null) {
            // If no session matches the appId, nothing is launched and the callback is never
            // invoked, yet true is still returned.
            SessionManager.sessionFor(blockInfo.appId)?.let {
                // The challenge result is processed on Dispatchers.Default after this method
                // returns, so the callback does not run on the caller's thread.
                CoroutineScope(Dispatchers.Default).launch {
                    ChallengeResultLambda(it, blockInfo, callback).run()
                }
            }
            true
        } else {
            false
        }
    }


    /**
     * Use this method to add the headers required by the SDK to work properly
     * with your backend.
     * @param appId The ID of your application.
     * @return A HashMap of the SDK related headers.
     */
    fun headersForURLRequest(appId: String?): HashMap<String, String> {
        var sessionHeaders: HashMap<String, String>? = null
        // A failed appId validation or a missing session is swallowed here so that the fallback
        // headers below are returned instead.
        try {
            SessionManager.validateAppId(appId)
            sessionHeaders = SessionManager.sessionFor(appId)?.headers(true)
        } catch (_: Exception) {}

        if (sessionHeaders != null) {
            return sessionHeaders
        }

        // Fallback headers used without a session: OS, SDK version, the shared session uuid and a
        // no-token authorization value.
        val pxHeaders = HashMap<String, String>().apply {
            put(HeaderKey.PX_OS.headerName(), HeaderValue.PX_ANDROID_VALUE.headerValue())
            put(HeaderKey.PX_MOBILE_SDK_VERSION.headerName(), DalviTro.sdkVersion())
            put(HeaderKey.PX_UUID.headerName(), SessionManager.uuid)
        }

        val pxAppHeader = HashMap<String, String>().apply {
            put(HeaderKey.PX_AUTHORIZATION.headerName(), HeaderValue.PX_AUTHORIZATION_NO_TOKEN.headerValue())
        }

        // Use dictionary with keys to make sure there are no duplicates in headers.
        val mergeHeaders = (pxHeaders.keys+pxAppHeader.keys).associateWith {
            // setOf drops equal values, and distinct values for a key found in both maps are
            // joined with ", ", e.g. "a" and "b" give "a, b".
            setOf(pxHeaders[it], pxAppHeader[it]).filterNotNull().joinToString()
        }
        // associateWith builds a LinkedHashMap, which is a HashMap subclass, so this cast
        // succeeds.
        return  mergeHeaders as HashMap<String, String>

    }

    /**
     * Use this method to set custom parameters. Up to 10 parameters are supported.
     * @param parameters A HashMap of custom parameters; keys must be custom_param1 to custom_param10.
     * @param appId The ID of your application.
     */
    fun setCustomParameters(parameters: HashMap<String,String>, appId: String?) {
        SessionManager.validateAppId(appId)
        val manager = SessionManager.sessionFor(appId) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
        val validKeys = HashMap<String,String>().apply {
            parameters.forEach {
                // Only custom_param1 to custom_param10 pass. Keys such as custom_param0,
                // custom_param01 or custom_param11 are dropped without an error.
                if(Regex("^custom_param([1-9]|10)$").matches(it.key)) {
                    put(it.key,it.value)
                }
            }
        }
        // Blocks the calling thread until the parameters have been handled.
        runBlocking {
            SetCustomParametersCoroutine(manager,validKeys).run()
        }
    }
}
