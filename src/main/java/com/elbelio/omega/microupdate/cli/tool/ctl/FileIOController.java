/*
 * Wraps one output file for a download: construct it with a path, call init to open the file, then
 * write for each chunk and close at the end. Each I/O failure is logged with a timestamp through
 * DownloadMicroUpdateTool and rethrown as a FileIOException with no message or cause, so callers
 * see only the exception type.
 */
package com.elbelio.omega.microupdate.cli.tool.ctl;

import com.elbelio.omega.microupdate.cli.tool.exception.FileIOException;
import com.elbelio.omega.microupdate.cli.tool.main.DownloadMicroUpdateTool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ターゲットファイルへの書き込みを制御するコントローラクラス
 */
public class FileIOController {

  /**
   * ターゲットファイルのパス
   */
  private String path;

  /**
   * ターゲットファイルへの出力ストリーム（init()前はnull）
   */
  private OutputStream os;

  /**
   * @param path ターゲットファイルのパス
   */
  public FileIOController(String path) {
    this.path = path;
  }

  /**
   * ターゲットファイルを書き込み用に開く（存在しなければ作成し、存在すれば空にする）
   * 
   * @throws FileIOException ファイルを開けない場合
   */
  public void init() throws FileIOException {
    try {
      // FileOutputStream truncates an existing file here, before any data has been written.
      os = new FileOutputStream(path);
    } catch (IOException e) {
      DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
      throw new FileIOException();
    }
  }

  /**
   * データの先頭readSizeバイトをターゲットファイルに書き込む
   * 
   * @param data データ
   * @param readSize 書き込むバイト数
   * @throws FileIOException 書き込みができない場合
   */
  public void write(byte[] data, int readSize) throws FileIOException {
    try {
      // Calling write before init throws NullPointerException rather than FileIOException, because
      // os is still null.
      os.write(data, 0, readSize);
    } catch (IOException e) {
      DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
      throw new FileIOException();
    }
  }

  /**
   * ターゲットファイルを閉じる（init()前は何もしない）
   * 
   * @throws FileIOException 閉じることができない場合
   */
  public void close() throws FileIOException {
    if (os == null) {
      return;
    }
    try {
      os.close();
    } catch (IOException e) {
      DownloadMicroUpdateTool.printStackTraceWithTimeStamp(e);
      throw new FileIOException();
    }
  }
}
