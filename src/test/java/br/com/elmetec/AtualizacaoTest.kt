/*
 * Plain JUnit checks of Atualizacao's version comparison, hash check, version reading and
 * download, with PortalLocal as the server.
 */
package br.com.elmetec

import com.sun.net.httpserver.HttpExchange

import java.io.File
import java.io.IOException

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AtualizacaoTest {

    @get:Rule
    val pasta = TemporaryFolder()

    private val apk = "apk da versão 6".toByteArray()

    @Test
    fun soVersaoMaisNovaPedeAtualizacao() {
        assertTrue(Atualizacao.precisa(5, 6))
        assertFalse(Atualizacao.precisa(5, 5))
        assertFalse(Atualizacao.precisa(5, 4))
    }

    @Test
    fun hashConfereSemLigarParaCaixaEEspacos() {
        val arquivo = pasta.newFile().apply { writeBytes(apk) }
        // A leading space, uppercase hex and a trailing newline still match. A different hash, a
        // blank expected value and a missing file all give false.
        assertTrue(Atualizacao.hashConfere(arquivo, " ${sha256(apk).uppercase()}\n"))
        assertFalse(Atualizacao.hashConfere(arquivo, sha256("outro".toByteArray())))
        assertFalse(Atualizacao.hashConfere(arquivo, " "))
        assertFalse(Atualizacao.hashConfere(File(pasta.root, "nao-existe.apk"), sha256(apk)))
    }

    @Test
    fun semVersaoQuandoOServidorFalha() {
        // A 500 and a truncated JSON body both give null. The third call runs with no server
        // listening, so a refused connection also gives null.
        PortalLocal("/app/versao" to responder(500, ByteArray(0))).use { assertNull(Atualizacao.lerVersao(PORTAL)) }
        PortalLocal("/app/versao" to responder(200, "{versionCode:".toByteArray())).use {
            assertNull(Atualizacao.lerVersao(PORTAL))
        }
        assertNull(Atualizacao.lerVersao(PORTAL))
    }

    @Test
    fun downloadQueFalhaNaoFicaNoDestino() {
        val destino = File(pasta.root, "atualizacao/app.apk")
        PortalLocal("/baixar-app" to responder(404, ByteArray(0))).use { assertFalse(Atualizacao.baixar(PORTAL, destino)) }

        // a conexão cai no meio do corpo: o servidor a fecha sem o fim do chunked
        val interrompido: (HttpExchange) -> Unit = { troca ->
            troca.sendResponseHeaders(200, 0)
            troca.responseBody.write(apk)
            troca.responseBody.flush()
            throw IOException("conexão caiu")
        }
        // The handler throws after writing the whole APK, which skips troca.close and drops the
        // connection before the chunked terminator. baixar must therefore fail even though every
        // byte arrived.
        PortalLocal("/baixar-app" to interrompido).use { assertFalse(Atualizacao.baixar(PORTAL, destino)) }
        // Checked after both failures: not even a partial file may remain at the destination.
        assertFalse(destino.exists())
    }
}
