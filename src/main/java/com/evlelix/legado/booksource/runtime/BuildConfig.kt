package com.evlelix.legado.booksource.runtime

object BuildConfig {
    const val DEBUG: Boolean = false
}
