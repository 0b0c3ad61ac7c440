package br.com.elmetec

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun abreOPortalComJavaScriptEMarcaNoUserAgent() {
        val app = abrirApp()
        assertEquals(PORTAL, shadowOf(app.web).lastLoadedUrl)
        assertTrue(app.web.settings.javaScriptEnabled)
        assertTrue(app.web.settings.domStorageEnabled)
        assertTrue(app.web.settings.userAgentString.endsWith(" ElmeTecApp/5"))
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(app.web))
        val fundo = app.findViewById<View>(android.R.id.content).background as ColorDrawable
        assertEquals(0xFF221C16.toInt(), fundo.color)
    }

    @Test
    fun servidorInacessivelMostraOPainelEOBotaoRecarregaOPortal() {
        val app = abrirApp()
        val painel = app.findViewById<View>(R.id.painel_erro)
        assertEquals(View.GONE, painel.visibility)

        app.cliente.onReceivedError(app.web, pedido("$PORTAL/logo.png", principal = false), erroDeRede)
        assertEquals(View.GONE, painel.visibility)

        app.cliente.onReceivedError(app.web, pedido(PORTAL), erroDeRede)
        assertEquals(View.VISIBLE, painel.visibility)
        assertEquals(View.GONE, app.web.visibility)
        assertEquals(
            app.getString(R.string.servidor_inacessivel),
            app.findViewById<TextView>(R.id.mensagem_erro).text.toString()
        )

        app.web.loadUrl("$PORTAL/outra")
        app.findViewById<View>(R.id.botao_tentar_de_novo).performClick()
        assertEquals(View.GONE, painel.visibility)
        assertEquals(View.VISIBLE, app.web.visibility)
        assertEquals(PORTAL, shadowOf(app.web).lastLoadedUrl)
    }
}
