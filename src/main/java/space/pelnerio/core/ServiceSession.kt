package space.pelnerio.core

/**
 * One signed-in session of the account, as security/sessions lists it: a browser (subtitle its
 * OS) or an Android device (model and manufacturer). lastAccess is in seconds.
 */
class ServiceSession(
    val isBrowser: Boolean,
    val title: String,
    val subtitle: String,
    val lastAccess: Int
)
