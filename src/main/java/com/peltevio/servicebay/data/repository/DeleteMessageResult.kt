/*
 * Deletes a message via api.deleteMessage and turns the response into a Result, split three ways:
 * success, expired session, or any other error.
 */
package com.peltevio.servicebay.data.repository

import android.util.Log

suspend fun BowlingRepository.deleteMessageResult(messageId: String): Result<Unit> =
    try {
        Log.d("BowlingRepository", "Deleting message: $messageId")
        val response = api.deleteMessage(messageId)
        if (response.isSuccessful && response.body()?.success == true) {
            Log.d("BowlingRepository", "Message deleted successfully")
            Result.success(Unit)
        } else if (response.code() == 401) {
            prefs.setLoggedIn(false)
            Result.failure(AuthException("Session expired"))
        } else {
            // The server's error text is used when present; the fixed fallback covers a missing
            // body or a null error field.
            val error = response.body()?.error ?: "Failed to delete message"
            Log.e("BowlingRepository", "Delete message failed: $error")
            Result.failure(Exception(error))
        }
    } catch (e: Exception) {
        Log.e("BowlingRepository", "Delete message exception: ${e.message}")
        Result.failure(Exception("Error: ${e.message}"))
    }
