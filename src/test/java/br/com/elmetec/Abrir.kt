/*
 * Manual harness rather than an assertion test: launches MainActivity as the launcher would,
 * optionally with a push URL, and prints the loaded URL and whether the error panel shows.
 */
package br.com.elmetec

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Abre o app como o launcher, com o Robolectric de host:
 * `mvn -q test -Dtest=Abrir [-Durl=URL do push]`.
 */
@RunWith(RobolectricTestRunner::class)
class Abrir {
    @Test
    fun abrir() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Without -Durl the extra is absent and the activity opens as a plain launch.
        System.getProperty("url")?.let { intent.putExtra(MainActivity.EXTRA_URL, it) }
        val atividade = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("URL carregada: " + shadowOf(atividade.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("Painel de erro visível: " + (atividade.findViewById<View>(R.id.painel_erro).visibility == View.VISIBLE))
    }
}
