package com.peltevio.servicebay.data.repository

import android.util.Log
import com.peltevio.servicebay.data.model.PollResponse

// ── Poll All in One ──────────────────────────────────────────────────────────

suspend fun BowlingRepository.pollAllResult(include: String): Result<PollResponse> =
    try {
        Log.d("BowlingRepository", "Polling all data (include=$include)")
        val response = api.poll(include)
        if (response.isSuccessful && response.body()?.success == true) {
            // The !! holds here because success == true above already required a non-null body.
            val body = response.body()!!
            // Null lists are logged as 0, so this line never fails on a partial response.
            Log.d("BowlingRepository", "Poll success: ${body.notifications?.size ?: 0} notifications, " +
                    "${body.history?.size ?: 0} history, " +
                    "${body.messages?.size ?: 0} messages, " +
                    "${body.todos?.size ?: 0} todos")
            Result.success(body)
        } else if (response.code() == 401) {
            prefs.setLoggedIn(false)
            Result.failure(AuthException("Session expired"))
        } else {
            val error = response.body()?.error ?: "Poll failed"
            Log.e("BowlingRepository", "Poll failed: $error")
            Result.failure(Exception(error))
        }
    } catch (e: Exception) {
        Log.e("BowlingRepository", "Poll exception: ${e.message}")
        Result.failure(Exception("Error: ${e.message}"))
    }
