/*
 * Retrofit endpoints for integrity state: POST sends a report and GET reads the state, both
 * returning IntegrityStateDto.
 */
package app.valrodex.core.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface IntegrityApi {
    @POST("me/integrity")
    suspend fun report(@Body body: IntegrityReportRequest): IntegrityStateDto

    @GET("me/integrity")
    suspend fun state(): IntegrityStateDto
}
