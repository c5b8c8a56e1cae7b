package space.pelnerio.ghostly.view

import android.content.Intent
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ArticleWebViewClient : WebViewClient() {

    /**
     * Every link is kept out of this WebView. On API 21 and up it is handed to an external viewer
     * instead.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = request.url
            view?.context?.startActivity(intent)
        }
        return true
    }
}
