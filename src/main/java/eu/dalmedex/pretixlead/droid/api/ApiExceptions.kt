package eu.dalmedex.pretixlead.droid.api

/** 5xx, an unlisted 4xx or an unreadable answer: worth trying again later. */
class TemporaryApiException(message: String?) : Exception(message)

/** 401 or 403: the access code is not accepted. */
class AuthenticationApiException(message: String?) : Exception(message)

/** 400, 404 or 405: the server will never take this request. */
class PermanentApiException(message: String?) : Exception(message)
