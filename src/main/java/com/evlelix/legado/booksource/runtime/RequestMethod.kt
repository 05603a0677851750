/*
 * HTTP verbs a request can use: only GET and POST.
 */
package com.evlelix.legado.booksource.runtime

internal enum class RequestMethod { GET, POST }
