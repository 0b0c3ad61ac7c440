package br.com.elmetec

import java.net.URI

/**
 * Quando mandar o token de push ao servidor. Vai de uma página do portal que não
 * seja a de login, uma vez por sessão; a página de login pede novo envio, já que
 * entrar por ela muda a sessão em que o token fica registrado.
 */
object SincronizacaoToken {

    /**
     * The path compare trims trailing slashes, so "/login/" counts but "/login/x" does not. It is
     * also case-sensitive.
     */
    private const val LOGIN = "/login"

    fun deveEnviar(urlPagina: String, origem: String, jaEnviou: Boolean): Boolean =
        !jaEnviou && HostPolicy.permite(urlPagina, origem) && !ehLogin(urlPagina)

    fun deveReiniciar(url: String, origem: String): Boolean =
        HostPolicy.permite(url, origem) && ehLogin(url)

    /** Só chamado depois de HostPolicy.permite, quando a URL já se mostrou válida. */
    private fun ehLogin(url: String): Boolean = URI(url).path.trimEnd('/') == LOGIN
}
