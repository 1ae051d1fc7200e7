package com.dalvitro.mobile_sdk.main

/**
 * An enumeration of the error types carried in a blocked response body.
 */
enum class HSBotDefenderErrorType {

    // The error body is not recognized
    UNKNOWN,

    // The request was blocked
    REQUEST_WAS_BLOCKED,

    // The request was blocked and the user solved the challenge
    CHALLENGE_WAS_SOLVED,

    // The request was blocked and the challenge was cancelled
    CHALLENGE_WAS_CANCELLED
}
