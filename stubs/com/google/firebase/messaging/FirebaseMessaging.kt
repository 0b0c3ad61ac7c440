// Stand-in do Firebase Cloud Messaging, que nenhum registro serve aqui: só os
// membros que o app chama. O token do aparelho é feito uma vez por processo.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = Task(TOKEN)

    companion object {
        // Random per process; a real token persists.
        private val TOKEN = UUID.randomUUID().toString()
        private val instancia = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instancia
    }
}
