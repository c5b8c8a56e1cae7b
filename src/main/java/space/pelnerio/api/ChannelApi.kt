/*
 * Loads channels, articles, the feed, discover lists and comments from the server through
 * Connection.request and stores channels and articles in the default Realm. Every network method
 * first checks the response's "success" flag. On success it opens a Realm instance, writes inside
 * executeTransaction, closes the instance and then reports through its callback. saveChannel must
 * run before saveArticle because an article's stored link and feed flag come from the saved
 * Channel. groupComments uses no network or database: it reorders fetched comments into a display
 * list with nesting depths.
 */
package space.pelnerio.api

import android.util.Log

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

import io.realm.Realm
import io.realm.kotlin.where

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.model.ArticleCommentData
import space.pelnerio.ghostly.model.ArticleCommentUser
import space.pelnerio.ghostly.model.Channel
import space.pelnerio.ghostly.support.Auth
import space.pelnerio.ghostly.support.SerializationUtils

public object ChannelApi {
    /**
     * Saves the article's channel and the article in one transaction. Comments are only parsed
     * into objects for the callback and are not stored; groupComments can order them for display.
     */
    fun resolveArticle(target: String, callback: ResolveCallback) {
        Connection.request("article/$target?json=1", listOf(), Connection.get) {
            // The flag must exist and its string form must read "true" (any case); a missing
            // response, a missing key or any other value goes to the false branch.
            if (it != null && it.containsKey("success") && it["success"].toString().toBoolean()) {
                val db = Realm.getDefaultInstance()
                try {
                    val comments = arrayListOf<ArticleCommentData>()
                    // If a cast here throws, the exception leaves executeTransaction, the
                    // transaction is cancelled, and the outer catch reports false.
                    db.executeTransaction { realm ->
                        val channelData = it["channel"] as JsonObject
                        val articleData = it["article"] as JsonObject
                        val responseComments = it["comments"] as JsonArray<*>

                        // Save channel
                        val channel = saveChannel(channelData, realm)

                        // Save article
                        val article = saveArticle(articleData, channel, db)

                        // Save comments
                        if (article.commentsCount > 0) {
                            for (comment in responseComments) {
                                // Each comment has its own try, so a malformed entry is logged and
                                // skipped while the rest are kept.
                                try {
                                    val commentData = comment as JsonObject
                                    val user = commentData["author"] as JsonObject

                                    val commentUser = ArticleCommentUser(
                                        login = SerializationUtils.processString(user["login"]),
                                        name = SerializationUtils.processString(user["name"]),
                                        photo = SerializationUtils.processString(user["photo"])
                                    )

                                    // canDelete is true when the channel's canPost flag is set or
                                    // when the comment author's login equals Auth.login.
                                    comments.add(
                                        ArticleCommentData(
                                            id = SerializationUtils.processInt(commentData["id"]),
                                            user = commentUser,
                                            message = SerializationUtils.processString(commentData["text"]),
                                            date = SerializationUtils.processInt(commentData["date"]),
                                            reply = SerializationUtils.processInt(commentData["reply"]),
                                            canDelete = channel.canPost || commentUser.login == Auth.login
                                        )
                                    )

                                } catch (e: Exception) {
                                    Log.d("getComments", e.toString())
                                }
                            }
                        }
                    }

                    // Send result
                    callback.onTargetResolved(true, comments)
                } catch (e: Exception) {
                    Log.d("resolveArticle", e.toString())
                    callback.onTargetResolved(false)
                }
                db.close()
            } else {
                callback.onTargetResolved(false)
            }
        }
    }

    /**
     * Looks the channel up by numeric id, for example update(42) requests "channel/v2/42?byId=1".
     */
    fun update(id: Int, callback: ResolveCallback) {
        update(id.toString(), false, callback)
    }

    /**
     * Looks the channel up by its url path, with no query string added.
     */
    fun update(url: String, callback: ResolveCallback) {
        update(url, true, callback)
    }

    fun update(target: String, byUrl: Boolean, callback: ResolveCallback) {
        var method = "channel/v2/$target"

        if (!byUrl) {
            method += "?byId=1"
        }

        Connection.request(method, listOf(), Connection.get) {
            if (it != null && it.containsKey("success") && it["success"].toString().toBoolean()) {
                val db = Realm.getDefaultInstance()
                try {
                    // These casts run before the transaction, so a missing channel or articles
                    // field reports false and writes nothing.
                    val channelData = it["channel"] as JsonObject
                    val responseArticles = it["articles"] as JsonArray<*>

                    db.executeTransaction {
                        // Channel
                        val channel = saveChannel(channelData, db)

                        // Article errors are only logged here, so the channel row still commits
                        // and the callback still reports true.
                        try {

                            // Save array articles
                            val saved = arrayListOf<String>()
                            // Every stored link of this channel goes into the list, and each link
                            // the server returns is removed from it. Whatever is left is deleted:
                            // stored A, B, C and a response of B, C, D leaves [A] to delete, while
                            // D is inserted.
                            val channelArticles = db.where<Article>().equalTo("channel.id", channel.id).findAll()
                            for (article in channelArticles) {
                                saved.add(article.link)
                            }


                            // Save
                            for (articleData in responseArticles) {
                                val row = articleData as JsonObject
                                val article = saveArticle(row, channel, db)
                                saved.remove(article.link)
                            }

                            // Clear
                            try {
                                if (saved.size > 0) {
                                    for (link in saved) {
                                        val rowObject = db.where<Article>().equalTo("link", link).findFirst()
                                        rowObject?.deleteFromRealm()
                                    }
                                }
                            } catch (err: Exception) {
                                Log.d("clearArticles", err.toString())
                            }

                        } catch (err: Exception) {
                            Log.d("Channel.update articles", err.toString())
                        }
                    }

                    // Result
                    callback.onTargetResolved(true)
                } catch (e: Exception) {
                    Log.d("Channel.update", e.toString())
                    callback.onTargetResolved(false)
                }
                db.close()
            } else {
                callback.onTargetResolved(false)
            }
        }
    }

    /**
     * Returns the comments in display order: each top-level comment is followed by its replies,
     * depth first. deep is set on every output comment, and replyName is set to the parent's
     * author on replies. Nesting never goes past deep 2. A reply's parent must appear earlier in
     * the input, because the parent node is looked up at the moment the reply is read. A reply
     * whose parent comes later gets no node placement and is left out of the result.
     */
    fun groupComments(comments: ArrayList<ArticleCommentData>): ArrayList<ArticleCommentData> {

        val idMap = HashMap<Int, ArticleCommentData>()

        val result = arrayListOf<ArticleCommentData>()
        val nodes = arrayListOf<CommentNode>()
        val nodesMap = HashMap<Int, CommentNode>()

        // Walks a child list in order and adds each comment, then that comment's own subtree,
        // recursively. It copies each node's depth onto the comment.
        fun getChilds(commentNodes: ArrayList<CommentNode>): ArrayList<ArticleCommentData> {
            val result = arrayListOf<ArticleCommentData>()

            commentNodes.forEach {
                val comment = idMap[it.id]

                if (comment != null) {
                    result.add(comment)
                    comment.deep = it.deep
                    result.addAll(getChilds(it.children))
                }
            }

            return result
        }

        // Tree
        for (comment in comments) {
            idMap[comment.id] = comment

            // Check parents
            if (comment.reply > 0) {
                // A reply to an id that is not in this list becomes top-level by resetting reply
                // to 0. This changes the caller's comment object.
                if (!comments.any { it.id == comment.reply }) {
                    comment.reply = 0
                }
            }

            if (comment.reply == 0) {
                val node = CommentNode(id = comment.id)
                nodes.add(node)
                nodesMap[node.id] = node
                // Top-level comments get no reply name, which clears any value left over from an
                // earlier grouping.
                comment.replyName = null
            } else {
                val node = CommentNode(id = comment.id)
                nodesMap[node.id] = node
                val parentNode = nodesMap[comment.reply]
                if (parentNode != null) {

                    val parentComment = idMap[comment.reply]
                    val user = parentComment?.user
                    // The parent's display name, or "@" plus the login when the name is empty. It
                    // stays null when the parent has no user.
                    comment.replyName = user?.let {
                        if (it.name.isNotEmpty()) {
                            it.name
                        } else {
                            "@${it.login}"
                        }
                    }

                    // Replies deeper than two levels are attached to the grandparent
                    if (parentNode.deep < 2) {
                        node.parent = parentNode
                        parentNode.children.add(node)
                    } else {
                        // In the chain 1←2←3←4, the comments get deep 0, 1 and 2. Comment 4's
                        // parent 3 already has deep 2, so 4 is attached to 2 and also gets deep 2.
                        // The output is 1, 2, 3, 4 with depths 0, 1, 2, 2.
                        node.parent = parentNode.parent
                        node.parent?.children?.add(node)
                    }
                    // The depth is taken from the node it was actually attached to. A parent with
                    // deep 2 always has its own parent, so the fallback 0 is only reached
                    // defensively.
                    node.deep = (node.parent?.deep ?: 0) + 1
                }
            }
        }

        // Get data
        for (it in nodes) {
            // Top-level comments keep their input order.
            val comment = idMap[it.id]
            if (comment != null) {
                comment.deep = it.deep
                result.add(comment)
                result.addAll(getChilds(it.children))
            }
        }


        return result
    }

    /**
     * Skips the request when the last successful update is less than 20 Connection.date() units
     * old, and reports true. Failed updates never set lastFeedUpdate, so they do not start this
     * wait.
     */
    fun updateFeed(callback: ((result: Boolean) -> Unit)? = null) {
        if (Connection.date() - Auth.lastFeedUpdate < 20) {
            Log.d("updateFeed", "Limit")
            callback?.invoke(true)
            return
        }

        Connection.request("feed", listOf(), Connection.get) {
            if (it != null && it.containsKey("success") && it["success"].toString().toBoolean() && it.containsKey("articles")) {
                val db = Realm.getDefaultInstance()
                try {
                    val articles = it["articles"] as JsonArray<*>

                    val saved = ArrayList<String>()
                    // Links of all articles currently flagged as feed articles. Any link the
                    // response does not return is deleted entirely, not just unflagged.
                    val articlesData = db.where<Article>().equalTo("isFeedArticle", true).findAll()
                    for (article in articlesData) {
                        saved.add(article.link)
                    }

                    // Создание статей
                    db.executeTransaction {
                        for (articleData in articles) {
                            val articleObject = articleData as JsonObject
                            val channelData = articleObject["channel"] as JsonObject
                            // Every channel in the feed is forced to subscribed before it is
                            // written. saveArticle copies that flag into isFeedArticle, so these
                            // articles stay in the feed set even if the JSON lacks "subscription".
                            val channel = saveChannel(channelData, it, {
                                it.subscription = true
                            })
                            // it is the transaction's Realm here; inside the lambda above, it was
                            // the Channel.
                            val article = saveArticle(articleObject, channel, it)
                            saved.remove(article.link)
                        }

                        // Очистка
                        try {
                            if (saved.size > 0) {
                                for (link in saved) {
                                    val article = db.where<Article>().equalTo("link", link).findFirst()
                                    article?.deleteFromRealm()
                                }
                            }
                        } catch (err: Exception) {
                            Log.d("removeArticles", err.toString())
                        }
                    }

                    Auth.lastFeedUpdate = Connection.date()
                    callback?.invoke(true)
                } catch (err: Exception) {
                    Log.d("feed", err.toString())
                    callback?.invoke(false)
                }
                db.close()
            } else {
                callback?.invoke(false)
            }
        }
    }

    /**
     * Sends trimmed fields to "channel/<channel>", where channel is the current url. On failure
     * with a response body, the server's "information" text goes to the callback; without a
     * response, the error is null.
     */
    fun editChannel(channel: String, title: String, description: String, url: String, callback: (result: Boolean, error: String?) -> Unit) {
        val data = listOf(
            "title" to title.trim(),
            "url" to url.trim(),
            "description" to description.trim()
        )
        Connection.request("channel/" + channel, data, Connection.post) {
            if (it != null && it.containsKey("success") && it["success"].toString().toBoolean()) {
                val db = Realm.getDefaultInstance()
                db.executeTransaction {
                    // The local row is found by the old url, then its url is replaced with the new
                    // one.
                    val channelObject = it.where<Channel>().equalTo("url", channel).findFirst()
                    if (channelObject != null) {
                        channelObject.title = title.trim()
                        channelObject.description = description.trim()
                        channelObject.url = url.trim()
                        it.copyToRealmOrUpdate(channelObject)
                    }
                }
                db.close()
                callback(true, null)
            } else if (it != null) {
                callback(false, SerializationUtils.processString(it["information"]))
            } else {
                callback(false, null)
            }
        }
    }

    /**
     * The url is trimmed and lowercased. Nothing is stored locally; only the success flag is
     * passed on.
     */
    fun createChannel(title: String, url: String, callback: (result: Boolean) -> Unit) {
        val data = listOf(
            "title" to title.trim(),
            "url" to url.trim().toLowerCase()
        )
        Connection.request("channel", data, Connection.put) {
            callback(it != null && it.containsKey("success") && it["success"].toString().toBoolean())
        }
    }

    /**
     * The server's "subscription" field gives the new state. The callback gets that state, or null
     * when the request fails.
     */
    fun subscription(url: String, callback: (state: Boolean?) -> Unit) {
        Connection.request("channel/" + url + "/subscription", listOf(), Connection.put) {
            if (it != null && it.containsKey("success") && it["success"].toString().toBoolean()) {
                val db = Realm.getDefaultInstance()

                // Channel
                db.executeTransaction { realm ->
                    val channelObject = realm.where<Channel>().equalTo("url", url).findFirst()
                    if (channelObject != null) {
                        // Only the exact lowercase text "true" counts; a missing field gives
                        // "null" and is treated as unsubscribed.
                        channelObject.subscription = it["subscription"].toString() == "true"
                        if (channelObject.subscription) {
                            // The local member count moves by one in the direction of the new
                            // state, without fetching the channel again.
                            channelObject.members++
                        } else {
                            channelObject.members--
                        }
                    }

                    // Article
                    val articlesObject = realm.where<Article>().equalTo("channel.url", url).findAll()
                    // Every stored article of the channel follows the new state, which adds it to
                    // or removes it from the feed set that updateFeed reconciles.
                    for (articleObject in articlesObject) {
                        articleObject.isFeedArticle = it["subscription"].toString() == "true"
                    }
                }

                db.close()
                callback(it["subscription"].toString() == "true")
            } else {
                callback(null)
            }
        }
    }

    /**
     * Posts the trimmed text with the reply id. groupComments treats a reply of 0 as top-level.
     * The callback gets the new comment's id, or null when the response lacks success or "id".
     */
    fun sendComment(link: String, text: String, reply: Int, callback: (id: Int?) -> Unit) {
        val data = listOf(
            "text" to text.trim(),
            "reply" to reply
        )
        Connection.request("article/comments/" + link, data, Connection.post) {
            if (it != null && it.containsKey("success") && it["success"].toString().toBoolean() && it.containsKey("id")) {
                callback(SerializationUtils.processInt(it["id"]))
            } else {
                callback(null)
            }
        }
    }

    fun deleteComment(id: Int, callback: (result: Boolean) -> Unit) {
        val data = listOf(
            "id" to id
        )
        Connection.request("article/comments/delete", data, Connection.post) {
            callback(it != null && it.containsKey("success") && it["success"].toString().toBoolean())
        }
    }

    /**
     * Stores discover articles, with their channels, and standalone channels in one transaction.
     * Article links and channel ids come back in response order. A bad entry is skipped alone, but
     * a missing "articles" or "channels" array throws, cancels the whole transaction and gives
     * (null, null).
     */
    fun getDiscover(callback: (articles: ArrayList<String>?, channels: ArrayList<Int>?) -> Unit) {
        Connection.request("discover", listOf(), Connection.get) {
            if (it != null && it.containsKey("success") && it["success"].toString().toBoolean()) {
                val db = Realm.getDefaultInstance()
                try {
                    val responseArticlesLinks = arrayListOf<String>()
                    val responseChannelsIds = arrayListOf<Int>()

                    db.executeTransaction { transaction ->
                        // Save articles
                        val articles = it["articles"] as JsonArray<*>
                        for (article in articles) {
                            try {
                                val articleObject = article as JsonObject
                                val channelObject = articleObject["channel"] as JsonObject
                                val channel = saveChannel(channelObject, transaction)
                                val article = saveArticle(articleObject, channel, transaction)
                                responseArticlesLinks.add(article.link)
                            } catch (err: Exception) {
                                Log.d("getDiscover", err.toString())
                            }
                        }

                        // Save channels
                        val channels = it["channels"] as JsonArray<*>
                        for (channel in channels) {
                            try {
                                val channelObject = channel as JsonObject
                                val channel = saveChannel(channelObject, transaction)
                                responseChannelsIds.add(channel.id)
                            } catch (err: Exception) {
                                Log.d("getDiscover", err.toString())
                            }
                        }
                    }

                    callback(responseArticlesLinks, responseChannelsIds)
                } catch (err: Exception) {
                    callback(null, null)

                    Log.d("getDiscover", err.toString())
                }
                db.close()
            } else {
                callback(null, null)
            }
        }
    }

    fun saveArticle(data: JsonObject, channel: Channel, db: Realm): Article {
        val link = "@" + channel.url + "/" + SerializationUtils.processString(data["link"])

        val article = db.where<Article>().equalTo("link", link).findFirst() ?: Article(link)

        // MetaInformation
        val meta = data["meta"] as JsonObject
        article.title = SerializationUtils.processString(meta["title"])
        article.description = SerializationUtils.processString(meta["description"])
        article.image = SerializationUtils.processString(meta["image"])

        // HTML
        if (data.containsKey("html")) {
            val html = data["html"] as JsonObject
            article.data = html.toJsonString()
        }

        //Any data
        article.commentsCount = SerializationUtils.processInt(data["commentsCount"])
        article.date = SerializationUtils.processInt(data["date"])

        // Update article
        article.channel = channel
        // The feed flag follows the channel's subscription as it stands after saveChannel.
        article.isFeedArticle = channel.subscription
        article.viewsCount = SerializationUtils.processInt(data["views"])
        db.copyToRealmOrUpdate(article)
        return article
    }

    /**
     * Finds the channel by id or creates one, then overwrites the always-present fields. canPost,
     * subscription and the badges only change when their keys are present, so omitted keys keep
     * stored values. A badges object without featured or verification sets those flags to false.
     * modificationFunc runs last, so its changes override the JSON before the row is written.
     */
    fun saveChannel(data: JsonObject, db: Realm, modificationFunc: ((channel: Channel) -> Unit)? = null): Channel {
        // First Obejct
        val channel = db.where<Channel>().equalTo("id", SerializationUtils.processInt(data["id"])).findFirst() ?: Channel(SerializationUtils.processInt(data["id"]))

        // MetaInformation
        channel.url = SerializationUtils.processString(data["url"])
        channel.title = SerializationUtils.processString(data["title"])
        channel.description = SerializationUtils.processString(data["description"])
        channel.photo = SerializationUtils.processString(data["photo"])
        channel.members = SerializationUtils.processInt(data["members"])

        // Features
        if (data.containsKey("canPost")) {
            channel.canPost = data["canPost"].toString().toBoolean()
        }

        if (data.containsKey("subscription")) {
            channel.subscription = data["subscription"].toString().toBoolean()
        }

        if (data.containsKey("badges")) {
            val badges = data["badges"] as JsonObject
            channel.isPopular = SerializationUtils.processBoolean(badges["featured"], false)
            channel.isVerified = SerializationUtils.processBoolean(badges["verification"], false)
        }

        modificationFunc?.invoke(channel)
        db.copyToRealmOrUpdate(channel)
        return channel
    }

    /**
     * Tree node keyed by comment id. deep is 0 for top-level nodes, and parent lets a too-deep
     * reply be moved up to its grandparent.
     */
    private data class CommentNode(
        val id: Int,
        var deep: Int = 0,
        val children: ArrayList<CommentNode> = arrayListOf(),
        var parent: CommentNode? = null
    )
}
