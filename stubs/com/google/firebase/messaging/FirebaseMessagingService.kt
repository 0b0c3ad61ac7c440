// Stand-in do Firebase Cloud Messaging, que nenhum registro serve aqui: o serviço
// Android a que o host entrega o token novo e as mensagens recebidas.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
