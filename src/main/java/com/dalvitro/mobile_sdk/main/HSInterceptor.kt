/*
 * OkHttp interceptor that asks the session matching each URL, under the NATIVE config, whether to
 * intercept. Requests that are not intercepted go straight to chain.proceed. Intercepted requests
 * start a background analysis coroutine and run through RequestInterceptor.executeRequest. They
 * run once more when the session's policy is intercept-and-retry and the original response text
 * reports a solved challenge.
 */
package com.dalvitro.mobile_sdk.main

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.business_logic.RequestConfig
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.requests_interceptor.RequestInterceptCoroutine
import com.dalvitro.mobile_sdk.requests_interceptor.RequestInterceptor
import com.dalvitro.mobile_sdk.session.SessionManager

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Interceptor
import okhttp3.Response

class HSInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        // Check if the request should be intercepted
        val shouldIntercept = RequestInterceptor.sessionManager?.let {
            // When RequestInterceptor.sessionManager is null, or no session matches the URL, the
            // request is not intercepted.
            val URLRequest = chain.request().url.toUrl()
            val config = RequestConfig.NATIVE
            SessionManager.sessionForUrl(URLRequest, config)?.shouldIntercept(URLRequest, config) ?: false
        } ?: false

        // Return the original response if interceptor isn't active
        if (!shouldIntercept) {
            return chain.proceed(chain.request())
        }

        // Handle request analysis
        val dataTaskRequest = chain.request()
        // The analysis runs concurrently on Dispatchers.Default and does not delay the request.
        CoroutineScope(Dispatchers.Default).launch { RequestInterceptCoroutine(dataTaskRequest).run() }

        // Perform the actual request
        val (response, originalRequestResponse) = RequestInterceptor.executeRequest(dataTaskRequest, chain)

        // Retry the request when the policy allows it and the original response reports a solved challenge.
        val shouldRetry = RequestInterceptor.sessionManager?.let {
            val URLRequest = dataTaskRequest.url.toUrl()
            val originalRequestResponseText = originalRequestResponse.toString()
            SessionManager.sessionForUrl(URLRequest, RequestConfig.NATIVE)?.session?.let {
                when {
                    // Doctor-app mode turns off the retry whatever the interceptor type is.
                    it.policy.doctorAppPolicy.enabled -> false
                    it.policy.automaticInterceptorPolicy.interceptorType == HSAutomaticInterceptorType.INTERCEPT_AND_RETRY_REQUEST -> {
                        // Retries only when errorType maps the original text to
                        // CHALLENGE_WAS_SOLVED, i.e. its px_error holds the solved-challenge
                        // message.
                        DalviTro.BD.errorType(originalRequestResponseText) == HSBotDefenderErrorType.CHALLENGE_WAS_SOLVED
                    }
                    else -> false
                }
            } ?: false
        } ?: false

        // At most one retry is made, and its first element is returned. Otherwise the first
        // response is returned unchanged.
        return if (shouldRetry) RequestInterceptor.executeRequest(dataTaskRequest, chain).first else response

    }
}
