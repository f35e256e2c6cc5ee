/*
 * Declares the Retrofit interface for the app's backend. Each suspend method maps to one HTTP verb
 * and a path relative to the base URL. @Path values fill URL segments, @Query values become query
 * parameters, and @Body objects are serialized by the converter configured on the Retrofit
 * instance. Methods with no return type finish without a value or throw, while the others return
 * the decoded body. Several list calls take a nullable cursor, and Retrofit leaves a null @Query
 * parameter out of the URL, so passing null asks for the first page.
 */
package com.ixvilin.app.net

import com.ixvilin.app.net.dto.AuthExchangeRequest
import com.ixvilin.app.net.dto.AuthExchangeResponse
import com.ixvilin.app.net.dto.BlockedUsersResponse
import com.ixvilin.app.net.dto.BlocksResponse
import com.ixvilin.app.net.dto.City
import com.ixvilin.app.net.dto.CreateReportRequest
import com.ixvilin.app.net.dto.CreateReportResponse
import com.ixvilin.app.net.dto.CreateSquadRequest
import com.ixvilin.app.net.dto.CrestPatchRequest
import com.ixvilin.app.net.dto.DecisionRequest
import com.ixvilin.app.net.dto.InviteLinkEnvelope
import com.ixvilin.app.net.dto.InvitePreviewResponse
import com.ixvilin.app.net.dto.JoinByCodeRequest
import com.ixvilin.app.net.dto.JoinByCodeResponse
import com.ixvilin.app.net.dto.JoinRequestCreate
import com.ixvilin.app.net.dto.JoinRequestEnvelope
import com.ixvilin.app.net.dto.MeResponse
import com.ixvilin.app.net.dto.NotificationsResponse
import com.ixvilin.app.net.dto.Page
import com.ixvilin.app.net.dto.PushTokenRequest
import com.ixvilin.app.net.dto.PushTokenResponse
import com.ixvilin.app.net.dto.ReadNotificationsRequest
import com.ixvilin.app.net.dto.Run
import com.ixvilin.app.net.dto.RunDetailResponse
import com.ixvilin.app.net.dto.RunUploadRequest
import com.ixvilin.app.net.dto.RunUploadResponse
import com.ixvilin.app.net.dto.RunslotBundleResponse
import com.ixvilin.app.net.dto.RunslotState
import com.ixvilin.app.net.dto.Squad
import com.ixvilin.app.net.dto.SquadDetailResponse
import com.ixvilin.app.net.dto.SquadEnvelope
import com.ixvilin.app.net.dto.SquadJoinRequest
import com.ixvilin.app.net.dto.TransferCaptainRequest
import com.ixvilin.app.net.dto.UnreadCountResponse
import com.ixvilin.app.net.dto.UpdateMeRequest
import com.ixvilin.app.net.dto.UpdateSquadRequest
import com.ixvilin.app.net.dto.User
import com.ixvilin.app.net.dto.UserEnvelope

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The Ixvilin HTTP API surface. Calls marked [Retry] may be retried by the client's interceptors. */
interface IxvilinApi {
    // --- auth ---
    @POST("auth/exchange")
    @Retry
    suspend fun exchange(@Body body: AuthExchangeRequest): AuthExchangeResponse

    // --- identity / cities ---
    @GET("me")
    suspend fun me(): MeResponse

    /**
     * Takes no parameters, unlike the other list calls, so it cannot filter or page through
     * results.
     */
    @GET("cities/public")
    suspend fun publicCities(): Page<City>

    /**
     * Uses the same me path as the profile read and the account delete, told apart only by the
     * HTTP verb.
     */
    @PATCH("me")
    suspend fun updateMe(@Body body: UpdateMeRequest): UserEnvelope

    /**
     * Returns nothing, so callers learn of success only because the call completes without
     * throwing.
     */
    @DELETE("me")
    @Retry
    suspend fun deleteAccount()

    // --- squads ---
    @GET("squads")
    suspend fun squads(
        @Query("city_id") cityId: String?,
        @Query("q") q: String?,
        @Query("cursor") cursor: String?,
    ): Page<Squad>

    @GET("squads/{id}")
    suspend fun squad(@Path("id") id: String): SquadDetailResponse

    @POST("squads")
    suspend fun createSquad(@Body body: CreateSquadRequest): SquadEnvelope

    /**
     * Profile fields and the crest are updated through separate PATCH paths, and both return a
     * SquadEnvelope.
     */
    @PATCH("squads/{id}")
    @Retry
    suspend fun updateSquad(@Path("id") id: String, @Body body: UpdateSquadRequest): SquadEnvelope

    /**
     * Paired with CrestAdapter in IxvilinClient's Moshi instance, which handles crest values in
     * JSON.
     */
    @PATCH("squads/{id}/crest")
    @Retry
    suspend fun updateCrest(@Path("id") id: String, @Body body: CrestPatchRequest): SquadEnvelope

    // --- join flow ---
    @POST("squads/{id}/join-requests")
    suspend fun requestToJoin(@Path("id") id: String, @Body body: JoinRequestCreate): JoinRequestEnvelope

    /**
     * Takes no cursor, unlike squads or myRuns, so only the first Page is reachable through this
     * call.
     */
    @GET("squads/{id}/join-requests")
    suspend fun joinRequests(@Path("id") id: String): Page<SquadJoinRequest>

    /**
     * Both path values are required, because the request id is addressed beneath its squad's path.
     */
    @POST("squads/{id}/join-requests/{requestId}/decision")
    suspend fun decideJoinRequest(
        @Path("id") id: String,
        @Path("requestId") requestId: String,
        @Body body: DecisionRequest,
    ): JoinRequestEnvelope

    /**
     * Has no return value, so the caller must reload the squad to see the new captain.
     */
    @POST("squads/{id}/transfer-captain")
    suspend fun transferCaptain(@Path("id") id: String, @Body body: TransferCaptainRequest)

    /**
     * Lists the caller's own requests across squads, while joinRequests lists the requests
     * received by one squad.
     */
    @GET("me/join-requests")
    suspend fun myJoinRequests(): Page<SquadJoinRequest>

    @DELETE("squads/{id}/members/{userId}")
    suspend fun removeMember(@Path("id") id: String, @Path("userId") userId: String)

    /**
     * Uses the literal segment me where removeMember takes a userId.
     */
    @DELETE("squads/{id}/members/me")
    suspend fun leaveSquad(@Path("id") id: String)

    // --- invites ---
    @POST("squads/{id}/invite-links")
    @Retry
    suspend fun createInviteLink(@Path("id") id: String): InviteLinkEnvelope

    /**
     * Takes no link id, so the DELETE targets the squad's invite-links path as a whole.
     */
    @DELETE("squads/{id}/invite-links")
    suspend fun revokeInviteLink(@Path("id") id: String)

    /**
     * Sends the code in the URL, while joinByCode sends it in the request body.
     */
    @GET("invites/{code}")
    suspend fun invitePreview(@Path("code") code: String): InvitePreviewResponse

    @POST("squads/join-by-code")
    suspend fun joinByCode(@Body body: JoinByCodeRequest): JoinByCodeResponse

    // --- users ---
    @GET("users/search")
    suspend fun searchUsers(@Query("q") q: String, @Query("limit") limit: Int?): Page<User>

    // --- runslots ---
    @GET("cities/{slug}/runslots/bundle")
    suspend fun runslotBundle(@Path("slug") slug: String): RunslotBundleResponse

    /**
     * A null bbox leaves the parameter off the URL.
     */
    @GET("cities/{slug}/runslots/states")
    suspend fun runslotStates(@Path("slug") slug: String, @Query("bbox") bbox: String?): Page<RunslotState>

    // --- runs ---
    @GET("me/runs")
    suspend fun myRuns(@Query("cursor") cursor: String?): Page<Run>

    /**
     * Fetches one run by id, while myRuns returns pages of the caller's runs.
     */
    @GET("runs/{id}")
    suspend fun run(@Path("id") id: String): RunDetailResponse

    @POST("runs")
    @Retry
    suspend fun uploadRun(@Body body: RunUploadRequest): RunUploadResponse

    // --- blocks / reports ---
    @GET("blocks")
    suspend fun blocksNear(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius_m") radiusM: Int?,
    ): BlocksResponse

    /**
     * Reads the list that blockUser and unblockUser change.
     */
    @GET("me/blocks")
    suspend fun blockedUsers(): BlockedUsersResponse

    /**
     * blockUser and unblockUser share one path and differ only in verb, and both are marked for
     * retry.
     */
    @POST("blocks/{userId}")
    @Retry
    suspend fun blockUser(@Path("userId") userId: String)

    @DELETE("blocks/{userId}")
    @Retry
    suspend fun unblockUser(@Path("userId") userId: String)

    @POST("reports")
    suspend fun createReport(@Body body: CreateReportRequest): CreateReportResponse

    // --- push ---
    @POST("me/push-tokens")
    @Retry
    suspend fun registerPushToken(@Body body: PushTokenRequest): PushTokenResponse

    /**
     * Identified by a path id, whereas registration sends a PushTokenRequest body.
     */
    @DELETE("me/push-tokens/{id}")
    suspend fun revokePushToken(@Path("id") id: String)

    // --- notifications ---
    @GET("me/notifications")
    suspend fun notifications(
        @Query("cursor") cursor: String?,
        @Query("unread_only") unreadOnly: Boolean?,
    ): NotificationsResponse

    /**
     * Returns an UnreadCountResponse, so callers can update the unread count without refetching
     * notifications.
     */
    @POST("me/notifications/read")
    @Retry
    suspend fun markNotificationsRead(@Body body: ReadNotificationsRequest): UnreadCountResponse
}
