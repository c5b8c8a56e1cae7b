/*
 * Keeps the signed-in user's credentials and profile fields on the device, and runs the server
 * calls that set them. Login and token live in SharedPreferences, while the profile fields and
 * counters live as key/value AppSettings rows in Realm; each accessor opens and closes its own
 * Realm instance. A successful sign-in or sign-up stores login and token, hands the returned user
 * to DialogManager, then copies the matching Profile row into the settings through
 * syncStorageData. Writing photo calls requestPhoto, which loads a circular 256×256 bitmap into
 * the observable that photoBitmap exposes.
 */
package space.pelnerio.ghostly.support

import android.content.Context
import android.graphics.Bitmap

import io.realm.Realm

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.App
import space.pelnerio.ghostly.GlideApp
import space.pelnerio.ghostly.managers.DialogManager
import space.pelnerio.ghostly.model.AppSettings
import space.pelnerio.ghostly.model.Profile
import space.pelnerio.ghostly.support.observable.ObservableField

import com.beust.klaxon.JsonObject

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

object Auth {

    /**
     * Runs on first access to Auth, so a photo key already stored starts loading at once; this
     * needs App.context to be set, because requestPhoto dereferences it with !!.
     */
    init {
        requestPhoto()
    }

    // ------------------------------------------------------------ //
    // Photo stuff
    // ------------------------------------------------------------ //

    private val loadedPhoto = ObservableField<Bitmap?>(null)

    /**
     * Does nothing while photo is null. Otherwise it builds the URL from the stored photo value
     * and scales to 256×256 with a center crop, then a circle crop. submit() starts the load with
     * no view target, so the result only arrives through the listener below.
     */
    fun requestPhoto() {
        photo?.let {
            GlideApp.with(App.context!!)
                .asBitmap()
                .load("https://photos.example/uploads/$it")
                .listener(object : RequestListener<Bitmap> {
                    // A failed load clears the shown bitmap and requests the same photo again a
                    // minute later; returning false lets Glide go on with its normal failure
                    // handling.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        loadedPhoto.value = null
                        App.applicationHandler.postDelayed({ requestPhoto() }, 60_000)
                        return false
                    }
                    // Returning true tells Glide the result is handled, so the target is not set;
                    // loadedPhoto is the only place the loaded bitmap ends up.
                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        loadedPhoto.value = resource
                        return true
                    }
                })
                .override(256, 256)
                .centerCrop()
                .circleCrop()
                .submit()
        }
    }

    /**
     * Returns the same ObservableField instance on every read, so an observer attached once sees
     * every later load, failure clear and retry.
     */
    val photoBitmap: ObservableField<Bitmap?>
        get() { return loadedPhoto }

    // ------------------------------------------------------------ //
    // Auto parameters
    // ------------------------------------------------------------ //

    private const val mainConfig = "mainConfig"
    /**
     * Keys inside the "mainConfig" preferences file. Unlike the Realm-backed fields below, these
     * are read without opening a database.
     */
    private const val loginPref = "login"
    private const val tokenPref = "token"

    /**
     * Reads give null when App.context is null or nothing is stored, and writes are silently
     * skipped when the context is null. apply() persists in the background but updates the
     * in-memory preferences at once, so a read right after a write sees the new value. Writing
     * null removes the key.
     */
    var login: String?
        @JvmName("login") get() {
            return App.context?.getSharedPreferences(mainConfig, Context.MODE_PRIVATE)?.getString(loginPref, null)
        }
        set(value) {
            App.context?.getSharedPreferences(mainConfig, Context.MODE_PRIVATE)?.edit()?.putString(loginPref, value)?.apply()
        }
    var token: String?
        @JvmName("token") get() {
            return App.context?.getSharedPreferences(mainConfig, Context.MODE_PRIVATE)?.getString(tokenPref, null)
        }
        set(value) {
            App.context?.getSharedPreferences(mainConfig, Context.MODE_PRIVATE)?.edit()?.putString(tokenPref, value)?.apply()
        }

    fun getLogin() = login

    fun getToken() = token

    /**
     * The value is read out of the row before db.close(), so the returned String stays valid after
     * the instance is closed. insertOrUpdate overwrites an existing row for the same key, which
     * Realm only allows when key is the primary key of AppSettings. Storing null keeps a row with
     * a null value, which reads back as null, the same as a missing row.
     */
    var recoveryPassword: String?
        get() {
            val db = Realm.getDefaultInstance()
            val value = db.where(AppSettings::class.java).equalTo("key", "recoveryPassword").findFirst()?.value
            db.close()
            return value
        }
        set(value) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                val setting = AppSettings("recoveryPassword", value)
                it.insertOrUpdate(setting)
            }
            db.close()
        }

    var photo: String?
        get() {
            val db = Realm.getDefaultInstance()
            val value = db.where(AppSettings::class.java).equalTo("key", "photo").findFirst()?.value
            db.close()
            return value
        }
        set(value) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                val setting = AppSettings("photo", value)
                db.insertOrUpdate(setting)
            }
            db.close()
            // Runs after close so it sees the new value. When photo is set to null it loads
            // nothing, and loadedPhoto keeps the previous bitmap.
            requestPhoto()
        }

    var name: String?
        get() {
            val db = Realm.getDefaultInstance()
            val value = db.where(AppSettings::class.java).equalTo("key", "name").findFirst()?.value
            db.close()
            return value
        }
        set(value) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                val setting = AppSettings("name", value)
                db.insertOrUpdate(setting)
            }
            db.close()
        }

    var about: String?
        get() {
            val db = Realm.getDefaultInstance()
            val value = db.where(AppSettings::class.java).equalTo("key", "about").findFirst()?.value
            db.close()
            return value
        }
        set(value) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                val setting = AppSettings("about", value)
                db.insertOrUpdate(setting)
            }
            db.close()
        }

    // ------------------------------------------------------------ //
    // Tamplates
    // ------------------------------------------------------------ //

    var lastNotificationsUpdate: Int
        get() {
            val db = Realm.getDefaultInstance()
            val value = db.where(AppSettings::class.java).equalTo("key", "lastNotificationsUpdate").findFirst()?.value
            db.close()
            // A missing row or a value that isn't a whole number both read as 0, e.g. "42" gives
            // 42 and "abc" gives 0. The setter stores the decimal text, so 1700 becomes "1700".
            return if (value != null) {
                try {
                    value.toInt()
                } catch (e: Exception) {
                    0
                }
            } else {
                0
            }
        }
        set(value) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                val setting = AppSettings("lastNotificationsUpdate", "$value")
                it.insertOrUpdate(setting)
            }
            db.close()
        }

    var lastFeedUpdate: Int
        get() {
            val db = Realm.getDefaultInstance()
            val value = db.where(AppSettings::class.java).equalTo("key", "lastFeedUpdate").findFirst()?.value
            db.close()
            return if (value != null) {
                try {
                    value.toInt()
                } catch (e: Exception) {
                    0
                }
            } else {
                0
            }
        }
        set(value) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                val setting = AppSettings("lastFeedUpdate", "$value")
                it.insertOrUpdate(setting)
            }
            db.close()
        }

    var lastPostedChannel: Int
        get() {
            val db = Realm.getDefaultInstance()
            val value = db.where(AppSettings::class.java).equalTo("key", "lastPostedChannel").findFirst()?.value
            db.close()
            return if (value != null) {
                try {
                    value.toInt()
                } catch (e: Exception) {
                    0
                }
            } else {
                0
            }
        }
        set(value) {
            val db = Realm.getDefaultInstance()
            db.executeTransaction {
                val setting = AppSettings("lastPostedChannel", "$value")
                it.insertOrUpdate(setting)
            }
            db.close()
        }

    // ------------------------------------------------------------ //
    // Checks
    // ------------------------------------------------------------ //

    fun isAuthorized(): Boolean {
        // Both values must be present and non-empty; a stored token with no login still counts as
        // signed out.
        return (login?.length ?: 0) > 0 && (token?.length ?: 0) > 0
    }

    // ------------------------------------------------------------ //
    // Login processing
    // ------------------------------------------------------------ //

    fun processLogin(login: String): String {
        // Lowercases with the default locale, then trims, e.g. " Alice " becomes "alice".
        return login.toLowerCase().trim()
    }

    // ------------------------------------------------------------ //
    // Authorization
    // ------------------------------------------------------------ //

    fun signIn(login: String, password: String, callback: (Boolean?) -> Unit) {
        // The callback gets null when there is no response, true on success and false otherwise.
        // success is turned into text before toBoolean, so a boolean true or the text "true" in
        // any case both count; a missing field gives "null", which is false. If success and token
        // are present but user is not an object, the cast throws before any callback runs.
        Connection.request(
            "auth",
            listOf("login" to login, "password" to password),
            Connection.post
        ) {
            if (it == null) {
                callback(null)
            } else if ("${it["success"]}".toBoolean() && it.containsKey("token")) {
                // this. picks the property over the same-named parameter. login must be stored
                // before syncStorageData, which looks up the Profile row by this.login.
                this.login = login
                this.token = it.string("token")
                DialogManager.resolveProfile(login)
                DialogManager.processProfile(it["user"] as JsonObject)
                syncStorageData()
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    fun signUp(login: String, password: String, callback: (Boolean?) -> Unit) {
        Connection.request(
            "auth/register",
            listOf("login" to login, "password" to password),
            Connection.post
        ) {
            if (it == null) {
                callback(null)
            } else if ("${it["success"]}".toBoolean() && it.containsKey("token")) {
                this.login = login
                this.token = it.string("token")
                DialogManager.resolveProfile(login)
                DialogManager.processProfile(it["user"] as JsonObject)
                syncStorageData()
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    /**
     * Kotlin picks this overload when the caller passes a two-parameter lambda. Results are (true,
     * null) on success, (null, null) with no response, (false, false) when the response has an
     * "available" key whatever its value, and (false, null) for any other failure.
     */
    fun signUp(login: String, password: String, callback: (Boolean?, Boolean?) -> Unit) {
        Connection.request(
            "auth/register",
            listOf("login" to login, "password" to password),
            Connection.post
        ) {
            if (it == null) {
                callback(null, null)
            } else if ("${it["success"]}".toBoolean() && it.containsKey("token")) {
                this.login = login
                this.token = it.string("token")
                DialogManager.resolveProfile(login)
                DialogManager.processProfile(it["user"] as JsonObject)
                syncStorageData()
                callback(true, null)
            } else if (it.containsKey("available")) {
                callback(false, false)
            } else {
                callback(false, null)
            }
        }
    }

    // ------------------------------------------------------------ //
    // Common actions
    // ------------------------------------------------------------ //

    fun checkLogin(login: String, callback: (Boolean?) -> Unit) {
        // The login is placed into the path as given, with no escaping. The callback gets true
        // only when "available" is present and its text parses as true, false for any other
        // response, and null when there is no response.
        Connection.request(
            "auth/$login",
            listOf(),
            Connection.get
        ) {
            if (it != null) {
                callback(it.containsKey("available") == true && "${it["available"]}".toBoolean() == true)
            } else {
                callback(null)
            }
        }
    }

    fun checkLogin(login: String): Boolean {
        // matches requires the whole string to fit the pattern, so only lowercase letters, digits
        // and underscores are allowed, 5 to 32 characters long. "john_doe" passes; "John" fails
        // both on case and length, and processLogin only fixes the case.
        return login.length in 5..32 && Regex("[a-z0-9_]+").matches(login)
    }

    // ------------------------------------------------------------ //
    // Sync profile local data
    // ------------------------------------------------------------ //

    fun syncStorageData() {
        // Copies only the non-null Profile fields, so a null field leaves the stored setting as it
        // was. Assigning photo also calls requestPhoto. With no matching Profile nothing changes.
        val db = Realm.getDefaultInstance()
        db.where(Profile::class.java).equalTo("login", this.login).findFirst()?.let {
            it.photo?.let {
                photo = it
            }
            it.about?.let {
                about = it
            }
            it.name?.let {
                name = it
            }
        }
        db.close()
    }

    // ------------------------------------------------------------ //
    // Process local data
    // ------------------------------------------------------------ //

    fun syncProfile() {
        // Unlike syncStorageData, this copies nulls too, so a Profile field that is null clears
        // the stored setting; photo is written first, which calls requestPhoto.
        val db = Realm.getDefaultInstance()
        db.where(Profile::class.java).equalTo("login", this.login).findFirst()?.let {
            photo = it.photo
            name = it.name
            about = it.about
        }
        db.close()
    }

}
