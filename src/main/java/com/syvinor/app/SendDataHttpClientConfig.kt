/*
 * Ktor client settings under which any response with status 300 or above throws a
 * ResponseException.
 */
package com.syvinor.app

import io.ktor.client.HttpClientConfig

val SendDataHttpClientConfig: HttpClientConfig<*>.() -> Unit = {
    expectSuccess = true
}
