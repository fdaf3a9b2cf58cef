package com.peltevio.servicebay.data.model

data class TodosResponse(
    val success: Boolean,
    val error: String? = null,
    val todos: List<TodoItem>? = null
)
