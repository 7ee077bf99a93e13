// GUM（管理モジュールの更新サーバ）のスタンドイン。本物のGUMではなく、テストと試用のための小さな代用品。
// フォルダのファイルをHTTPSでlocalhostに配信する（GET /<name>、無ければ404）。
// 鍵とlocalhostの自己署名証明書は、無ければkeytoolでtarget/gum.p12（パスワードchangeit）に作成する。
// ツール側はこれをトラストストアに指定する（-Djavax.net.ssl.trustStore）。
// --unauthorized: 認証NG時のGUMと同じく、全応答にヘッダ「Status: 401 Unauthorized」を付ける。
// 使い方: java stubs/GumServer.java <folder> [port] [--unauthorized]（配信するベースURLを標準出力に出力）
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GumServer {

  public static void main(String[] args) throws Exception {
    List<String> rest = new ArrayList<>(List.of(args));
    boolean unauthorized = rest.remove("--unauthorized");
    Path folder = Path.of(rest.get(0));
    int port = rest.size() > 1 ? Integer.parseInt(rest.get(1)) : 0;

    // キーストアが無ければ鍵と自己署名証明書を作成
    Path store = Path.of("target", "gum.p12");
    if (Files.notExists(store)) {
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-keyalg", "RSA", "-alias", "gum", "-dname", "CN=localhost", "-validity", "365",
          "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      if (keytool.waitFor() != 0) {
        throw new IllegalStateException("keytool failed");
      }
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      keyStore.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
      if (unauthorized) {
        exchange.getResponseHeaders().add("Status", "401 Unauthorized");
      }
      if (Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file, out);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    System.out.println("https://localhost:" + server.getAddress().getPort() + "/");
  }
}
