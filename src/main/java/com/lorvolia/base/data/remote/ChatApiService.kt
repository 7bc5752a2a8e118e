/*
 * Retrofit declarations for a conversation's messages. Both endpoints share the path
 * chat/{conversationId}: GET reads the messages and POST writes one. Each answers with one RxJava
 * value wrapped in the BasicResponse envelope.
 */
package com.lorvolia.base.data.remote

import com.lorvolia.base.domain.models.ChatMessage
import com.lorvolia.base.domain.responses.BasicResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatApiService {

    /**
     * The messages of one conversation, oldest first.
     */
    @GET("chat/{conversationId}")
    fun getMessages(@Path("conversationId") conversationId: String): Single<BasicResponse<List<ChatMessage>>>

    /**
     * The message goes as the Gson-serialized body. ChatActivity shows the message from the
     * answer's data, not the one it sent.
     */
    @POST("chat/{conversationId}")
    fun sendMessage(
        @Path("conversationId") conversationId: String,
        @Body message: ChatMessage
    ): Single<BasicResponse<ChatMessage>>
}
