/*
 * Hosts a bundled HTML app in a full-window WebView and links it to Android through the QuartzApp
 * bridge. The page drives the theme colors, fullscreen mode, notification permission requests, a
 * do-not-disturb focus mode and progress storage through Resumo. Native code pushes headphone
 * changes, deep links and back presses to the page by calling global functions (quartzFone,
 * quartzRetorno, quartzVoltar), each only if the page defines it. Focus mode saves the previous
 * interruption filter under "antes" in the "foco" preferences, restores it on stop or when
 * switched off, and reapplies focus on start. Deep links that arrive before the first page load
 * are held until onPageFinished.
 */
package com.bravenex.quartz.academy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String INICIO = "file:///android_asset/src/index.html";
    private static final String TAG = "Quartz";
    /**
     * Request code that ties the file chooser result back to the pending escolha callback.
     */
    private static final int ESCOLHER = 7;
    /**
     * Request code that identifies the notification permission result in
     * onRequestPermissionsResult.
     */
    private static final int AVISOS = 8;
    /**
     * Opaque ARGB colors: CLARO for the light theme, ESCURO for the dark theme, and ABERTURA as
     * the startup background until the page picks a theme.
     */
    private static final int CLARO = 0xFFF4F7FD;
    private static final int ESCURO = 0xFF04193A;
    private static final int ABERTURA = 0xFF040406;
    /**
     * Checked and requested only on TIRAMISU or later, as gated in pedirNotificacoes.
     */
    private static final String PERM_AVISOS = "android.permission.POST_NOTIFICATIONS";

    private WebView web;
    private FrameLayout raiz;
    /**
     * Focus mode as last requested by the page; kept so that onStop can restore the user's filter
     * and onStart can reapply focus.
     */
    private boolean silenciar = false;
    /**
     * Becomes true at the first onPageFinished and is never reset; until then, deep links wait in
     * retorno.
     */
    private boolean carregou = false;
    private String retorno = null;
    /**
     * Pending file chooser callback, answered once and then cleared.
     */
    private ValueCallback<Uri[]> escolha = null;
    /**
     * Kept so that onDestroy can unregister the same callback.
     */
    private AudioDeviceCallback fone = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        raiz = new FrameLayout(this);
        setContentView(raiz);
        // Pads the root by the system window insets so the WebView is not drawn under the bars,
        // then consumes the insets so children do not apply them again.
        raiz.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
        });
        // Startup color with escuro=true, so the system bar icons are light until the page calls
        // tema.
        aplicarCor(ABERTURA, true);
        criarWeb();
        vigiarFone();
        // Restores any filter that an earlier focus session saved but never restored.
        restaurarNotificacoes();
        Resumo.agendar(this);
        // Reuses the saved WebView history when there is a bundle and restoreState succeeds;
        // otherwise loads INICIO.
        if (salvo == null || web.restoreState(salvo) == null) web.loadUrl(INICIO);
        receber(getIntent());
    }

    private void vigiarFone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // With a null handler, callbacks arrive on the main looper; any added or removed
            // device resends the current headphone state.
            am.registerAudioDeviceCallback(fone = new AudioDeviceCallback() {
                public void onAudioDevicesAdded(AudioDeviceInfo[] a) { avisarFone(); }
                public void onAudioDevicesRemoved(AudioDeviceInfo[] a) { avisarFone(); }
            }, null);
        }
    }

    private void avisarFone() {
        // The boolean is concatenated into the script, so the page sees quartzFone(true) or
        // quartzFone(false).
        if (web != null)
            web.evaluateJavascript("window.quartzFone && quartzFone(" + foneConectado() + ")", null);
    }

    /**
     * Returns true if any output device is a wired, Bluetooth A2DP/SCO, BLE or USB headset; below
     * M it falls back to the older AudioManager checks. The bridge's temFone also calls it.
     */
    private boolean foneConectado() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] ds = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : ds) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
            }
            return false;
        }
        return am.isWiredHeadsetOn() || am.isBluetoothA2dpOn();
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent dados) {
        super.onActivityResult(pedido, resultado, dados);
        if (pedido == ESCOLHER && escolha != null) {
            // parseResult yields null on cancel; clearing escolha afterwards keeps a later chooser
            // from being answered twice.
            escolha.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultado, dados));
            escolha = null;
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        receber(i);
    }

    // Deep links are handed to the page, or kept until it has finished loading.
    private void receber(Intent i) {
        Uri u = i == null ? null : i.getData();
        // Only the quartzacademy scheme is handled; if a link is already pending, a newer one
        // replaces it.
        if (u != null && "quartzacademy".equals(u.getScheme())) {
            if (carregou) entregar(u.toString());
            else retorno = u.toString();
        }
    }

    private void entregar(String url) {
        // JSONObject.quote escapes quotes and backslashes, so the URL reaches the page as a single
        // string literal.
        web.evaluateJavascript("window.quartzRetorno && quartzRetorno(" + JSONObject.quote(url) + ")", null);
    }

    /**
     * Returns "indisponivel" below M, "sem-permissao" without policy access, and "ok" otherwise.
     */
    private String aplicarSilencio(boolean ligar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "indisponivel";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!nm.isNotificationPolicyAccessGranted()) return "sem-permissao";
        SharedPreferences p = getSharedPreferences("foco", MODE_PRIVATE);
        if (ligar) {
            // Saves the user's filter only when none is stored yet, so reapplying in onStart does
            // not overwrite it with ALARMS; commit writes it before the filter changes.
            if (!p.contains("antes"))
                p.edit().putInt("antes", nm.getCurrentInterruptionFilter()).commit();
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        } else {
            restaurarNotificacoes();
        }
        return "ok";
    }

    private void restaurarNotificacoes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        SharedPreferences p = getSharedPreferences("foco", MODE_PRIVATE);
        if (!p.contains("antes")) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // If access was revoked, the filter is not restored, yet the key is still removed
            // below, so the saved value is used at most once.
            if (nm.isNotificationPolicyAccessGranted())
                nm.setInterruptionFilter(p.getInt("antes", NotificationManager.INTERRUPTION_FILTER_ALL));
        } catch (Exception e) {}
        p.edit().remove("antes").commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the app gives back the user's filter; onStart saves it again and re-enters
        // focus.
        if (silenciar) restaurarNotificacoes();
    }

    @Override
    protected void onDestroy() {
        if (fone != null) ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterAudioDeviceCallback(fone);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (silenciar) aplicarSilencio(true);
    }

    private void aplicarTelaCheia(boolean ligar) {
        View visao = getWindow().getDecorView();
        int flags = visao.getSystemUiVisibility();
        if (ligar) {
            // Sticky immersive mode hides both bars, and the screen is kept on; switching off
            // clears both.
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        visao.setSystemUiVisibility(flags);
        if (ligar)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    private void criarWeb() {
        web = new WebView(this);
        web.setBackgroundColor(ABERTURA);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // Lets the page start audio without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        // Fixes text scaling at 100 percent, so the system font size does not resize the page.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        WebView.setWebContentsDebuggingEnabled(true);
        web.addJavascriptInterface(new Ponte(), "QuartzApp");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // On every page finish, a pending deep link is delivered once and then dropped.
                carregou = true;
                if (retorno != null) {
                    entregar(retorno);
                    retorno = null;
                }
            }
            // Only bundled pages stay in the WebView; anything else goes to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning false keeps bundled asset pages in the WebView. Other URLs go to
                // ACTION_VIEW, and a failure, such as no app to open them, is ignored while the
                // WebView stays put.
                if (url.startsWith("file:///android_asset/")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception e) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Log.d(TAG, m.message() + " [" + m.sourceId() + ":" + m.lineNumber() + "]");
                // Returning true stops the WebView's own console logging, so each message is
                // logged once with its source and line.
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Answers any earlier pending chooser with null before replacing it.
                if (escolha != null) escolha.onReceiveValue(null);
                escolha = cb;
                try {
                    startActivityForResult(params.createIntent(), ESCOLHER);
                } catch (Exception e) {
                    // If no activity accepts the chooser intent, the callback is dropped and false
                    // tells the WebView no chooser was shown.
                    escolha = null;
                    return false;
                }
                return true;
            }
        });
        raiz.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void aplicarCores(boolean escuro) {
        // Only "escuro" selects the dark color with light bar icons; any other name gives the
        // light theme.
        aplicarCor(escuro ? ESCURO : CLARO, escuro);
    }

    // A dark background gets light system bar icons, a light one dark icons.
    private void aplicarCor(int cor, boolean escuro) {
        raiz.setBackgroundColor(cor);
        Window w = getWindow();
        w.setStatusBarColor(cor);
        w.setNavigationBarColor(cor);
        // The light status bar flag needs M and the light navigation bar flag needs O; below M
        // only the colors change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int f = w.getDecorView().getSystemUiVisibility();
            if (escuro) f &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (escuro) f &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                else f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            w.getDecorView().setSystemUiVisibility(f);
        }
    }

    @Override
    public void onRequestPermissionsResult(int pedido, String[] qual, int[] r) {
        // Records whether the first result was a denial; an empty result, as on a cancelled
        // dialog, leaves the flag unchanged.
        if (pedido == AVISOS && r.length > 0)
            Resumo.prefs(this).edit().putBoolean("recusouAvisos", r[0] != PackageManager.PERMISSION_GRANTED).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Stores the WebView history that onCreate passes back to restoreState.
        web.saveState(b);
    }

    @Override
    public void onBackPressed() {
        // The result comes as a JSON string, so only "true" means the page handled the back press;
        // "false", also returned when quartzVoltar is absent, sends the task to the back instead
        // of finishing the activity.
        web.evaluateJavascript("window.quartzVoltar ? quartzVoltar() : false",
            new ValueCallback<String>() {
                public void onReceiveValue(String r) {
                    if (!"true".equals(r)) moveTaskToBack(true);
                }
            });
    }

    // Bridge exposed to the page as QuartzApp.
    private class Ponte {
        @JavascriptInterface
        public void tema(final String nome) {
            // Bridge calls run off the UI thread, so view and window changes are posted with
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() { aplicarCores("escuro".equals(nome)); }
            });
        }

        @JavascriptInterface
        public boolean temFone() {
            return foneConectado();
        }

        @JavascriptInterface
        public void progresso(String dados) {
            Resumo.guardar(MainActivity.this, dados);
        }

        @JavascriptInterface
        public void pedirNotificacoes(boolean forcar) {
            // Does nothing below TIRAMISU or when permission is already granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(PERM_AVISOS) == PackageManager.PERMISSION_GRANTED) return;
            SharedPreferences p = Resumo.prefs(MainActivity.this);
            // Without forcar, the request is made at most once.
            if (!forcar && p.getBoolean("pediuAvisos", false)) return;
            p.edit().putBoolean("pediuAvisos", true).apply();
            // Shows the system dialog when not forced, when a rationale is due, or when no denial
            // is recorded. A forced call after a denial with no rationale pending (rationale
            // false, recusouAvisos true) opens the app's notification settings instead.
            if (!forcar || shouldShowRequestPermissionRationale(PERM_AVISOS)
                    || !p.getBoolean("recusouAvisos", false)) {
                requestPermissions(new String[]{PERM_AVISOS}, AVISOS);
                return;
            }
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public String silenciar(boolean ligar) {
            // The flag is set even when the result is "sem-permissao", so onStart tries again
            // after access is granted.
            silenciar = ligar;
            return aplicarSilencio(ligar);
        }

        @JavascriptInterface
        public boolean podeSilenciar() {
            // True only on M or later with do-not-disturb policy access already granted.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
        }

        @JavascriptInterface
        public void pedirSilencio() {
            try {
                // Opens the policy access screen; failures are ignored and the page can check
                // podeSilenciar later.
                startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public void telaCheia(final boolean ligar) {
            runOnUiThread(new Runnable() {
                public void run() { aplicarTelaCheia(ligar); }
            });
        }
    }
}
