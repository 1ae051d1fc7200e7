package com.dalvitro.mobile_sdk.main

/**
 * Receives Bot Defender events. Each call carries the appId it concerns, so the single delegate
 * set on HSBotDefender can serve several app IDs.
 */
interface HSBotDefenderDelegate {

    /**
     * Triggered when a request to the given URL is blocked.
     * @param url The requested URL.
     * @param appId The ID of your application.
     */
    fun botDefenderRequestBlocked(url: String, appId: String)

    /**
     * Triggered when the SDK collects updated HTTP headers required for requests.
     * @param headers Updated headers.
     * @param appId The ID of your application.
     */
    fun botDefenderDidUpdateHeaders(headers: HashMap<String, String>, appId: String)

    /**
     * Triggered when the challenge is cancelled by the user.
     * @param appId The ID of your application.
     */
    fun botDefenderChallengeCancelled(appId: String)

    /**
     * Triggered when the challenge is solved by the user.
     * @param appId The ID of your application.
     */
    fun botDefenderChallengeSolved(appId: String)

    /**
     * Triggered when the challenge is rendered successfully.
     * @param appId The ID of your application.
     */
    fun botDefenderChallengeRendered(appId: String)


    /**
     * Triggered when the challenge failed to render.
     * @param appId The ID of your application.
     */
    fun botDefenderChallengeRenderFailed(appId: String)

}
