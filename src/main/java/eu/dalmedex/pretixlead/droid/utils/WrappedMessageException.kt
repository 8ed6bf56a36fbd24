package eu.dalmedex.pretixlead.droid.utils

/** A failure whose message is shown to the user as it is. */
class WrappedMessageException(message: String?) : Exception(message)

/** A failure shown to the user as the string resource messageResource. */
class WrappedMessageResourceException(val messageResource: Int) : Exception()
