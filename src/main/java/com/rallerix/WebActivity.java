/*
 * Shows a web page in an embedded WebView, with a progress bar and the page title added to the app
 * name in the title bar. Callers build the launch intent through createIntent or start, which also
 * write the address to a static field; below Lollipop loadUrlFromIntent loads only an address
 * matching that field and otherwise shows a warning that closes the screen. Page loads run both on
 * first creation and on each new intent, and a fixed set of address prefixes closes the activity
 * instead of loading.
 */
package com.rallerix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pl.rallerix.wicar.R;

public class WebActivity extends AppCompatActivity {
    /**
     * Shared by all instances and written only by createIntent; it is how the pre-Lollipop check
     * knows the intent came from this class.
     */
    private static String currentUrl;
    private ProgressBar progressBar;
    private WebView webView;

    private void onWarningDismissed( DialogInterface dialog, int which ) {
        dialog.dismiss();
        if ( !isFinishing() ) {
            finish();
        }
    }

    /**
     * Tworzy {@link Intent} uruchamiający aktywność <code>WebActivity</code>,
     * ktora ma wyświetlić podany w parametrze adres.
     *
     * @param activity Aktywność, w której ma zostać uruchomiona instrukcja
     * @param url      Adres strony do wyświetlenia
     */
    public static Intent createIntent( Activity activity, String url ) {
        currentUrl = url;
        Intent i = new Intent( activity, WebActivity.class );
        i.putExtra( "parUrl", url );
        // NEW_TASK lets the intent be started from any context, and a running instance may receive
        // later addresses through onNewIntent.
        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        return i;
    }

    /**
     * Uruchamia aktywność <code>WebActivity</code>, ktora ma wyświetlić podany w parametrze adres.
     *
     * @param activity Aktywność, w której ma zostać uruchomiona instrukcja
     * @param url      Adres strony do wyświetlenia
     */
    public static void start( Activity activity, String url ) {
        activity.startActivity( createIntent( activity, url ) );
    }

    private void loadUrlFromIntent() {
        String url = getIntent().getStringExtra( "parUrl" );

        // Below Lollipop only the address passed through createIntent is loaded.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            if ( !url.equals( currentUrl ) ) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
                dialogBuilder
                        .setTitle( android.R.string.dialog_alert_title )
                        .setMessage( R.string.web_activity_warning ).setPositiveButton( android.R.string.ok, this::onWarningDismissed
                );
                dialogBuilder.show();
                return;
            }
            // Clearing the field means an intent is accepted once; a later reload of the same
            // intent without a new createIntent call ends in the warning.
            currentUrl = null;
        }

        webView.loadUrl( url );
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_web );

        webView = (WebView) findViewById( R.id.otPrzegladarka );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setUseWideViewPort( true );
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setDomStorageEnabled( true );

        progressBar = (ProgressBar) findViewById( R.id.otPostep );

        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public void onProgressChanged( WebView view, int progress ) {
                // Progress runs from 0 to 100; at 100 the bar is hidden, below it the bar is shown
                // with the current value.
                if ( progress == 100 ) {
                    progressBar.setVisibility( View.GONE );
                } else {
                    progressBar.setProgress( progress );
                    progressBar.setVisibility( View.VISIBLE );
                }
            }


            @Override
            public void onReceivedTitle( WebView view, String title ) {
                setTitle( getString( R.string.nazwa_aplikacji ) + " - " + title );
            }
        } );

        webView.setWebViewClient( new WebViewClient() {
            private void closeIfNotFinishing() {
                if ( !isFinishing() ) {
                    finish();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // These prefixes mark the end of the flow; returning true stops the WebView from
                // loading them, and the close is posted so it runs after this callback returns.
                if ( url.startsWith( "about:blank" )
                        || url.startsWith( "http://www.invalid" )
                        || url.startsWith( "https://pay.bm.pl/confirmation/payment" ) ) {
                    view.post( () -> closeIfNotFinishing() );
                    return true;
                }
                return false;
            }
        } );


        // On recreation from saved state no page is loaded here.
        if ( savedInstanceState == null ) {
            loadUrlFromIntent();
        }
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );
        // Replacing the stored intent makes loadUrlFromIntent read the new address rather than the
        // one the activity was created with.
        setIntent( intent );
        loadUrlFromIntent();
    }
}
