package br.com.elmetec

/** Estado do envio do token, compartilhado no mesmo processo. */
object EstadoToken {
    /** O token atual já foi enviado nesta sessão? */
    @Volatile var jaEnviou: Boolean = false

    /** Token novo: invalida o envio da sessão. */
    fun tokenMudou() {
        jaEnviou = false
    }
}
