/*
 * Shared test helpers that open MainActivity, reach its WebView and client through Robolectric
 * shadows, call the BHApp bridge, wait on background work, and build WebResourceRequest and
 * WebResourceError objects for the client callbacks.
 */
package br.com.elmetec

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The origin the app loads, which PortalLocal serves on this machine.
 */
const val PORTAL = "https://portal.example"

/** Abre a MainActivity como o sistema a abre. */
fun abrirApp(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

val MainActivity.web: WebView get() = findViewById(R.id.webview)

val MainActivity.cliente get() = shadowOf(web).webViewClient

/** Chama a ponte como o JavaScript da página a chama. */
fun MainActivity.ponte(metodo: String) {
    val ponte = shadowOf(web).getJavascriptInterface("BHApp")
    // getMethod(metodo) with no parameter types finds only no-argument bridge methods.
    ponte.javaClass.getMethod(metodo).invoke(ponte)
}

/** Deixa a thread de fundo trabalhar, rodando a fila da UI, até [pronto]. */
fun esperar(pronto: () -> Boolean) {
    // Ten-second cap: check throws IllegalStateException with tempo esgotado instead of letting
    // the test hang.
    val limite = System.currentTimeMillis() + 10_000
    while (!pronto()) {
        check(System.currentTimeMillis() < limite) { "tempo esgotado" }
        Thread.sleep(20)
        // Idling the main looper runs what the background thread posted to the UI, which pronto
        // usually inspects.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * principal chooses main frame versus subresource, a distinction the error handling depends on.
 */
fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val erroDeRede = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "host inacessível"
}
