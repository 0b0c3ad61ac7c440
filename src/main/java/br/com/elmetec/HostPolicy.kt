package br.com.elmetec

import java.net.URI

/**
 * Define onde o app pode abrir conexão. Uma URL só é permitida quando sua origem
 * (esquema://host:porta) é idêntica à do servidor configurado. A comparação é
 * assim, e NÃO por sufixo: contra o servidor `servidor.example`, tanto
 * `outro.servidor.example` quanto `servidor.example.atacante.example` são
 * rejeitados. O esquema exigido é http/https, protocolo qualquer fica de fora.
 *
 * Fica em Kotlin puro (sem Android).
 */
object HostPolicy {

    /** [url] tem a mesma origem (esquema://host:porta) que [servidor]? */
    fun permite(url: String, servidor: String): Boolean {
        val alvo = origem(url) ?: return false
        return alvo == origem(servidor)
    }

    /** A porta vai junto: host certo em outra porta não se confunde com o original. */
    private data class Origem(val esquema: String, val host: String, val porta: Int)

    private fun origem(url: String): Origem? {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            return null
        }
        val esquema = uri.scheme?.lowercase() ?: return null
        if (esquema != "http" && esquema != "https") return null
        val host = uri.host?.lowercase() ?: return null
        // Sem userinfo: senão "http://outro.example@servidor.example" pareceria o host certo.
        if (uri.userInfo != null) return null
        val porta = when {
            uri.port != -1 -> uri.port
            esquema == "https" -> 443
            else -> 80
        }
        return Origem(esquema, host, porta)
    }
}
