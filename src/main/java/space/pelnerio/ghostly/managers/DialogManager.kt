/*
 * Keeps Realm's dialog and profile records in place for a given login. resolveDialog makes sure a
 * Dialog exists and has its Profile, creating a bare Profile through resolveProfile first, then
 * asks the Connection for updates on that id. processProfile stores server profile JSON through
 * CommonApi inside one transaction.
 */
package space.pelnerio.ghostly.managers

import android.util.Log
import com.beust.klaxon.JsonObject
import io.realm.Realm
import space.pelnerio.api.CommonApi
import space.pelnerio.core.Connection
import space.pelnerio.ghostly.model.Dialog
import space.pelnerio.ghostly.model.Profile

object DialogManager {

    fun processProfile(data: JsonObject) {
        val db = Realm.getDefaultInstance()
        // A failing save is caught and logged inside the block, so the transaction still commits
        // whatever was written.
        db.executeTransaction {
            try {
                CommonApi.saveProfile(data, it)
            } catch (e: Exception) {
                Log.d("processProfile", e.toString())
            }
        }
        db.close()
    }

    /**
     * Uses the caller's Realm when one is given and leaves it open; otherwise it opens and closes
     * its own.
     */
    fun resolveDialog(id: String?, db: Realm? = null) {
        if (id == null) return

        var ownedByCaller = false
        val internalDb = if (db != null) {
            ownedByCaller = true
            db
        } else Realm.getDefaultInstance()

        try {
            var dialog = internalDb.where(Dialog::class.java).equalTo("id", id).findFirst()
            if (dialog == null) {
                // resolveProfile commits a bare Profile in its own Realm first, so the query below
                // looks up that record.
                resolveProfile(id)
                val profile = internalDb.where(Profile::class.java).equalTo("login", id).findFirst()
                dialog = Dialog(id, profile, null, false)
                internalDb.executeTransaction { it.copyToRealmOrUpdate(dialog) }
            } else {
                // An existing dialog with no profile gets one attached; an existing dialog that
                // has a profile is left as it is.
                if (dialog.data == null) {
                    resolveProfile(dialog.id)
                    internalDb.executeTransaction {
                        dialog.data = internalDb.where(Profile::class.java).equalTo("login", id).findFirst()
                        it.copyToRealmOrUpdate(dialog)
                    }
                }
            }
            // Runs for every non-null id, whether or not anything was created.
            Connection.getInstance().requestUpdates(id)
        } finally {
            if (!ownedByCaller) internalDb.close()
        }
    }

    /**
     * Inserts Profile(login) only when no profile with that login exists, so repeated calls create
     * no duplicates.
     */
    fun resolveProfile(login: String?) {
        if (login == null) return
        val db = Realm.getDefaultInstance()
        var profile = db.where(Profile::class.java).equalTo("login", login).findFirst()
        if (profile == null) {
            profile = Profile(login)
            db.executeTransaction { it.copyToRealmOrUpdate(profile) }
        }
        db.close()
    }

}
