package app.valrodex.core.data

import retrofit2.HttpException

/**
 * Repositories run protected calls through this helper so a 401 triggers a session refresh and
 * one retry.
 */
suspend fun <T> AuthRepository.withAuthRetry(block: suspend () -> T): T =
    try {
        block()
    } catch (e: HttpException) {
        // Only one retry: a second 401 from the repeated block propagates unchanged.
        if (e.code() == 401 && refreshIfPossible()) block() else throw e
    }
