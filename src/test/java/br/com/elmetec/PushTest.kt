/*
 * Robolectric tests of push handling. They check when the page posts the push token, and how the
 * login page, the bridge and a new token rearm that send. They also check the notification built
 * from a push, the intent its tap sends, and that a push URL from another host is not loaded. Each
 * token send shows up as the last JavaScript the WebView evaluated, which postouToken reads and
 * then clears.
 */
package br.com.elmetec

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /** A página fez o POST do token desde a última olhada? */
    private fun MainActivity.postouToken(): Boolean {
        val sombra = shadowOf(web)
        val script = sombra.lastEvaluatedJavascript ?: return false
        // Clearing the shadow's field by reflection makes each call report only what was evaluated
        // since the previous call.
        ReflectionHelpers.setField(sombra, "lastEvaluatedJavascript", null)
        // A same-origin fetch POST to /push/token, so the page's session cookies go with it.
        assertTrue(script.startsWith("fetch('/push/token', {method: 'POST'"))
        assertTrue(script.contains("credentials: 'same-origin'"))
        return true
    }

    @Test
    fun tokenVaiUmaVezPorSessaoEDeNovoQuandoRearmado() {
        // EstadoToken is process-wide, so it is reset here; otherwise a send from another test
        // would suppress this one.
        EstadoToken.jaEnviou = false
        val app = abrirApp()
        // The first portal load posts the token and asks for notification permission.
        assertTrue(app.postouToken())
        assertTrue("android.permission.POST_NOTIFICATIONS" in
            shadowOf(app).lastRequestedPermission.requestedPermissions)

        app.cliente.onPageFinished(app.web, "$PORTAL/inicio")
        assertFalse(app.postouToken())

        // tokenFalhou rearms the send. An outside page still sends nothing, and the next portal
        // page sends.
        app.ponte("tokenFalhou")
        app.cliente.onPageFinished(app.web, "https://outro.example/inicio")
        assertFalse(app.postouToken())
        app.cliente.onPageFinished(app.web, "$PORTAL/inicio")
        assertTrue(app.postouToken())

        // Login sends nothing but rearms, so the next page sends again.
        app.cliente.onPageFinished(app.web, "$PORTAL/login")
        assertFalse(app.postouToken())
        app.cliente.onPageFinished(app.web, "$PORTAL/inicio")
        assertTrue(app.postouToken())

        // A new token from the service rearms the send while the activity stays open.
        Robolectric.setupService(ServicoPush::class.java).onNewToken("token-novo")
        app.cliente.onPageFinished(app.web, "$PORTAL/inicio")
        assertTrue(app.postouToken())
    }

    @Test
    fun pushNotificaEOToqueAbreAUrlDoPortal() {
        val contexto = RuntimeEnvironment.getApplication()
        Robolectric.setupService(ServicoPush::class.java).onMessageReceived(
            RemoteMessage(mapOf("titulo" to "Aviso", "corpo" to "Boletim novo", "url" to "$PORTAL/avisos/7", "acao" to "abrir"))
        )
        val gerente = contexto.getSystemService(NotificationManager::class.java)
        // single fails unless exactly one notification was posted.
        val aviso = shadowOf(gerente).allNotifications.single()
        assertEquals(contexto.getString(R.string.canal_avisos), gerente.getNotificationChannel(aviso.channelId).name)
        assertEquals(R.drawable.ic_notificacao, aviso.smallIcon.resId)
        assertTrue(aviso.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertTrue(shadowOf(aviso.contentIntent).isImmutable)

        val toque = shadowOf(aviso.contentIntent).savedIntent
        assertEquals("abrir", toque.getStringExtra(MainActivity.EXTRA_ACAO))
        // Opening the activity with the tap's intent loads the push URL, which has the portal's
        // origin.
        assertEquals("$PORTAL/avisos/7", shadowOf(abrirApp(toque).web).lastLoadedUrl)
    }

    @Test
    fun pushDeOutroHostNaoEAberto() {
        val deFora = Intent().putExtra(MainActivity.EXTRA_URL, "https://outro.example/avisos")
        val controle = Robolectric.buildActivity(MainActivity::class.java, deFora).setup()
        val web = controle.get().web
        // A push URL from another host is ignored at launch and the portal root loads instead.
        assertEquals(PORTAL, shadowOf(web).lastLoadedUrl)

        web.loadUrl("$PORTAL/inicio")
        // On a new intent the foreign URL leaves the current page alone, while a portal URL is
        // loaded.
        controle.newIntent(deFora)
        assertEquals("$PORTAL/inicio", shadowOf(web).lastLoadedUrl)
        controle.newIntent(Intent().putExtra(MainActivity.EXTRA_URL, "$PORTAL/avisos/8"))
        assertEquals("$PORTAL/avisos/8", shadowOf(web).lastLoadedUrl)
    }
}
