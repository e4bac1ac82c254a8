package de.lornerex.melodia.ui.player

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.AlexaRepo

/**
 * WebView-Client für den Amazon-Login.
 *
 * Erkennt die Amazon-Landing-URL und löst über
 * amazonLoginDone(onDone, finished, landing) den Abschluss aus.
 *
 * @property onDone Callback, das mit der Landing-URL aufgerufen wird.
 *
 * @property finished State-Variable, die angibt, ob der Login abgeschlossen
 *   ist.
 *
 * @see de.lornerex.melodia.ui.player.amazonLoginDone
 */
private class AmazonLoginWebViewClient(
    private val onDone: (String) -> Unit,
    private val finished: MutableState<Boolean>
) : WebViewClient() {
    /**
     * Only navigations that pass through this callback are caught here; the landing URL ends the
     * login instead of being loaded.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val u = request.url.toString()
        if (isLandingUrl(u)) {
            amazonLoginDone(onDone, finished, u)
            return true
        }
        return false
    }

    /**
     * Also checks at page start, because loads that bypass shouldOverrideUrlLoading still reach
     * this hook; stopLoading keeps the landing page from rendering.
     */
    override fun onPageStarted(view: WebView, u: String?, favicon: Bitmap?) {
        // u can be null here, so isLandingUrl must accept null.
        if (isLandingUrl(u)) {
            view.stopLoading()
            amazonLoginDone(onDone, finished, u)
        }
    }
}

/** Amazon leitet nach erfolgreicher Anmeldung auf die OAuth-Landeseite (/ap/maplanding) um. */
internal fun isLandingUrl(u: String?): Boolean = u != null && u.contains("/ap/maplanding")

/** Einmalig abschließen: Landing-URL an AlexaRepo.finishAmazon geben, dann [onDone]. */
internal fun amazonLoginDone(onDone: (String) -> Unit, finished: MutableState<Boolean>, url: String?) {
    if (finished.value || url == null) return
    finished.value = true
    AlexaRepo.finishAmazon(url)
    onDone(url)
}
