package de.lornerex.melodia.ui.player

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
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

/** Amazon-Anmeldeseite im WebView; die Landeseite schließt die Verknüpfung ab, Zurück bricht sie ab. */
@Composable
internal fun AmazonLoginDialog(url: String) {
    val finished = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = { AlexaRepo.finishAmazon(null) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AndroidView({ ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                webViewClient = AmazonLoginWebViewClient({}, finished)
                loadUrl(url)
            }
        }, Modifier.fillMaxSize())
    }
}
