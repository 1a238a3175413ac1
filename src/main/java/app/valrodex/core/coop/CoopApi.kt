/*
 * Declares the suspend Retrofit endpoints for cooperative lobbies, so each call must run inside a
 * coroutine. Paths are relative to the base URL set in CoopApiFactory. A lobby is addressed by its
 * code, which fills the {code} path segment.
 */
package app.valrodex.core.coop

import app.valrodex.core.model.EmptyBody
import app.valrodex.core.model.OkResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface CoopApi {

    /** Create a lobby for the route. */
    @POST("coop/lobbies")
    suspend fun createLobby(@Body body: CoopCreateLobbyRequest = CoopCreateLobbyRequest()): CoopLobbyResponse

    /** Join a lobby from its code. */
    @POST("coop/lobbies/{code}/join")
    suspend fun joinLobby(@Path("code") code: String, @Body body: EmptyBody = EmptyBody()): CoopJoinResponse

    /** Leave a lobby. */
    @POST("coop/lobbies/{code}/leave")
    suspend fun leaveLobby(@Path("code") code: String, @Body body: EmptyBody = EmptyBody()): CoopLeaveResponse

    /** Lobby state. */
    @GET("coop/lobbies/{code}")
    suspend fun lobby(@Path("code") code: String): CoopLobbyResponse

    /**
     * Has no path parameter, because "mine" is a fixed segment and no code is sent.
     */
    @GET("coop/lobbies/mine")
    suspend fun myLobby(): CoopLobbyResponse

    /** Push my latest coordinate. */
    @POST("coop/lobbies/{code}/position")
    suspend fun sendPosition(@Path("code") code: String, @Body body: CoopPositionRequest): OkResponse

    /**
     * The POST carries an EmptyBody by default, but the reply is the whole lobby response rather
     * than a plain OK.
     */
    @POST("coop/lobbies/{code}/start")
    suspend fun startLobby(@Path("code") code: String, @Body body: EmptyBody = EmptyBody()): CoopLobbyResponse
}
