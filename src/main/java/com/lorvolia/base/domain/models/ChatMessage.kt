package com.lorvolia.base.domain.models

/**
 * One chat message; the server sets createdAt.
 */
class ChatMessage(
    val senderId: String,
    val receiverId: String,
    val message: String,
    val createdAt: String? = null
)
