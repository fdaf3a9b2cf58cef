/*
 * Declares every server call as a request to the single script `notifications_api.php`, with the
 * operation chosen by its `action` query value. Retrofit joins these relative paths to the base
 * URL given when the client is built at runtime. Every method suspends and returns a raw
 * `Response`, so HTTP error statuses come back as values for callers to inspect rather than as
 * exceptions. Most calls, including ones that change data, are GETs that pass their inputs as
 * query parameters. Three calls are POSTs: two send a JSON body and one sends a form field.
 */
package com.peltevio.servicebay.data.api

import com.peltevio.servicebay.data.model.ApiResponse
import com.peltevio.servicebay.data.model.AuthModeResponse
import com.peltevio.servicebay.data.model.HistoryResponse
import com.peltevio.servicebay.data.model.LocationInfoResponse
import com.peltevio.servicebay.data.model.LoginResponse
import com.peltevio.servicebay.data.model.MessagesResponse
import com.peltevio.servicebay.data.model.NotificationsResponse
import com.peltevio.servicebay.data.model.PollResponse
import com.peltevio.servicebay.data.model.ServiceCategoriesResponse
import com.peltevio.servicebay.data.model.TestResponse
import com.peltevio.servicebay.data.model.TodosResponse
import com.peltevio.servicebay.data.model.ToggleTodoRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit API interface for PelteVio server endpoints.
 * The actual server URL is configured at runtime.
 *
 * Authentication uses a PIN or password login; the session cookie set by the
 * server is sent with subsequent requests.
 */
interface BowlingApiService {

    // ========== Authentication Endpoints ==========

    @GET("notifications_api.php?action=get_auth_mode")
    suspend fun getAuthMode(): Response<AuthModeResponse>

    /**
     * The password travels in the URL query. The URL contains "action=login", which the client's
     * 401 handling uses to recognise a login request and avoid re-authenticating it.
     */
    @GET("notifications_api.php?action=login")
    suspend fun login(@Query("password") password: String): Response<LoginResponse>

    /**
     * This uses the same endpoint as `login` and differs only in sending `pin` instead of
     * `password`.
     */
    @GET("notifications_api.php?action=login")
    suspend fun loginWithPin(@Query("pin") pin: String): Response<LoginResponse>

    /**
     * Register FCM token for push notifications
     * @param token FCM device token from Firebase
     * @param deviceName Friendly name of the device
     */
    @GET("notifications_api.php?action=regfcm")
    suspend fun registerFcmToken(
        @Query("tk") token: String,
        @Query("dn") deviceName: String
    ): Response<LoginResponse>

    /**
     * Unregister FCM token (on logout)
     */
    @GET("notifications_api.php?action=unregfcm")
    suspend fun unregisterFcmToken(
        @Query("tk") token: String
    ): Response<LoginResponse>

    // ========== Core Notification Endpoints ==========

    @GET("notifications_api.php?action=poll")
    suspend fun poll(
        @Query("include") include: String = "all"
    ): Response<PollResponse>

    @GET("notifications_api.php?action=get")
    suspend fun getNotifications(): Response<NotificationsResponse>

    /**
     * Retrofit URL-encodes each query value, so spaces and symbols in the task text are safe to
     * pass.
     */
    @GET("notifications_api.php?action=newtd")
    suspend fun createTodo(
        @Query("tx") task: String,
        @Query("pr") priority: String,
        @Query("by") createdBy: String
    ): Response<ApiResponse<Unit>>

    @GET("notifications_api.php?action=get_todos")
    suspend fun getTodos(): Response<TodosResponse>

    @GET("notifications_api.php?action=get_service_categories")
    suspend fun getServiceCategories(): Response<ServiceCategoriesResponse>

    /**
     * All three arguments are non-null, so an empty note is still sent, as `completion_notes=`.
     */
    @GET("notifications_api.php?action=acknowledge")
    suspend fun acknowledgeNotification(
        @Query("notificationId") notificationId: String,
        @Query("techName") techName: String,
        @Query("completion_notes") completionNotes: String
    ): Response<ApiResponse<Unit>>

    /**
     * The Gson converter installed on the Retrofit builder serialises the request object into the
     * JSON body.
     */
    @POST("notifications_api.php?action=toggle_todo")
    suspend fun toggleTodo(
        @Body request: ToggleTodoRequest
    ): Response<ApiResponse<Unit>>

    @GET("notifications_api.php?action=complete_todo")
    suspend fun completeTodo(
        @Query("todo_id") todoId: Int
    ): Response<ApiResponse<Unit>>

    @GET("notifications_api.php?action=get_history")
    suspend fun getHistory(): Response<HistoryResponse>

    @GET("notifications_api.php?action=get_location_info")
    suspend fun getLocationInfo(): Response<LocationInfoResponse>

    // ========== Messaging Endpoints ==========

    @GET("notifications_api.php?action=get_messages&station=service-bay")
    suspend fun getMessages(): Response<MessagesResponse>

    @GET("notifications_api.php?action=sendmsg")
    suspend fun sendMessage(
        @Query("fs") fromStation: String,
        @Query("ts") toStation: String,
        @Query("tx") message: String,
        @Query("sn") senderName: String
    ): Response<ApiResponse<Unit>>

    /**
     * Each map entry becomes a JSON property with a numeric value. For example, a one-entry map of
     * "k" to 5 is sent as {"k":5}.
     */
    @POST("notifications_api.php?action=mark_message_read")
    suspend fun markMessageRead(
        @Body body: Map<String, Int>
    ): Response<ApiResponse<Unit>>

    @FormUrlEncoded
    @POST("notifications_api.php?action=delete_message")
    suspend fun deleteMessage(
        @Field("message_id") messageId: String
    ): Response<ApiResponse<Unit>>

    // ========== Utility Endpoints ==========

    @GET("notifications_api.php?action=logout")
    suspend fun logout(): Response<ApiResponse<Unit>>

    /**
     * The response type differs from `LoginResponse` and `ApiResponse`, so its body is parsed as
     * `TestResponse`.
     */
    @GET("notifications_api.php?action=test")
    suspend fun testConnection(): Response<TestResponse>
}
