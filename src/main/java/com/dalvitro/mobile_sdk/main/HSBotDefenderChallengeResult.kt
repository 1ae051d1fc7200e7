package com.dalvitro.mobile_sdk.main

/**
 * Passed to the handleResponse callback once the user finishes the challenge.
 */
enum class HSBotDefenderChallengeResult {
    SOLVED, // Challenge was solved by the user
    CANCELLED // Challenge was cancelled by the user
}
