package br.com.elmetec

/** Regras da URL que vem num push. */
object PayloadPush {

    /** A URL do push, quando tem a mesma origem que [origem]; senão null (outro host, esquema ou porta, URL vazia ou inválida). */
    fun destino(origem: String, url: String): String? =
        if (HostPolicy.permite(url, origem)) url else null
}
