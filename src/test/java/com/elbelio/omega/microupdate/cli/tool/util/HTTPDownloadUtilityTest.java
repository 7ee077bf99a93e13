/*
 * Tests HTTPDownloadUtility.httpsDownload against a local HTTPS server started as a child java
 * process running stubs/GumServer.java. setUp writes 10000 random bytes as a.bin in a temporary
 * folder and starts one server for that folder. It then trusts the server's keystore
 * target/gum.p12 through the javax.net.ssl system properties. Extra servers started by tests are
 * kept in servers and destroyed after the class. The tests check a full byte-for-byte round trip,
 * and which failures surface as GUMConnectException and which as FileIOException.
 */
package com.elbelio.omega.microupdate.cli.tool.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.elbelio.omega.microupdate.cli.tool.ctl.FileIOController;
import com.elbelio.omega.microupdate.cli.tool.exception.FileIOException;
import com.elbelio.omega.microupdate.cli.tool.exception.GUMConnectException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GUMのスタンドイン（stubs/GumServer.java）を子プロセスで起動し、httpsDownloadを試験する
 */
public class HTTPDownloadUtilityTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static final List<Process> servers = new ArrayList<>();

  private static final byte[] data = new byte[10000];

  private static String baseURL;

  @BeforeClass
  public static void setUp() throws IOException {
    new Random().nextBytes(data);
    Files.write(new File(folder.getRoot(), "a.bin").toPath(), data);
    baseURL = startGum();
    // スタンドインの自己署名証明書を信頼する
    System.setProperty("javax.net.ssl.trustStore", "target/gum.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  @AfterClass
  public static void tearDown() {
    for (Process server : servers) {
      server.destroy();
    }
  }

  /** スタンドインを起動し、配信するベースURLを返す */
  private static String startGum(String... options) throws IOException {
    // Port 0 lets the server pick a free port. The server prints its base URL as the first line of
    // its output after it starts, so readLine also waits until the server is ready.
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "stubs/GumServer.java", folder.getRoot().getPath(), "0"));
    command.addAll(Arrays.asList(options));
    Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    servers.add(server);
    return new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
  }

  private static void download(String url, String target) throws Exception {
    HTTPDownloadUtility.httpsDownload(url, new FileIOController(new File(folder.getRoot(), target).getPath()));
  }

  @Test
  public void downloadsFileLargerThanOneRead() throws Exception {
    download(baseURL + "a.bin", "out.bin");
    assertArrayEquals(data, Files.readAllBytes(new File(folder.getRoot(), "out.bin").toPath()));
  }

  @Test
  public void unauthorizedCreatesNoFile() throws Exception {
    String url = startGum("--unauthorized") + "a.bin";
    assertThrows(GUMConnectException.class, () -> download(url, "unauthorized.bin"));
    // The file must not exist, so the 401 has to be detected before the FileIOController is
    // opened.
    assertFalse(new File(folder.getRoot(), "unauthorized.bin").exists());
  }

  @Test
  public void missingNameOrClosedPortFails() {
    assertThrows(GUMConnectException.class, () -> download(baseURL + "none.bin", "none.bin"));
    // Nothing is expected to listen on port 1, so the connection itself fails.
    assertThrows(GUMConnectException.class, () -> download("https://localhost:1/a.bin", "closed.bin"));
  }

  @Test
  public void wrongHostOrUntrustedCertificateFails() {
    // The address reaches the same server, but its certificate is issued for CN=localhost, so the
    // host name check is expected to fail.
    assertThrows(GUMConnectException.class,
        () -> download(baseURL.replace("localhost", "127.0.0.1") + "a.bin", "host.bin"));
    System.clearProperty("javax.net.ssl.trustStore");
    try {
      assertThrows(GUMConnectException.class, () -> download(baseURL + "a.bin", "untrusted.bin"));
    } finally {
      // Restored in finally so later tests still trust the server whatever this assertion does.
      System.setProperty("javax.net.ssl.trustStore", "target/gum.p12");
    }
  }

  @Test
  public void missingTargetFolderFails() {
    // The parent folder does not exist, so opening the file fails in init and must surface as
    // FileIOException rather than a GUM error.
    assertThrows(FileIOException.class, () -> download(baseURL + "a.bin", "no/such/out.bin"));
  }
}
