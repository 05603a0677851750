package com.evlelix.legado.booksource.runtime

private enum class RequestMethod { GET, POST }
