package br.com.elmetec

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File

import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var painelErro: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ajustarParaBarrasDoSistema()

        webView = findViewById(R.id.webview)
        painelErro = findViewById(R.id.painel_erro)
        // A retry always loads the root, not a push destination.
        findViewById<Button>(R.id.botao_tentar_de_novo).setOnClickListener { carregar() }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Marca o app no UA para que o site o reconheça.
        webView.settings.userAgentString = webView.settings.userAgentString + " ElmeTecApp/5"
        // first-party only: cookies de terceiros ficam recusados
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, false)

        // Canal JS→nativo; onPageStarted o retira de páginas fora do domínio.
        webView.addJavascriptInterface(PonteBH(), PONTE)
        webView.webViewClient = ClienteWeb()
        webView.webChromeClient = ClienteChrome()

        // A first start opens the push destination or the root. A recreated activity restores its
        // history instead and does not read the push extra.
        if (savedInstanceState == null) {
            carregar(destinoDoPush(intent))
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    /** Push tocado com a activity já aberta: leva à URL que veio do servidor. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This keeps getIntent() pointing at the latest push.
        setIntent(intent)
        destinoDoPush(intent)?.let { webView.loadUrl(it) }
    }

    /** destino() decide, a partir da origem, se a URL do push pode ser aberta. */
    private fun destinoDoPush(intent: Intent?): String? =
        intent?.getStringExtra(EXTRA_URL)?.let { PayloadPush.destino(ORIGEM, it) }

    /** Envia ao servidor o token de push do aparelho quando SincronizacaoToken pede. */
    private fun sincronizarTokenPush(urlPagina: String?) {
        // jaEnviou is set before the token arrives, so repeated onResume and onPageFinished calls
        // start only one request. Every failure path calls EstadoToken.tokenMudou, so a later page
        // or resume tries again.
        if (urlPagina == null || !SincronizacaoToken.deveEnviar(urlPagina, ORIGEM, EstadoToken.jaEnviou)) return
        // The token is fetched whatever the user answers to this dialog.
        pedirPermissaoDeNotificacao()
        EstadoToken.jaEnviou = true
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { t ->
                    // fetch na própria página, com a sessão dela; o resultado volta pela ponte.
                    val corpo = "JSON.stringify({token: ${JSONObject.quote(t)}})"
                    webView.evaluateJavascript(
                        "fetch('/push/token', {method: 'POST', headers: {'Content-Type': 'application/json'}, " +
                            "credentials: 'same-origin', body: $corpo})" +
                            ".then(function (r) { if (!window.$PONTE) return; " +
                            "if (r.ok) $PONTE.tokenRegistrado(); else $PONTE.tokenFalhou(); })" +
                            ".catch(function () { if (window.$PONTE) $PONTE.tokenFalhou(); })",
                        null
                    )
                }
                // Sem o token o push nunca chega: arma o reenvio e registra o motivo no log.
                .addOnFailureListener { erro ->
                    EstadoToken.tokenMudou()
                    avisarProblemaPush("não obteve o token do FCM:\n${descreverErro(erro)}")
                }
        } catch (e: Exception) {
            // Sem o Firebase inicializado, getInstance() já lança.
            EstadoToken.tokenMudou()
            avisarProblemaPush("Firebase indisponível:\n${descreverErro(e)}")
        }
    }

    /** Registra o problema no log, sem o token. */
    private fun avisarProblemaPush(motivo: String) {
        Log.w("ElmeTec", "Push: $motivo")
    }

    /** Até cinco erros da cadeia de causas, um por linha, com classe e mensagem. */
    private fun descreverErro(erro: Throwable?): String =
        generateSequence(erro) { it.cause }
            .take(5)
            .joinToString("\n") { "${it.javaClass.name}: ${it.message}" }

    /** Pede a permissão de notificação (Android 13+) quando ainda não foi dada. */
    private fun pedirPermissaoDeNotificacao() {
        // Below Android 13, notifications need no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), CODIGO_NOTIFICACAO)
        }
    }

    override fun onResume() {
        super.onResume()
        sincronizarTokenPush(webView.url)
        verificarAtualizacao()
    }

    /** Confere em segundo plano se há versão publicada mais nova e oferece atualizar. */
    private fun verificarAtualizacao() {
        // This is checked here and again on the UI thread, because two quick onResume calls can
        // each start a thread before either dialog is shown.
        if (dialogoAtualizacao?.isShowing == true) return
        Thread {
            // offline ou servidor fora: simplesmente mais tarde, sem aviso nenhum
            val publicada = Atualizacao.lerVersao(ORIGEM) ?: return@Thread
            if (!Atualizacao.precisa(BuildConfig.VERSION_CODE, publicada.versionCode)) return@Thread
            runOnUiThread {
                // The thread can outlive the activity, and showing a dialog on a finished activity
                // fails.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (dialogoAtualizacao?.isShowing == true) return@runOnUiThread
                dialogoAtualizacao = AlertDialog.Builder(this)
                    .setTitle(R.string.nova_versao_titulo)
                    .setMessage(R.string.nova_versao_texto)
                    .setPositiveButton(R.string.atualizar_agora) { _, _ -> atualizarApp() }
                    .setNegativeButton(R.string.depois, null)
                    .show()
            }
        }.start()
    }

    private var atualizando = false
    private var dialogoAtualizacao: AlertDialog? = null

    private fun atualizarApp() {
        // This ignores repeated taps while a download runs. The flag is cleared on the UI thread
        // before the finishing check, so it never stays set.
        if (atualizando) return
        atualizando = true
        Toast.makeText(this, R.string.baixando_atualizacao, Toast.LENGTH_SHORT).show()
        Thread {
            // reconfere na hora de baixar: a versão pode ter mudado desde o aviso
            val publicada = Atualizacao.lerVersao(ORIGEM)
            val arquivo = File(File(cacheDir, "atualizacao"), "bullying-house.apk")
            val baixou = publicada != null && Atualizacao.baixar(ORIGEM, arquivo)
            // The && short-circuits, so the hash is checked only when baixou is true, which
            // implies publicada is non-null; the !! cannot throw here.
            val integro = baixou && Atualizacao.hashConfere(arquivo, publicada!!.sha256)
            // arquivo que não confere com o hash não fica para ser instalado depois
            if (baixou && !integro) arquivo.delete()
            runOnUiThread {
                atualizando = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                when {
                    !baixou -> Toast.makeText(this, R.string.falha_download, Toast.LENGTH_LONG).show()
                    !integro -> Toast.makeText(this, R.string.arquivo_corrompido, Toast.LENGTH_LONG).show()
                    else -> instalar(arquivo)
                }
            }
        }.start()
    }

    private fun instalar(arquivo: File) {
        // O instalador do sistema faz a atualização; o APK só chega aqui depois de bater com o hash publicado.
        if (!packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.permitir_instalacao_titulo)
                .setMessage(R.string.permitir_instalacao_texto)
                .setPositiveButton(R.string.abrir_ajustes) { _, _ ->
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
                .setNegativeButton(R.string.depois, null)
                .show()
            return
        }
        // The file must lie under a path configured for the "$packageName.arquivos" provider, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.arquivos", arquivo)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** Garante persistência da sessão mesmo se o processo for morto sem onDestroy(). */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /**
     * Afasta o conteúdo das barras do sistema e do recorte da câmera;
     * o fundo sob elas fica na cor do cabeçalho.
     */
    private fun ajustarParaBarrasDoSistema() {
        val conteudo = findViewById<View>(android.R.id.content)
        conteudo.setBackgroundColor(COR_CABECALHO)
        conteudo.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val margens = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                view.setPadding(margens.left, margens.top, margens.right, margens.bottom)
            } else {
                // Before Android R, only the system window insets are applied, without the display
                // cutout.
                @Suppress("DEPRECATION")
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
            }
            // Returning the insets unconsumed lets child views still see them.
            insets
        }
    }

    /** `null` carrega a raiz; senão, o destino que veio do push. */
    private fun carregar(destino: String? = null) {
        painelErro.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.loadUrl(destino ?: ORIGEM)
    }

    private fun mostrarErro() {
        findViewById<TextView>(R.id.mensagem_erro).setText(R.string.servidor_inacessivel)
        webView.visibility = View.GONE
        painelErro.visibility = View.VISIBLE
    }

    /** Câmera só para o próprio domínio e só depois de o usuário aceitar o diálogo do Android. */
    private fun atenderPedidoCamera(request: PermissionRequest) {
        val confiavel = HostPolicy.permite(request.origin.toString(), ORIGEM)
        val pedeCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        if (!confiavel || !pedeCamera) {
            request.deny()
            return
        }
        if (checkSelfPermission(android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only video capture is granted, even when the page also asked for other resources.
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            // Com o diálogo do Android já aberto, um segundo pedido dele voltaria negado na hora.
            val dialogoAberto = pedidoCameraPendente != null
            pedidoCameraPendente?.deny()
            pedidoCameraPendente = request
            if (!dialogoAberto) requestPermissions(arrayOf(android.Manifest.permission.CAMERA), CODIGO_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera code is handled; the notification result (CODIGO_NOTIFICACAO) is
        // ignored.
        if (requestCode != CODIGO_CAMERA) return
        val pedido = pedidoCameraPendente ?: return
        pedidoCameraPendente = null
        // An empty grantResults, such as from an interrupted dialog, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pedido.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            pedido.deny()
        }
    }

    private var pedidoCameraPendente: PermissionRequest? = null

    /**
     * Canal JS→nativo. [atualizar] só leva ao update quem está no próprio site:
     * a permissão se decide na hora, pela URL da página.
     */
    private inner class PonteBH {
        @JavascriptInterface
        fun atualizar() {
            // JavascriptInterface methods run off the UI thread, and webView.url must be read on
            // the UI thread, so the URL check is done there.
            runOnUiThread {
                val pagina = webView.url ?: return@runOnUiThread
                if (HostPolicy.permite(pagina, ORIGEM)) atualizarApp()
            }
        }

        /** Chamado pelo JS quando o servidor acatou o token. */
        @JavascriptInterface
        fun tokenRegistrado() {
            Log.i("ElmeTec", "Push: aparelho registrado")
        }

        /** Chamado pelo JS quando o servidor recusou ou a requisição falhou. */
        @JavascriptInterface
        fun tokenFalhou() {
            // Armar a flag é o que decide reenviar o token.
            // Sem isso, um erro de rede agora deixaria o aparelho mudo até o token mudar.
            EstadoToken.tokenMudou()
            avisarProblemaPush("o servidor recusou o registro do aparelho")
        }
    }

    private inner class ClienteChrome : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            // Atende na thread da UI
            runOnUiThread {
                atenderPedidoCamera(request)
            }
        }
    }

    private inner class ClienteWeb : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Fora do nosso host, links abrem no app do sistema — a WebView não navega
            if (HostPolicy.permite(url, ORIGEM)) return false
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
                // sem app que abra este esquema: não há o que fazer
            }
            // This returns true even when no app could open the link, so the WebView never loads
            // off-host URLs.
            return true
        }

        /** A ponte morre aqui e não sobe de novo quando a página sai do domínio. */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            if (!HostPolicy.permite(url, ORIGEM)) view.removeJavascriptInterface(PONTE)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // deveReiniciar decide se esta página pede um novo envio do token.
            if (SincronizacaoToken.deveReiniciar(url, ORIGEM)) EstadoToken.tokenMudou()
            sincronizarTokenPush(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures show the panel; failed subresources are ignored.
            if (request.isForMainFrame) mostrarErro()
        }
    }

    companion object {
        private const val ORIGEM = "https://portal.example"

        const val EXTRA_ACAO = "br.com.elmetec.ACAO"

        const val EXTRA_URL = "br.com.elmetec.URL"

        /**
         * The request codes must stay distinct for onRequestPermissionsResult to tell them apart.
         */
        private const val CODIGO_CAMERA = 1

        /** Nome da ponte JS→nativo na página. */
        private const val PONTE = "BHApp"

        private const val CODIGO_NOTIFICACAO = 2

        /** Cor de fundo sob as barras do sistema, a do cabeçalho da página. */
        private const val COR_CABECALHO = 0xFF221C16.toInt()
    }
}
