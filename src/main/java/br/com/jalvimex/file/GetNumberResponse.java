/*
 * Gson target for the token-validation reply; only STATUS is read.
 */
package br.com.jalvimex.file;

public class GetNumberResponse {

    public String NUNSERIE;
    public String TOKEN;
    public String AUTORIZACAO;
    public String STATUS;

}
