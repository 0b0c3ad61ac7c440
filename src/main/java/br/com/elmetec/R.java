package br.com.elmetec;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_fundo=0x7f02000f;

    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground=0x7f04001b;
    public static int ic_notificacao=0x7f04001c;

    private drawable() {}
  }
  public static final class id {
    public static int botao_tentar_de_novo=0x7f05002b;
    public static int mensagem_erro=0x7f05003a;
    public static int painel_erro=0x7f050040;
    public static int webview=0x7f050057;

    private id() {}
  }
  public static final class layout {
    public static int activity_main=0x7f070000;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    private mipmap() {}
  }
  public static final class string {
    public static int abrir_ajustes=0x7f0a0000;
    public static int app_name=0x7f0a0002;
    public static int arquivo_corrompido=0x7f0a0003;
    public static int atualizar_agora=0x7f0a0004;
    public static int baixando_atualizacao=0x7f0a0005;
    public static int canal_avisos=0x7f0a000d;
    public static int depois=0x7f0a0020;
    public static int falha_download=0x7f0a0021;
    public static int gcm_defaultSenderId=0x7f0a0023;
    public static int google_api_key=0x7f0a0024;
    public static int google_app_id=0x7f0a0025;
    public static int google_crash_reporting_api_key=0x7f0a0026;
    public static int google_storage_bucket=0x7f0a0027;
    public static int nova_versao_texto=0x7f0a0028;
    public static int nova_versao_titulo=0x7f0a0029;
    public static int permitir_instalacao_texto=0x7f0a002a;
    public static int permitir_instalacao_titulo=0x7f0a002b;
    public static int project_id=0x7f0a002c;
    public static int servidor_inacessivel=0x7f0a002d;
    public static int tentar_de_novo=0x7f0a002f;

    private string() {}
  }
  public static final class xml {
    public static int file_paths=0x7f0d0000;

    private xml() {}
  }
}
