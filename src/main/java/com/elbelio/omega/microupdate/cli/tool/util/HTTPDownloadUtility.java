/*
 * Downloads a resource over HTTPS with a GET request and streams its body into a FileIOController
 * in 4096-byte chunks. httpsDownload gets its connection from createSSLConnection, which takes its
 * socket factory from createSSLFactory so that server certificates are checked against the JVM's
 * default trust store. A Status header mentioning Unauthorized, or any I/O failure, is reported as
 * GUMConnectException. The controller is initialized only after that header check and is closed
 * however the attempt ends.
 */
package com.elbelio.omega.microupdate.cli.tool.util;

import com.elbelio.omega.microupdate.cli.tool.ctl.FileIOController;
import com.elbelio.omega.microupdate.cli.tool.exception.FileIOException;
import com.elbelio.omega.microupdate.cli.tool.exception.GUMConnectException;
import com.elbelio.omega.microupdate.cli.tool.main.DownloadMicroUpdateTool;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPプロトコルでSSL通信し、GUMを通じてPROGRAM資源をダウンロード <br/>
 */
public class HTTPDownloadUtility {

  /**
   * HTTPプロトコルでSSL通信し、GUMを通じてPROGRAM資源をダウンロード <br/>
   * <ul>
   * <li>接続ができない場合、GUMConnectExceptionをthrowする</li>
   * </ul>
   * 
   * @param requestURL リクエスト先のURL
   * @param ctl ターゲットファイルに制御担当するコントローラクラス
   * @throws GUMConnectException ダウンロードする接続が確立できない場合
   * @throws FileIOException 画像ファイルを書き込む際にエラーが発生した場合
   */
  public static void httpsDownload(String requestURL, FileIOController ctl)
      throws GUMConnectException, FileIOException {

    URLConnection connection = null;

    boolean complete = false;
    DataInputStream is = null;

    while (!complete) {

      /*
       * Connectionを確立
       */
      try {
        connection = createSSLConnection(requestURL);
        connection.connect();

        // ステータスの判定処理
        // 通信がAuthentication認証NGの場合、httpステータスコード401が返却される。
        // レスポンスHEADER内に「Status: 401 Unauthorized」という文字列が存在した場合にステータス変更
        Map<String, List<String>> headers = connection.getHeaderFields();
        // Only a header literally named Status counts, and the name match is case-sensitive; the
        // HTTP status line sits under a null key, which equals() skips without error.
        boolean auth = true;
        // matches() must cover the whole value, so the surrounding .* make this a contains test:
        // "401 Unauthorized" matches, while "401" alone does not.
        Pattern pattern = Pattern.compile(".*Unauthorized.*");
        for (String key : headers.keySet()) {
          if ("Status".equals(key)) {
            for (String value : headers.get(key)) {
              if (pattern.matcher(value).matches()) {// httpステータスコード401
                auth = false;
              }
            }
          }
        }
        if (!auth) {
          throw new GUMConnectException();
        }

        // Reached only when no Unauthorized status was found, so a rejected request never
        // initializes the target.
        ctl.init();

        is = new DataInputStream(connection.getInputStream());

        // read may fill less than the buffer, so readSize tells write how many bytes are valid: a
        // 10000-byte body read in full chunks arrives as 4096, 4096 and 1808 bytes, then -1 ends
        // the loop.
        byte[] data = new byte[4096];
        int readSize = 0;
        while (-1 != (readSize = is.read(data))) {
          ctl.write(data, readSize);
        }
        complete = true;
      } catch (IOException e) {
        // Failures while connecting or reading are logged with a timestamp and replaced by
        // GUMConnectException, so the caller gets no IOException detail.
        DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
        throw new GUMConnectException();
      } finally {
        // is stays null when the failure came before the stream opened; an error from close is
        // ignored so it cannot replace the exception already being thrown.
        if (is != null) {
          try {
            is.close();
          } catch (Exception e) {
          }
        }

        // Runs after success and after every failure.
        ctl.close();
      }
    }
  }

  /**
   * SSL接続するHttpsURLConnectionを作成
   * 
   * @param requestURL リクエスト先のURL
   * @return HttpsURLConnection
   * @throws GUMConnectException SSL接続ができなかった場合
   */
  private static HttpsURLConnection createSSLConnection(String requestURL)
      throws GUMConnectException {
    HttpsURLConnection connection;
    // URL接続クラス生成
    try {
      // requestURL must use the https scheme; any other scheme fails this cast with a
      // ClassCastException, which is not turned into GUMConnectException.
      connection = (HttpsURLConnection) new URL(requestURL).openConnection();
    } catch (IOException e) {
      DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
      throw new GUMConnectException();
    }

    //☆★☆★ SSL化の設定 ☆★☆★
    // サーバ証明書を既定のトラストストアで検証する設定
    connection.setSSLSocketFactory(createSSLFactory());

    // ホスト名検証の設定（証明書のホスト名が一致しない場合に呼ばれ、既定の検証に委ねる）
    connection.setHostnameVerifier(new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        // The default verifier is looked up at each check, so one installed later through
        // setDefaultHostnameVerifier still applies.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
      }
    });

    connection.setAllowUserInteraction(false);// URLの処理中にユーザとのやり取りを伴う動作をするか
    connection.setInstanceFollowRedirects(true);
    try {
      connection.setRequestMethod("GET");

    } catch (ProtocolException e) {
      DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
      throw new GUMConnectException();
    }

    return connection;
  }

  /**
   * サーバ証明書を既定のトラストストア（javax.net.ssl.trustStore）で検証する設定
   * 
   * @return SSLSocketFactory
   * @throws GUMConnectException
   */
  private static SSLSocketFactory createSSLFactory()
      throws GUMConnectException {
    TrustManager[] trustManagers =
        new TrustManager[] {new X509TrustManager() {
          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          @Override
          public void checkClientTrusted(
              X509Certificate[] certs,
              String authType) throws CertificateException {
          }

          @Override
          public void checkServerTrusted(
              X509Certificate[] certs,
              String authType) throws CertificateException {
            TrustManagerFactory tmf;
            try {
              // A null KeyStore makes the factory load the JVM's default trust store; the factory
              // is rebuilt on every handshake rather than cached.
              tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
              tmf.init((KeyStore) null);
            } catch (GeneralSecurityException e) {
              // Wrapping fits the interface's throws clause, so a setup failure aborts the
              // handshake as a certificate error.
              throw new CertificateException(e);
            }
            ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
          }
        }};

    //サーバー証明書検証の設定
    SSLContext sc = null;
    try {
      sc = SSLContext.getInstance("SSL");
      // No key managers are given, so no client certificate is offered.
      sc.init(null, trustManagers, new SecureRandom());
    } catch (NoSuchAlgorithmException e) {
      DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
      throw new GUMConnectException();
    } catch (KeyManagementException e) {
      DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
      throw new GUMConnectException();
    }

    return sc.getSocketFactory();
  }
}
