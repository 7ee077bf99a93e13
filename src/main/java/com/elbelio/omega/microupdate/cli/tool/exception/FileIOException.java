/*
 * Checked exception with no message or cause, thrown when opening, writing or closing the target
 * file fails.
 */
package com.elbelio.omega.microupdate.cli.tool.exception;

/**
 * ターゲットファイルの書き込み中にエラーが発生した場合の例外
 */
public class FileIOException extends Exception {

  private static final long serialVersionUID = 1L;
}
