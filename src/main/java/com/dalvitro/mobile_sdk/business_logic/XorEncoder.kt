/*
 * XORs the UTF-8 bytes of a string with a repeating key and returns the result as Base64 text.
 */
package com.dalvitro.mobile_sdk.business_logic

import io.ktor.util.encodeBase64

class XorEncoder() : BusinessLogicHandler {
        fun encode(input: String, key: String): String {
            val inputBytes = input.toByteArray()
            val keyBytes = key.toByteArray()

            val outputBytes = ByteArray(inputBytes.size)
            for (i in inputBytes.indices) {
                // Input byte i is paired with key byte i mod key length, so a 2-byte key
                // alternates its two bytes.
                outputBytes[i] = (inputBytes[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
            }

            return outputBytes.encodeBase64()
        }
}
