package com.peltevio.servicebay.data.repository

import android.util.Log

// ── Todo ──────────────────────────────────────────────────────────────────────

suspend fun BowlingRepository.completeTodoResult(todoId: Int): Result<Unit> =
    try {
        Log.d("BowlingRepository", "Completing todo: $todoId")
        val response = api.completeTodo(todoId)
        // Both checks are needed: an HTTP success whose body has success false or null falls to
        // the error branch below.
        if (response.isSuccessful && response.body()?.success == true) {
            Log.d("BowlingRepository", "Todo completed successfully")
            Result.success(Unit)
        } else if (response.code() == 401) {
            prefs.setLoggedIn(false)
            Result.failure(AuthException("Session expired"))
        } else {
            val error = response.body()?.error ?: "Failed to complete todo"
            Log.e("BowlingRepository", "Complete todo failed: $error")
            Result.failure(Exception(error))
        }
    } catch (e: Exception) {
        Log.e("BowlingRepository", "Complete todo exception: ${e.message}")
        Result.failure(Exception("Error: ${e.message}"))
    }
