/*
 * Gson target for the file-location reply; an empty erro means success.
 */
package br.com.jalvimex.file;

public class DownloadFileJsonData {

    public String erro = null;
    public String filename;
    public String url;

}
