package br.com.elmetec

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Checagem de versão publicada no servidor e download do app novo via `/baixar-app`.
 * Puro (recebe a URL e o destino), então reusa pra qualquer fluxo.
 *
 * Download por InputStream→File, direto da conexão.
 */
object Atualizacao {

    private const val TIMEOUT_MS = 15_000

    fun lerVersao(servidor: String): VersaoPublicada? = try {
        val c = abrir(servidor.trimEnd('/') + "/app/versao")
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) null else {
                val json = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                VersaoPublicada(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    sha256 = json.getString("sha256"),
                )
            }
        } finally {
            c.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Baixa o app de [servidor]+/baixar-app pra [destino]. true = arquivo completo no
     * destino; false = falhou (em erro de rede/arquivo o destino é apagado).
     */
    fun baixar(servidor: String, destino: File): Boolean = try {
        destino.parentFile?.mkdirs()
        val c = abrir(servidor.trimEnd('/') + "/baixar-app")
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) {
                false
            } else {
                c.inputStream.use { input -> destino.outputStream().use { input.copyTo(it) } }
                true
            }
        } finally {
            c.disconnect()
        }
    } catch (_: Exception) {
        destino.delete()
        false
    }

    private fun abrir(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = false
        }

    /** Puro: a versão publicada é estritamente mais nova que a instalada. */
    fun precisa(versaoApp: Int, versaoServidor: Int): Boolean = versaoServidor > versaoApp

    /** SHA-256 do arquivo confere com o esperado (hex, case-insensitive)? */
    fun hashConfere(arquivo: File, sha256Esperado: String): Boolean {
        val esperado = sha256Esperado.trim().lowercase()
        if (esperado.isEmpty()) return false
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            arquivo.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) } == esperado
        } catch (_: Exception) {
            false
        }
    }
}
