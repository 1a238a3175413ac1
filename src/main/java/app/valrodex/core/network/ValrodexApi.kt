/*
 * Declares the backend's Retrofit endpoints for the profile and stats, packs, points, routes,
 * bots, presence, auth sessions, runs, finds, texts, crash reports and account deletion. Every
 * method is a suspend function, so callers use coroutines. Methods that return a model directly
 * throw Retrofit's HttpException on a non-2xx status. appTexts and deleteGuestAccount return
 * Response, so the caller reads the status instead. Paths are relative and resolve against the
 * base URL that the Retrofit instance was built with.
 */
package app.valrodex.core.network

import app.valrodex.core.model.ActivitySyncRequest
import app.valrodex.core.model.ActivitySyncResponse
import app.valrodex.core.model.AppTextsResponse
import app.valrodex.core.model.ApproachRequest
import app.valrodex.core.model.ApproachResponse
import app.valrodex.core.model.BadgesResponse
import app.valrodex.core.model.ChangePasswordRequest
import app.valrodex.core.model.CollectFindRequest
import app.valrodex.core.model.CollectFindResponse
import app.valrodex.core.model.CompleteStopRequest
import app.valrodex.core.model.CompleteStopResponse
import app.valrodex.core.model.CrashReportRequest
import app.valrodex.core.model.CrashReportResponse
import app.valrodex.core.model.DeleteAccountRequest
import app.valrodex.core.model.DeleteAccountResponse
import app.valrodex.core.model.EmptyBody
import app.valrodex.core.model.GuestUpgradeRequest
import app.valrodex.core.model.HistoryResponse
import app.valrodex.core.model.LoginRequest
import app.valrodex.core.model.NpcBotRoutesResponse
import app.valrodex.core.model.NpcBotsResponse
import app.valrodex.core.model.NpcGiftRequest
import app.valrodex.core.model.NpcGiftResponse
import app.valrodex.core.model.OkResponse
import app.valrodex.core.model.PackDetailResponse
import app.valrodex.core.model.PacksResponse
import app.valrodex.core.model.PointsResponse
import app.valrodex.core.model.PresenceRequest
import app.valrodex.core.model.PresenceResponse
import app.valrodex.core.model.ProfileResponse
import app.valrodex.core.model.RefreshRequest
import app.valrodex.core.model.RouteDetailResponse
import app.valrodex.core.model.RoutesResponse
import app.valrodex.core.model.RunResponse
import app.valrodex.core.model.RunsResponse
import app.valrodex.core.model.SessionResponse
import app.valrodex.core.model.StartRunRequest
import app.valrodex.core.model.StatsResponse
import app.valrodex.core.model.UpdateProfileRequest
import app.valrodex.core.model.VisibilityRequest
import app.valrodex.core.model.VisibilityResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ValrodexApi {
    @GET("me")
    suspend fun me(): MeResponse

    @GET("me/stats")
    suspend fun meStats(): StatsResponse

    /**
     * When the caller omits it, the request still carries limit=50.
     */
    @GET("me/history")
    suspend fun meHistory(@Query("limit") limit: Int = 50): HistoryResponse

    @GET("me/badges")
    suspend fun meBadges(): BadgesResponse

    @GET("me/runs")
    suspend fun meRuns(@Query("status") status: String? = null): RunsResponse

    @GET("me/profile")
    suspend fun getProfile(): ProfileResponse

    @PUT("me/profile")
    suspend fun putProfile(@Body body: UpdateProfileRequest): ProfileResponse

    @PUT("me/visibility")
    suspend fun putVisibility(@Body body: VisibilityRequest): VisibilityResponse

    @GET("packs")
    suspend fun packs(@Query("city") city: String? = null): PacksResponse

    @GET("packs/{id}")
    suspend fun pack(@Path("id") id: String): PackDetailResponse

    /** Senaste packet för staden. */
    @GET("packs/{city}/latest")
    suspend fun packLatest(@Path("city") city: String): PackDetailResponse

    /**
     * Each filter is omitted when null, so points() with no arguments requests "points" with no
     * query string.
     */
    @GET("points")
    suspend fun points(
        @Query("city") city: String? = null,
        @Query("kind") kind: String? = null
    ): PointsResponse

    @GET("routes")
    suspend fun routes(): RoutesResponse

    @GET("routes/{id}")
    suspend fun route(@Path("id") id: String): RouteDetailResponse

    /**
     * includeInactive is an Int, so it goes out as a number such as includeInactive=1 rather than
     * true or false. lat and lng are only added when they are non-null.
     */
    @GET("bots")
    suspend fun bots(
        @Query("city") city: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
        @Query("includeInactive") includeInactive: Int? = null
    ): NpcBotsResponse

    /**
     * codes is a single query value, so joining several bot codes into one string is up to the
     * caller.
     */
    @GET("bots/routes")
    suspend fun botRoutes(
        @Query("city") city: String? = null,
        @Query("codes") codes: String? = null,
        @Query("includeInactive") includeInactive: Int? = null
    ): NpcBotRoutesResponse

    @POST("presence")
    suspend fun sendPresence(@Body body: PresenceRequest): PresenceResponse

    /**
     * Sends a DELETE with no body and expects an OkResponse back.
     */
    @DELETE("presence")
    suspend fun clearPresence(): OkResponse

    /**
     * register and login share the LoginRequest body and both yield a SessionResponse.
     */
    @POST("auth/register")
    suspend fun register(@Body body: LoginRequest): SessionResponse

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): SessionResponse

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): SessionResponse

    @POST("auth/guest")
    suspend fun enterAsGuest(): SessionResponse

    @POST("auth/guest/upgrade")
    suspend fun upgradeGuest(@Body body: GuestUpgradeRequest): SessionResponse

    @POST("runs")
    suspend fun startRun(@Body body: StartRunRequest): RunResponse

    /**
     * pointId is put into the path segment after URL encoding, and the request also carries a
     * separate JSON body.
     */
    @POST("finds/{pointId}/collect")
    suspend fun collectFind(
        @Path("pointId") pointId: String,
        @Body body: CollectFindRequest
    ): CollectFindResponse

    @POST("activity/sync")
    suspend fun activitySync(@Body body: ActivitySyncRequest): ActivitySyncResponse

    @POST("routing/approach")
    suspend fun approach(@Body body: ApproachRequest): ApproachResponse

    @POST("runs/{id}/complete-stop")
    suspend fun completeStop(
        @Path("id") id: String,
        @Body body: CompleteStopRequest
    ): CompleteStopResponse

    /**
     * Defaulting to EmptyBody() means the POST always carries a serialized JSON payload instead of
     * no body.
     */
    @POST("runs/{id}/complete")
    suspend fun completeRun(
        @Path("id") id: String,
        @Body body: EmptyBody = EmptyBody()
    ): RunResponse

    @POST("runs/{id}/abandon")
    suspend fun abandonRun(
        @Path("id") id: String,
        @Body body: EmptyBody = EmptyBody()
    ): RunResponse

    @POST("bots/{code}/gift")
    suspend fun botGift(@Path("code") code: String, @Body body: NpcGiftRequest): NpcGiftResponse

    /**
     * lang has no default, so callers must pass it; null omits it. A null ifNoneMatch leaves the
     * header out. A 304 reply falls outside 200–299, so isSuccessful is false and body() is null;
     * the caller must treat that as not modified rather than read a body.
     */
    @GET("texts")
    suspend fun appTexts(
        @Query("lang") lang: String?,
        @Header("If-None-Match") ifNoneMatch: String? = null,
    ): Response<AppTextsResponse>

    @POST("me/crash-report")
    suspend fun crashReport(@Body body: CrashReportRequest): CrashReportResponse

    /**
     * Returns a SessionResponse, so a successful password change hands back session data the
     * caller can store.
     */
    @POST("auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): SessionResponse

    @HTTP(method = "DELETE", path = "me", hasBody = true)
    suspend fun deleteAccount(@Body body: DeleteAccountRequest): DeleteAccountResponse

    /** Raderar ett guest-konto. */
    @DELETE("me/guest")
    suspend fun deleteGuestAccount(): Response<Unit>
}
