/*
 * Exception carrying an HTTP status and body; its message keeps only the first 300 body
 * characters.
 */
package ru.privarel.map.network

class ApiHttpException(
    val statusCode: Int,
    val responseBody: String
) : Exception("HTTP $statusCode: ${responseBody.take(300)}")
