package br.com.elmetec

/** Versão publicada em `/app/versao`: código, nome e SHA-256 do APK em `/baixar-app`. */
data class VersaoPublicada(
    val versionCode: Int,
    val versionName: String,
    val sha256: String
)
