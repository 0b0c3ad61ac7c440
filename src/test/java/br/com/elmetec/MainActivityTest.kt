/*
 * Robolectric tests of MainActivity's WebView shell. They cover the initial settings and portal
 * load, the error panel with its retry button, and how links are split between the WebView and the
 * system. They also cover back navigation with history kept across recreation, and camera
 * permission requests from the page. Each test opens a fresh activity through abrirApp or an
 * ActivityController. It then calls the WebViewClient and WebChromeClient callbacks directly, as
 * the WebView would.
 */
package br.com.elmetec

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun abreOPortalComJavaScriptEMarcaNoUserAgent() {
        val app = abrirApp()
        assertEquals(PORTAL, shadowOf(app.web).lastLoadedUrl)
        assertTrue(app.web.settings.javaScriptEnabled)
        assertTrue(app.web.settings.domStorageEnabled)
        // Only the suffix is checked: a space, then ElmeTecApp/5, so whatever precedes it may
        // vary.
        assertTrue(app.web.settings.userAgentString.endsWith(" ElmeTecApp/5"))
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(app.web))
        val fundo = app.findViewById<View>(android.R.id.content).background as ColorDrawable
        // 0xFF221C16 exceeds Int.MAX_VALUE and is a Long literal, so toInt gives the opaque ARGB
        // int that ColorDrawable reports.
        assertEquals(0xFF221C16.toInt(), fundo.color)
    }

    @Test
    fun servidorInacessivelMostraOPainelEOBotaoRecarregaOPortal() {
        val app = abrirApp()
        val painel = app.findViewById<View>(R.id.painel_erro)
        assertEquals(View.GONE, painel.visibility)

        // A failed subresource such as an image leaves the page alone; only a main-frame error
        // swaps the WebView for the panel.
        app.cliente.onReceivedError(app.web, pedido("$PORTAL/logo.png", principal = false), erroDeRede)
        assertEquals(View.GONE, painel.visibility)

        app.cliente.onReceivedError(app.web, pedido(PORTAL), erroDeRede)
        assertEquals(View.VISIBLE, painel.visibility)
        assertEquals(View.GONE, app.web.visibility)
        assertEquals(
            app.getString(R.string.servidor_inacessivel),
            app.findViewById<TextView>(R.id.mensagem_erro).text.toString()
        )

        // Moving the WebView elsewhere first shows that the retry loads the portal root rather
        // than the current page.
        app.web.loadUrl("$PORTAL/outra")
        app.findViewById<View>(R.id.botao_tentar_de_novo).performClick()
        assertEquals(View.GONE, painel.visibility)
        assertEquals(View.VISIBLE, app.web.visibility)
        assertEquals(PORTAL, shadowOf(app.web).lastLoadedUrl)
    }

    @Test
    fun linkDoPortalFicaNaWebViewEOsOutrosVaoParaOSistema() {
        val app = abrirApp()
        // false keeps a portal link inside the WebView and starts no activity. true hands another
        // host to the system as ACTION_VIEW with the same URL.
        assertFalse(app.cliente.shouldOverrideUrlLoading(app.web, pedido("$PORTAL/avisos")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(app.cliente.shouldOverrideUrlLoading(app.web, pedido("https://outro.example/doc")))
        val externo = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, externo.action)
        assertEquals("https://outro.example/doc", externo.dataString)
    }

    @Test
    fun voltarAndaNoHistoricoEOEstadoSobreviveARecriacao() {
        val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
        // a página navegou do portal para os avisos
        shadowOf(controle.get().web).apply { pushEntryToHistory(PORTAL); pushEntryToHistory("$PORTAL/avisos") }
        // recreate destroys and rebuilds the activity, and both history entries must come back in
        // the new WebView.
        controle.recreate()
        val web = controle.get().web
        assertEquals(listOf(PORTAL, "$PORTAL/avisos"), (0..1).map { web.copyBackForwardList().getItemAtIndex(it).url })

        // The first press goes back one entry and keeps the activity. The second, with nothing
        // behind, finishes it.
        controle.get().onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(controle.get().isFinishing)
        controle.get().onBackPressed()
        assertTrue(controle.get().isFinishing)
    }

    /** Pedido de permissão da página, que guarda a resposta. */
    private class PedidoDaPagina(private val origem: String, private val recurso: String) : PermissionRequest() {
        /**
         * Stays null until the app answers, which separates a pending request from a granted or
         * denied one.
         */
        var resposta: String? = null
        override fun getOrigin(): Uri = Uri.parse(origem)
        override fun getResources() = arrayOf(recurso)
        override fun grant(recursos: Array<String>) { resposta = "concedido" }
        override fun deny() { resposta = "negado" }
    }

    @Test
    fun cameraSoParaOPortalEDepoisDaPermissaoDoAndroid() {
        // Notification permission is granted up front, so the only system permission dialog the
        // activity opens is the camera one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val app = abrirApp()
        val chrome = shadowOf(app.web).webChromeClient
        fun pedir(origem: String = PORTAL, recurso: String = PermissionRequest.RESOURCE_VIDEO_CAPTURE) =
            PedidoDaPagina(origem, recurso).also { chrome.onPermissionRequest(it) }
        /** O usuário responde ao diálogo de permissão do Android. */
        fun responder(resultado: Int) {
            // Android is asked only for CAMERA, whatever resource the page wanted.
            assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
            // Consumes the dialog launch; the second null shows that only one system request was
            // made, even with two page requests pending.
            val dialogo = shadowOf(app).nextStartedActivityForResult
            assertNull(shadowOf(app).nextStartedActivityForResult)
            // Hands the permission result back to the activity as the system dialog would.
            shadowOf(app).receiveResult(dialogo.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(resultado)))
        }

        // Another origin and audio capture are refused at once, without asking Android.
        assertEquals("negado", pedir(origem = "https://outro.example").resposta)
        assertEquals("negado", pedir(recurso = PermissionRequest.RESOURCE_AUDIO_CAPTURE).resposta)

        // The first camera request waits for Android. A second one arriving meanwhile denies the
        // first, and only the second gets the result.
        val primeiro = pedir()
        assertNull(primeiro.resposta)
        val segundo = pedir()
        assertEquals("negado", primeiro.resposta)
        responder(PackageManager.PERMISSION_GRANTED)
        assertEquals("concedido", segundo.resposta)

        // A denial from Android reaches the page as deny.
        val recusado = pedir()
        responder(PackageManager.PERMISSION_DENIED)
        assertEquals("negado", recusado.resposta)

        // With CAMERA already held, the request is granted at once with no dialog.
        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("concedido", pedir().resposta)
    }
}
