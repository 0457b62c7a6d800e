/*
 * Sets the access request endpoint on a URLBuilder, and the access.request.url system property
 * replaces the default when set.
 */
package com.syvinor.app

import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom

val AccessRequestUrl: URLBuilder.(URLBuilder) -> Unit = {
    takeFrom("https://api.accessgate.example:8073/api/gym/AccessFullRequest")
    System.getProperty("access.request.url")?.let { takeFrom(it) }
}
