/*
 * Runs the app under Robolectric as a manual probe, not a check: it builds an AppAberto from the
 * optional link system property and prints the launch intent, the loaded URL, the bridge object,
 * the window and bar colors, the scheduled daily alarm, and the last script the WebView evaluated
 * before and after a simulated page-load completion. It asserts nothing, so it fails only if
 * opening the app throws.
 */
package com.bravenex.quartz.academy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * O início do app aqui, onde o Robolectric faz o papel do aparelho: abre a MainActivity como o
 * sistema abriria (ou com o link de -Dlink=quartzacademy://...), avisa o fim do carregamento da
 * página como a WebView avisaria (onPageFinished) e mostra o que o app montou.
 * Rodar: mvn -B test -Dtest=Abrir [-Dlink=quartzacademy://aula/2]
 */
@RunWith(RobolectricTestRunner.class)
public class Abrir {

    @Test
    public void abrir() {
        String link = System.getProperty("link", "");
        // An absent or empty property becomes null, which makes AppAberto open through the
        // launcher intent instead of an ACTION_VIEW link.
        AppAberto a = new AppAberto(link.isEmpty() ? null : link);
        System.out.println("Intent: " + a.app.getIntent());
        System.out.println("Página carregada: " + a.sw.getLastLoadedUrl());
        System.out.println("Ponte QuartzApp: " + a.sw.getJavascriptInterface("QuartzApp"));
        Window w = a.app.getWindow();
        // The casts require the WebView's parent to have a ColorDrawable background; any other
        // drawable throws ClassCastException here.
        System.out.printf("Cores: janela #%08X, barra de status #%08X, barra de navegação #%08X%n",
                ((ColorDrawable) ((ViewGroup) a.web.getParent()).getBackground()).getColor(),
                w.getStatusBarColor(), w.getNavigationBarColor());
        ShadowAlarmManager.ScheduledAlarm alarme =
                shadowOf((AlarmManager) a.ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Dividing the interval by 3600000 ms gives hours, so a daily repeat prints 24.
        System.out.println("Alarme diário: " + (alarme == null ? "nenhum"
                : new Date(alarme.getTriggerAtMs()) + ", a cada " + alarme.getIntervalMs() / 3600000 + " h, "
                        + shadowOf(alarme.operation).getSavedIntent()));
        System.out.println("Script entregue à página ao abrir: " + a.ultimoScript());
        // The second print differs from the first only when onPageFinished makes the activity
        // evaluate new script, such as a pending link callback.
        a.carregou();
        System.out.println("Script entregue à página ao fim do carregamento: " + a.ultimoScript());
    }
}
