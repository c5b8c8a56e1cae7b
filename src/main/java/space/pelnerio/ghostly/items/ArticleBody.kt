/*
 * Shows an article's HTML body in a full-size WebView as a list item and tells an optional
 * ArticleCallback when the page script has run. createView must run before bind, because bind and
 * buildHTML both use the lateinit WebView. bind wraps the article's HTML in a themed page template
 * from buildHTML and loads it; item and lastLoadedTimestamp decide whether a later bind reloads at
 * all. The page's script sizes images, then calls the JavaScript bridge registered in createView,
 * which forwards to onArticleFinished.
 */
package space.pelnerio.ghostly.items

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.webView
import space.pelnerio.ghostly.managers.WallpaperManager
import space.pelnerio.ghostly.model.Article
import space.pelnerio.ghostly.view.ArticleWebViewClient

class ArticleBody(private val articleCallback: ArticleCallback? = null) : BaseItem {
    /**
     * Shape of the object exposed to page JavaScript; its onLoaded is what the template's script
     * calls once image sizing is done.
     */
    interface ArticleWebViewInterface {
        fun onLoaded()
    }

    override val itemType: Int
        get() = BaseItem.ARTICLE_BODY

    private lateinit var articleWebView: WebView
    /**
     * Bridge name used both when registering the interface and inside the generated script, so the
     * two must stay equal or the page's call has no target.
     */
    private val jsInterface = "ArticleBody"
    /**
     * Date of the last article actually loaded; it is -1 until then, so the first bind of an
     * article whose date is not -1 loads it.
     */
    private var lastLoadedTimestamp: Int = -1
    private var item: Article? = null

    /**
     * Builds a full HTML page around the given fragment and picks light or dark colours from the
     * current theme setting; the fragment goes into the article element unescaped.
     */
    private fun buildHTML(input: String): String {
        // theme 2 is the dark theme
        val isDark = WallpaperManager.getTheme(articleWebView.context) == AppCompatDelegate.MODE_NIGHT_YES
        // The embedded script gives each figure image that has a data-ratio attribute a height of
        // its parent's width times that ratio, e.g. a 360px-wide figure with ratio 0.5 becomes
        // 180px tall, and reruns on resize, so onLoaded can fire more than once per page.
        return """
            <!DOCTYPE html>
            <html>
                <head>
                    <meta name="viewport" content="width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=yes">
                    <meta http-equiv="content-type" content="text/html; charset=utf-8">
                    <meta name="MobileOptimized" content="176">
                    <meta name="HandheldFriendly" content="True">
                    <style>
                        @font-face {
                          font-family: 'Montserrat';
                          font-weight: 700;
                          src: url("file:///android_asset/fonts/Montserrat-Bold.ttf");
                        }
                        body, html { padding: 0px 0px; margin: 0px; background-color: ${if(isDark) "#0b0b0b" else "#fff"}; width: 100%; }
                        * { font-family: 'Roboto', 'Segoe UI', sans-serif; outline: none; }
                        h1, h2, h3, h4, h5, h6, p, a {font-size: inherit; color: inherit; margin: 0; padding: 0;text-decoration: none; transition: 0.2s;}
                        article { padding: 0px 16px; }
                        .Sans-serif, .Sans-serif * { font-family: 'Roboto', sans-serif; }
                        .Serif, .Serif * { font-family: Georgia, "Times New Roman", Times, serif !important; }
                        article p, textarea, h1, h4, figure { padding:0px; width:100%; line-height:140%; outline:none; transition:0.2s; margin:15px 0px; overflow: auto; overflow-x: hidden;  }
                        h1{ font-size:20px; padding:0px; font-weight: 700; color: ${if(isDark) "#fff" else "#000"}; font-family: 'Montserrat', sans-serif;}
                        h4{ font-size:18px; padding:0px; font-weight: 700; color: ${if(isDark) "#fff" else "#000"}; font-family: 'Montserrat', sans-serif; margin: 30px 0px 0px 0px; }
                        p{ font-size:16px;float:none;width:auto;overflow:visible; color: ${if(!isDark) "#222" else "#fff"}; line-height: 143%;}
                        figure{ width:calc(100% + 32px); margin-left: -16px; margin-top: 40px; margin-bottom: 40px; float:none; position:relative;}
                        a { border-bottom: 1px solid #227aff; color: #227aff; }
                        img{ max-width:100%; display:block; padding:0; max-height:800px; background: #f1f1f1; }
                        .code{font-family: Consolas, Monaco, monospace;background-color: #fbfbfb;border-radius: 2px;box-shadow: 0px 0px 1px #ddd;}
                        figure figcaption { color: ${if(isDark) "#808080" else "#333"};text-align:left;max-width:100%;margin:20px 0px 0px 0px;padding: 0px 16px; max-width: calc(100% - 32px); outline:none;line-height:140%;font-size:14px;font-weight:400; }
                        .clear{content: "";clear: both;display: table;}
                        p.video { width: 100%; padding-top: 56.25%; position: relative; }
                        p.video iframe { width:100%; height: 100%; padding:0; border: none; position: absolute; top: 0; left: 0;  }
                    </style>
                </head>
                <body>
                    <article>
                        $input
                        <div class="clear"></div>
                    </article>
                    <script>
                        let images = document.body.querySelectorAll("article figure img")
                        document.body.onresize = document.body.onload = () => {
                            images.forEach(e => {
                                if(e.getAttribute("data-ratio")) {
                                    let ratio = e.getAttribute("data-ratio")
                                    e.style.height = (e.parentElement.offsetWidth * ratio) + "px"
                                }
                            })
                            $jsInterface.onLoaded()
                        }
                    </script>
                </body>
                </html>
        """.trimIndent()
    }

    /**
     * Data that is not an Article is ignored.
     */
    override fun bind(data: Any) {
        when(data) {
            is Article -> {
                // Returns early when the current article is valid and its HTML is unchanged.
                if(item?.isValid() == true && item?.data == data.data) return
                item = data
                // Reloading depends on the date, not the content: new data with the same date as
                // the last load replaces item but leaves the WebView as it is. For example, a
                // first bind with date 100 loads because -1 differs, while a later bind with other
                // HTML and date 100 loads nothing.
                if(lastLoadedTimestamp != item?.date) {
                    articleWebView.loadDataWithBaseURL(
                        "https://articles.example/",
                        buildHTML(data.data),
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
                // Recorded even when nothing was loaded; the non-null assertion holds because item
                // was assigned just above.
                lastLoadedTimestamp = item!!.date
            }
            else -> {}
        }
    }

    /**
     * The suppression covers enabling JavaScript, which the template's sizing script and bridge
     * call need.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun createView(ui: AnkoContext<ViewGroup>): View = ui.frameLayout {
        articleWebView = webView {
            webViewClient = ArticleWebViewClient()
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setAppCacheEnabled(true)
            settings.setAppCachePath(context.cacheDir.absolutePath)
            // Uses cached resources when they are available and goes to the network only
            // otherwise.
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            addJavascriptInterface(object : ArticleWebViewInterface {
                // Without this annotation the method is not visible to page JavaScript; WebView
                // calls it on a background thread, so onArticleFinished runs off the main thread.
                @JavascriptInterface
                override fun onLoaded() {
                    articleCallback?.onArticleFinished()
                }
            }, jsInterface)
        }.lparams(matchParent, matchParent)
    }
}
