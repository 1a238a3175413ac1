/*
 * Declares the Retrofit suspend endpoints for the reward catalog, the caller's token wallet and
 * redeeming a reward, each returning a decoded DTO.
 */
package app.valrodex.core.rewards

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RewardsApi {
    @GET("rewards/catalog")
    suspend fun catalog(): CatalogDto

    @GET("me/tokens")
    suspend fun wallet(@Query("limit") limit: Int): WalletDto

    @POST("rewards/redeem")
    suspend fun redeem(@Body body: RedeemRequest): RedeemResultDto
}
