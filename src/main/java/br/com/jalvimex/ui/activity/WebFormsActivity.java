/*
 * Shows the registration web form in a WebView, built from this device's configuration, and moves
 * to the map once the form reports completion. onCreate sets up the view. openWebPage builds the
 * query URL and the page-finished hook that clears the first-access flag.
 */
package br.com.jalvimex.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.jalvimex.BuildConfig;
import br.com.jalvimex.R;
import br.com.jalvimex.core.objects.PontoConst;
import br.com.jalvimex.file.Configuration;

public class WebFormsActivity extends Activity {

    private final String baseUrl = "https://www.cadastro-remoto.example/Remoto/cadastro/?";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_froms);

        Intent intent = getIntent();
        // Without the extra, the first-access form is assumed.
        int formNumber = intent.getIntExtra(PontoConst.INTENT_WEBFORMS, PontoConst.INTENT_WEBFORMS_FIRSTACCESS);

        WebView myWebView = findViewById(R.id.webView);
        WebSettings settings = myWebView.getSettings();
        // Scripts and DOM storage are turned on before any page loads.
        settings.setJavaScriptEnabled(true);
        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.getSettings().setDomStorageEnabled(true);


        openWebPage(formNumber);
    }

    private void openWebPage(int formNumber) {

        Context ctx = getApplicationContext();
        Configuration config = Configuration.getInstance(ctx);

        WebView myWebView = findViewById(R.id.webView);

        // Remote inspection of the page is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page whose URL holds cadastroFinalizado counts as completion. The
                // flag is saved and the map opens, while this activity stays on the stack.
                if (url.contains("cadastroFinalizado")) {
                    Configuration config = Configuration.getInstance();
                    config.jalviMex.firstAccess = false;
                    config.save(getApplicationContext());
                    Intent intent = new Intent(view.getContext(), MapsActivity.class);
                    startActivity(intent);
                }
                super.onPageFinished(view, url);

            }

        });

        // Both creation flags are S only for the first-access form and N otherwise, and config.id
        // fills both serial fields. On a 1080-pixel-wide screen, w is 1070.
        String url = baseUrl +
                "nr_serie=" + config.id +
                "&nr_navegador=" + config.id +
                "&criar_cad=" + ((formNumber == PontoConst.INTENT_WEBFORMS_FIRSTACCESS) ? "S" : "N") +
                "&criar_ass=" + ((formNumber == PontoConst.INTENT_WEBFORMS_FIRSTACCESS) ? "S" : "N") +
                "&device=Android" +
                "&d=" + config.CalculaD() +
                "&f=NR" +
                // The view is not laid out yet, and it fills the window's width.
                "&w=" + (getResources().getDisplayMetrics().widthPixels - 10);

        Log.d("String URL", url);

        myWebView.loadUrl(url);
    }
}
