/*
 * Returns a coroutine body that posts the JSON object's text as application/json to
 * AccessRequestUrl and passes the response body to showResponseResult. A ResponseException, which
 * an expectSuccess client throws for error statuses, goes to notifyProcessingError; any other
 * exception, such as a refused connection, goes to notifyProcessingErrorFallback.
 */
package com.syvinor.app

import androidx.appcompat.app.AppCompatActivity
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Posts the access request and shows the server's answer, or why there is none. */
fun SendDataRoutine(client: HttpClient, jsonObject: JsonObject, activity: AppCompatActivity): suspend CoroutineScope.() -> Unit = {
    try {
        val response = client.post {
            url(AccessRequestUrl)
            setBody(TextContent(jsonObject.toString(), ContentType.Application.Json))
        }
        showResponseResult(response.bodyAsText(), activity)
    } catch (e: ResponseException) {
        notifyProcessingError(activity)
    } catch (e: Exception) {
        notifyProcessingErrorFallback(activity)
    } finally {
        // Runs on every path, so a client serves only one call of this routine.
        client.close()
    }
}
