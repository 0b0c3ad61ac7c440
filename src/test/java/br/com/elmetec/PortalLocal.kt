package br.com.elmetec

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * O portal em https://portal.example, nesta máquina (porta 443), com o certificado que o
 * build gera; o arquivo de hosts e o trustStore da JVM dos testes levam o app até ele.
 */
class PortalLocal(vararg rotas: Pair<String, (HttpExchange) -> Unit>) : AutoCloseable {

    /**
     * The constructor starts the server, so the test JVM must be able to bind port 443 and the
     * port must be free.
     */
    private val servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val chaves = KeyStore.getInstance("PKCS12")
        // The path is relative, so tests must run from the module directory after the build has
        // produced the keystore.
        File("target/portal.p12").inputStream().use { chaves.load(it, SENHA) }
        val gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        gerente.init(chaves, SENHA)
        // The null trust managers and random source take the JDK defaults; the server only
        // presents its key.
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(gerente.keyManagers, null, null) })
        // createContext matches by path prefix. close ends each exchange after its handler, but a
        // handler that throws skips it.
        for ((caminho, resposta) in rotas) createContext(caminho) { troca -> resposta(troca); troca.close() }
        start()
    }

    override fun close() = servidor.stop(0)

    private companion object {
        val SENHA = "segredo".toCharArray()
    }
}

/**
 * -1 tells HttpExchange there is no body and a positive size sends Content-Length; 0 would mean
 * chunked, so an empty body cannot use it.
 */
fun responder(codigo: Int, corpo: ByteArray): (HttpExchange) -> Unit = { troca ->
    troca.sendResponseHeaders(codigo, if (corpo.isEmpty()) -1 else corpo.size.toLong())
    troca.responseBody.write(corpo)
}

fun versao(codigo: Int, sha256: String) =
    responder(200, """{"versionCode": $codigo, "versionName": "1.$codigo", "sha256": "$sha256"}""".toByteArray())

/**
 * Lowercase hex with two digits per byte; e.g. byte 0x0a becomes 0a.
 */
fun sha256(dados: ByteArray) = MessageDigest.getInstance("SHA-256").digest(dados).joinToString("") { "%02x".format(it) }
