// Stand-in do Firebase Cloud Messaging, que nenhum registro serve aqui: a mensagem
// com os dados que o host entrega.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
