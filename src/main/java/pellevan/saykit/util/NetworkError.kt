package pellevan.saykit.util

import java.io.IOException

/** A request to the SDK's servers that did not reach them or got no answer. */
class NetworkError(message: String, cause: Throwable? = null) : IOException(message, cause)
