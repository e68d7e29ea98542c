/*
 * Shared harness for the tests. The constructor resolves the launcher or link intent through the
 * package manager, installs the test WebView provider, drives MainActivity through setup, and
 * captures the WebView and its shadow. The other methods then act as the page or the WebView
 * would: carregou fires onPageFinished, ponte calls a bridge method by name, progresso sends a
 * summary JSON, and ultimoScript reads what the activity last evaluated. Each action drains the
 * main looper, so work posted to the UI thread has run before the test asserts.
 */
package com.bravenex.quartz.academy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** O app aberto como o sistema o abre, e a página do lado de lá da WebView. */
class AppAberto {
    final Context ctx = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controle;
    final MainActivity app;
    final WebView web;
    final ShadowWebView sw;

    /** Abre pelo ícone, ou pelo link quando há um. */
    AppAberto(String link) {
        // With no link, the package manager's launch intent is used; otherwise the intent is a
        // bare ACTION_VIEW with no component set.
        Intent intent = link == null
                ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // O manifesto decide qual atividade recebe o intent.
        ResolveInfo alvo = ctx.getPackageManager().resolveActivity(intent, 0);
        if (alvo == null) throw new AssertionError("nenhuma atividade do app recebe " + intent);
        // Pinning the resolved class name makes buildActivity start exactly the activity the
        // manifest routes this intent to.
        intent.setClassName(ctx, alvo.activityInfo.name);
        // Installed before setup, so the provider is already in place when the activity and its
        // WebView are created.
        ProvedorWebView.instalar();
        controle = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = controle.get();
        web = webDe(app);
        sw = shadowOf(web);
        ShadowLooper.idleMainLooper();
    }

    /** A WebView que a atividade pôs na sua raiz. */
    static WebView webDe(MainActivity app) {
        // Expects content view, then its first child container, then that container's first child
        // as the WebView; any other hierarchy throws ClassCastException or NullPointerException.
        return (WebView) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    AppAberto() {
        this(null);
    }

    /** A WebView avisa que a página terminou de carregar. */
    void carregou() {
        sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
    }

    /** A página chama QuartzApp.metodo(args), e o que vai para a thread da interface roda. */
    Object ponte(String metodo, Object... args) throws Exception {
        Object ponte = sw.getJavascriptInterface("QuartzApp");
        // Matching is by name only and the first public method found wins, so the args must fit
        // that method's parameters or invoke throws IllegalArgumentException.
        for (Method m : ponte.getClass().getMethods()) {
            if (m.getName().equals(metodo)) {
                m.setAccessible(true);
                Object r = m.invoke(ponte, args);
                // Bridge methods can post work to the main thread; idling runs it before the
                // result is returned.
                ShadowLooper.idleMainLooper();
                return r;
            }
        }
        throw new NoSuchMethodException(metodo);
    }

    /** A página envia o resumo: último estudo há n dias, 1 de 3 aulas hoje, 40% do curso. */
    void progresso(int estudouHa, int seq, String prox, int lembretes) throws Exception {
        // For example, progresso(2, 3, "Funções", 1) sends dia as today, ultimo as two days ago,
        // seq 3, aulas 1, meta 3, pct 40, prox "Funções", curso "Lógica" and lembretes 1.
        ponte("progresso", "{\"dia\":\"" + diasAtras(0) + "\",\"ultimo\":\"" + diasAtras(estudouHa) + "\",\"seq\":" + seq
                + ",\"aulas\":1,\"meta\":3,\"pct\":40,\"prox\":\"" + prox + "\",\"curso\":\"Lógica\",\"lembretes\":" + lembretes + "}");
    }

    /** A data de n dias atrás, no formato que a página envia. */
    static String diasAtras(int n) {
        // Uses the default time zone and the current clock, so n = 0 gives today and n = 2 gives
        // two calendar days back; Locale.US keeps the digits ASCII.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    String ultimoScript() {
        return sw.getLastEvaluatedJavascript();
    }
}
