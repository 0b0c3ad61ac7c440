/*
 * Turns each incoming push into a notification whose tap opens MainActivity with the push's URL
 * and action, and marks the token state when a new token arrives. The message's data map becomes a
 * Notificacao. mostrar then creates the channel if it is missing and posts the notification under
 * an id taken from the clock. That same id also serves as the PendingIntent request code, so each
 * tap carries its own extras.
 */
package br.com.elmetec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Recebe o push: mostra a notificação e, com token novo, arma o reenvio. */
class ServicoPush : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The token argument is not kept: only EstadoToken changes, and per PushTest that makes
        // the next portal page post the token again.
        EstadoToken.tokenMudou()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Missing keys become empty strings rather than null, so a push without a title or url
        // still produces a notification.
        val dados = message.data
        mostrar(
            Notificacao(
                titulo = dados["titulo"].orEmpty(),
                corpo = dados["corpo"].orEmpty(),
                url = dados["url"].orEmpty(),
                acao = dados["acao"].orEmpty()
            )
        )
    }

    /** O toque abre a MainActivity com a URL e a ação; ela decide se a URL pode ser aberta. */
    private fun mostrar(aviso: Notificacao) {
        val gerente = getSystemService(NotificationManager::class.java)
        // getNotificationChannel returns null only until the first push creates the channel, so it
        // is made once and reused afterwards.
        if (gerente.getNotificationChannel(CANAL) == null) {
            gerente.createNotificationChannel(
                NotificationChannel(CANAL, getString(R.string.canal_avisos), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Masking keeps the low 31 bits of the millisecond clock, so the id is never negative;
        // e.g. 0x1_8000_0005 becomes 5. A new id per push keeps one notification from replacing
        // another.
        val id = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        val abrir = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MainActivity.EXTRA_URL, aviso.url)
            .putExtra(MainActivity.EXTRA_ACAO, aviso.acao)
        // Without FLAG_UPDATE_CURRENT, an equal intent with the same request code would return the
        // earlier PendingIntent with its old URL, so the distinct id is what keeps each tap's
        // extras.
        val toque = PendingIntent.getActivity(this, id, abrir, PendingIntent.FLAG_IMMUTABLE)
        gerente.notify(
            id,
            Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentTitle(aviso.titulo)
                .setContentText(aviso.corpo)
                .setContentIntent(toque)
                .setAutoCancel(true)
                .build()
        )
    }

    private companion object {
        const val CANAL = "avisos"
    }
}
