package space.pelnerio.ghostly.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ArticleWebViewClient : WebViewClient() {

    /**
     * Every link is kept out of this WebView. On API 21 and up it is handed to an external viewer
     * instead; a link no installed app can open is dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = request.url
            try { view?.context?.startActivity(intent) } catch (e: ActivityNotFoundException) { }
        }
        return true
    }

    /**
     * Below API 24 the WebView calls only this overload, so it does the same.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try { view?.context?.startActivity(intent) } catch (e: ActivityNotFoundException) { }
        }
        return true
    }
}
