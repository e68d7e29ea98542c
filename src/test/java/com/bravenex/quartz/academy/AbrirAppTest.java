/*
 * Checks the app's starting state through AppAberto: the loaded page and bridge, the window and
 * bar colors, window insets turned into root padding, and page console output forwarded to the
 * log. It also checks that the packaged page text references every bridge method and callback. A
 * second test walks every nested class of R by reflection and verifies that each int resolves back
 * to a resource with the same type and name.
 */
package com.bravenex.quartz.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** O app abre a página do pacote com a ponte, a cor de abertura e as margens das barras. */
@RunWith(RobolectricTestRunner.class)
public class AbrirAppTest {

    @Test
    public void abreAPaginaComAPonte() throws Exception {
        AppAberto a = new AppAberto();
        assertEquals("file:///android_asset/src/index.html", a.sw.getLastLoadedUrl());
        assertNotNull(a.sw.getJavascriptInterface("QuartzApp"));
        View raiz = (View) a.web.getParent();
        assertEquals(0xFF040406, ((ColorDrawable) raiz.getBackground()).getColor());
        assertEquals(0xFF040406, a.app.getWindow().getStatusBarColor());
        assertEquals(0xFF040406, a.app.getWindow().getNavigationBarColor());

        // As barras do sistema viram margem interna.
        raiz.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(1, 24, 3, 48)).build());
        // The insets are left 1, top 24, right 3 and bottom 48, so the root's top and bottom
        // padding must come straight from the system-window insets.
        assertEquals(24, raiz.getPaddingTop());
        assertEquals(48, raiz.getPaddingBottom());

        // O console da página vai para o log.
        a.sw.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("oi", "index.html", 7, ConsoleMessage.MessageLevel.LOG));
        // The expected log text is the message followed by its source and line in brackets, as in
        // "oi [index.html:7]".
        assertEquals("oi [index.html:7]", ShadowLog.getLogsForTag("Quartz").get(0).msg);

        // A página do apk chama cada método da ponte e define as funções que o app chama.
        String pagina;
        // Reads the asset through the app's own AssetManager, so the check runs against what is
        // packaged; try-with-resources closes the stream.
        try (InputStream in = a.app.getAssets().open("src/index.html")) {
            pagina = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String nome : new String[] {"QuartzApp.tema(", "QuartzApp.temFone(", "QuartzApp.progresso(",
                "QuartzApp.pedirNotificacoes(", "QuartzApp.podeSilenciar(", "QuartzApp.pedirSilencio(",
                "QuartzApp.silenciar(", "QuartzApp.telaCheia(", "window.quartzFone", "window.quartzRetorno",
                "window.quartzVoltar", "type=\"file\"", "href=\"https://"}) {
            // This is a plain substring search, so it proves each name appears in the page text,
            // not that it runs; the failure message is the missing name.
            assertTrue(nome, pagina.contains(nome));
        }
    }

    /** Cada número de R.java aponta para o recurso de mesmo tipo e nome no apk. */
    @Test
    public void rBateComOApk() throws Exception {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        int vistos = 0;
        for (Class<?> tipo : R.class.getDeclaredClasses()) {
            for (Field f : tipo.getDeclaredFields()) {
                // getResourceName returns package:type/name, so a field R.drawable.notif must
                // resolve to com.bravenex.quartz.academy:drawable/notif.
                assertEquals("com.bravenex.quartz.academy:" + tipo.getSimpleName() + "/" + f.getName(),
                        res.getResourceName(f.getInt(null)));
                vistos++;
            }
        }
        // The total is fixed, so adding or removing any field in R fails this test until the count
        // is updated.
        assertEquals(22, vistos);
    }
}
