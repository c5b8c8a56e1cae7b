/*
 * Upgrades the stored Realm schema step by step from oldVersion to the current one. Each block
 * runs when the stored version is below its number, so an old database passes through every later
 * block in order: a version 2 realm gets the Photo sizes, then the image and card classes, and so
 * on up to Document. Class lookups use ?. so a missing class skips that step instead of failing.
 */
package space.pelnerio.ghostly

import io.realm.DynamicRealm
import io.realm.RealmMigration

class Migration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        if(realm == null) return
        if(realm.schema == null) return

        if (oldVersion < 3) {
            realm.schema.get("Photo")?.addField("width", Int::class.java)
            realm.schema.get("Photo")?.addField("height", Int::class.java)
        }

        if (oldVersion < 4) {
            realm.schema.create("GlobalImage")
                .addField("src", String::class.java)
                .setRequired("src", true)
                .addField("width", Int::class.java)
                .addField("height", Int::class.java)
            val schema = realm.schema.create("SiteCard")
                .addField("url", String::class.java).addPrimaryKey("url")
                .setRequired("url", true)
                .addField("title", String::class.java)
                .addField("description", String::class.java)
                .addField("host", String::class.java)
                .addField("created", Int::class.java)

            // The image link is added only after the class exists, since it needs the GlobalImage
            // schema as its target.
            schema.addRealmObjectField("image", realm.schema.get("GlobalImage")!!)
        }

        if (oldVersion < 5) {
            // Stored images are cleared first because a primary key needs unique src values that
            // existing rows may not have.
            realm.where("GlobalImage").findAll().deleteAllFromRealm()
            realm.schema.get("GlobalImage")?.addPrimaryKey("src")
        }

        if (oldVersion < 6) {
            // Rows are wiped before postId becomes a key: every existing row would get postId 0
            // and clash.
            realm.where("ChannelAttachPhoto").findAll().deleteAllFromRealm()
            realm.where("ChannelPost").findAll().deleteAllFromRealm()
            realm.schema.get("ChannelAttachPhoto")?.addField("postId", Int::class.java)?.addPrimaryKey("postId")
            realm.schema.get("ChannelPost")?.addField("comments", Int::class.java)
        }

        // Very old realms have their objects wiped; the schema steps below still apply to them
        if (oldVersion < 8) {
            // deleteAll removes objects only, so the version 9 and 10 schema steps below still run.
            realm.deleteAll()
        }

        if (oldVersion < 9) {
            realm.schema.get("Channel")?.addField("isVerified", Boolean::class.java)?.addField("isPopular", Boolean::class.java)
            realm.schema.get("Article")?.addField("viewsCount", Int::class.java)
        }

        // Document rows are keyed by unique id, and type is indexed to speed equality filters on
        // it.
        if (oldVersion < 10) {
            realm.schema.create("Document")
                .addField("id", String::class.java)
                .addField("type", Int::class.java)
                .addField("key", String::class.java)
                .addField("name", String::class.java)
                .addField("originalUri", String::class.java)
                .addField("localUri", String::class.java)
                .addField("expire", Int::class.java)
                .addField("size", Long::class.java)
                .addPrimaryKey("id")
                .addIndex("type")
                .setRequired("id", true)
                .setRequired("key", true)
                .setRequired("name", true)
                .setRequired("originalUri", true)
                .setRequired("localUri", true)
        }
    }
}
