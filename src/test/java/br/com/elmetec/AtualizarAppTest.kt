/*
 * Robolectric tests of the in-app update flow. PortalLocal publishes version 6, opening the app
 * shows the new-version dialog, and accepting it downloads the APK into the cache and checks its
 * SHA-256. The flow then opens the installer through a content URI, or asks for the
 * install-unknown-apps permission, or deletes the file with a toast. The last test checks that the
 * bridge's update call works only while a portal page is loaded.
 */
package br.com.elmetec

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AtualizarAppTest {

    private val apk = "apk da versão 6".toByteArray()

    /**
     * The most recent dialog in the process; the steps rely on it being the one the app just
     * opened.
     */
    private fun dialogo(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Where the downloaded APK is expected, under the cache directory.
     */
    private fun MainActivity.baixado() = File(cacheDir, "atualizacao/bullying-house.apk")

    /** Abre o app com o portal publicando a versão 6, toca em atualizar_agora e espera por [fim]. */
    private fun atualizar(sha: String, fim: (MainActivity) -> Boolean): MainActivity =
        PortalLocal("/app/versao" to versao(6, sha), "/baixar-app" to responder(200, apk)).use {
            val app = abrirApp()
            esperar { dialogo() != null }
            assertEquals(app.getString(R.string.nova_versao_titulo), shadowOf(dialogo()).title)
            dialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            esperar { fim(app) }
            app
        }

    @Test
    fun baixaConfereEAbreOInstalador() {
        // Without this grant the flow takes the settings path that the next test covers.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        val app = atualizar(sha256(apk)) { shadowOf(it).peekNextStartedActivity() != null }
        val instalador = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        // The arquivos authority maps the cached file to a content URI, which the installer reads
        // thanks to the read grant flag.
        assertEquals("content://br.com.elmetec.arquivos/atualizacao/bullying-house.apk", instalador.data.toString())
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.contentEquals(app.baixado().readBytes()))
    }

    @Test
    fun semPermissaoDeInstalarLevaAosAjustes() {
        // Install permission stays at its default, so after the download the permission dialog
        // appears instead of the installer.
        val app = atualizar(sha256(apk)) { it.getString(R.string.permitir_instalacao_titulo) == shadowOf(dialogo()).title }
        dialogo()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val ajustes = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        // The settings screen opens for this package only, through a package: URI.
        assertEquals("package:br.com.elmetec", ajustes.dataString)
    }

    @Test
    fun hashQueNaoConfereApagaOArquivo() {
        // A hash of other bytes never matches, so the flow ends on the corrupted-file toast.
        val app = atualizar(sha256("outro".toByteArray())) {
            ShadowToast.getTextOfLatestToast() == it.getString(R.string.arquivo_corrompido)
        }
        assertFalse(app.baixado().exists())
    }

    @Test
    fun ponteSoAtualizaDePaginaDoPortal() {
        val app = abrirApp()
        // Right after launch the page is the portal, so the call starts a download announced by a
        // toast.
        app.ponte("atualizar")
        assertEquals(app.getString(R.string.baixando_atualizacao), ShadowToast.getTextOfLatestToast())
        // sem portal no ar, o download falha
        esperar { ShadowToast.getTextOfLatestToast() == app.getString(R.string.falha_download) }

        // Once the WebView is on another host, the same call shows nothing and the toast count
        // stays unchanged.
        app.web.loadUrl("https://outro.example/")
        val avisos = ShadowToast.shownToastCount()
        app.ponte("atualizar")
        assertEquals(avisos, ShadowToast.shownToastCount())

        // Starting a page off the portal removes the BHApp interface altogether.
        app.cliente.onPageStarted(app.web, "https://outro.example/", null)
        assertNull(shadowOf(app.web).getJavascriptInterface("BHApp"))
    }
}
