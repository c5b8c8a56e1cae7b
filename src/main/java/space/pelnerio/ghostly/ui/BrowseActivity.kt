/*
 * Routes an opened link when the user is authorized. It matches the path of the incoming URI
 * against profile, article and channel patterns and opens MessengerActivity with the matching
 * extra. It finishes itself in every case, routed or not.
 */
package space.pelnerio.ghostly.ui

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import org.jetbrains.anko.startActivity

import space.pelnerio.core.Connection
import space.pelnerio.ghostly.navigation.activities.MessengerActivity
import space.pelnerio.ghostly.support.Auth

class BrowseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // When not authorized, no routing happens and the activity just finishes at the end.
        if(Auth.isAuthorized()) {
            try {
                val data = intent?.data
                if (data != null) {
                    when (data.encodedPath) {
                        null -> null
                        else -> {
                            // Paths are tried in order: profile, then article, then channel. For
                            // example, "/u/alice" gives profile "alice", "/@bob/my-post" gives
                            // article "@bob/my-post" and "/news/" gives channel "news". The
                            // channel search runs first for every path. If the path holds no
                            // lowercase letter, digit or underscore, first() throws and the outer
                            // catch logs it.
                            val profileUrl = Regex("^/u/([A-Za-z0-9_]+)/?").find(data.encodedPath.toString())
                            val channelUrl = Regex("([a-z0-9_]+)/?").findAll(data.encodedPath.toString()).first()
                            val articleUrl = Regex("(@[A-Za-z0-9_]+/[A-Za-z0-9_-]+)/?").find(data.encodedPath.toString())
                            when {
                                // A match of these patterns always has two groups, the whole match
                                // and the name, so this branch depends only on whether the pattern
                                // matched.
                                profileUrl != null && profileUrl.groups.size == 2 -> {
                                    try {
                                        val name = profileUrl.groups[1]?.value.toString()
                                        when {
                                            Connection.ignoreLogin.contains(name) -> {
                                                finish()
                                                // This returns from onCreate after finish(), so the
                                                // routing steps after it and the final finish() are
                                                // skipped.
                                                return
                                            }
                                            else -> {
                                                startActivity<MessengerActivity>(
                                                    "profile" to name
                                                )
                                            }
                                        }
                                        finish()
                                    } catch (ex: Exception) { }

                                }
                                articleUrl != null && articleUrl.groups.size == 2 -> {
                                    try {
                                        val articleRef = articleUrl.groups[1]?.value
                                        startActivity<MessengerActivity>(
                                            "article" to articleRef.toString()
                                        )
                                        finish()
                                    } catch (ex: Exception) { }
                                }
                                channelUrl.groups.size == 2 -> {
                                    val channelName = channelUrl.groups[1]?.value
                                    startActivity<MessengerActivity>(
                                        "channel" to channelName.toString()
                                        )
                                    finish()
                                }
                                else -> { }
                            }
                        }
                    }
                    intent?.data = null
                }
            } catch(e: Exception) {
                // Any failure, including a throwing first(), is only logged under "getUrl", and
                // the activity still finishes below.
                Log.d("getUrl", e.toString())
            }
        }
        finish()
    }
}
