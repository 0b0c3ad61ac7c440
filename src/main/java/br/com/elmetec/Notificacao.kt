package br.com.elmetec

/** Dados de uma notificação de push. */
data class Notificacao(
    val titulo: String,
    val corpo: String,
    val url: String,
    val acao: String
)
