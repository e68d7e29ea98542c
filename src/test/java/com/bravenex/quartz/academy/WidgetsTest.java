/*
 * Checks the two home-screen widgets against the summaries sent by the page. setUp opens the app
 * and places one WidgetOfensiva and one WidgetProgresso through the shadow AppWidgetManager, and
 * every progresso call must refresh both widgets' views. The helpers read a TextView's text or
 * sample one pixel of the flame image, so lit and unlit states are compared without knowing the
 * colors. The tests also cover manifest registration, streak wording, invalid JSON and tapping a
 * widget.
 */
package com.bravenex.quartz.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** O resumo enviado pela página aparece nos dois widgets colocados na tela inicial. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private AppAberto a;
    private ShadowAppWidgetManager tela;
    /**
     * These hold the widget ids returned by createWidget, which the helpers use to fetch each
     * widget's current view.
     */
    private int ofensiva, progresso;

    @Before
    public void colocar() {
        a = new AppAberto();
        tela = shadowOf(AppWidgetManager.getInstance(a.ctx));
        ofensiva = tela.createWidget(WidgetOfensiva.class, R.layout.widget_ofensiva);
        progresso = tela.createWidget(WidgetProgresso.class, R.layout.widget_progresso);
    }

    private String texto(int widget, int id) {
        return ((TextView) tela.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private int fogo(int widget) {
        // Pixel (24, 24) is only compared between calls, never against a fixed color; the bitmap
        // must be at least 25 by 25 pixels.
        return ((BitmapDrawable) ((ImageView) tela.getViewFor(widget).findViewById(R.id.wFogo)).getDrawable())
                .getBitmap().getPixel(24, 24);
    }

    @Test
    public void mostramOResumoEnviado() throws Exception {
        // O manifesto oferece os dois widgets à tela inicial, cada um com o seu provider XML.
        List<ResolveInfo> widgets = a.ctx.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(a.ctx.getPackageName()),
                PackageManager.GET_META_DATA);
        // Exactly two receivers in this package answer APPWIDGET_UPDATE, and each one's metadata
        // must point to the provider XML chosen by its class-name suffix.
        assertEquals(2, widgets.size());
        for (ResolveInfo w : widgets) {
            int xml = w.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            assertEquals(w.activityInfo.name.endsWith("Ofensiva") ? R.xml.widget_ofensiva : R.xml.widget_progresso, xml);
        }

        // Studied today with a streak of 5, so both widgets show 5, the path bar shows 40 out of
        // 100, and the goal bar shows 1 out of 3.
        a.progresso(0, 5, "Funções", 1);
        assertEquals("5", texto(ofensiva, R.id.wSeq));
        assertEquals("dias seguidos", texto(ofensiva, R.id.wSeqTxt));
        assertEquals("5", texto(progresso, R.id.wSeq));
        assertEquals("40%", texto(progresso, R.id.wPct));
        ProgressBar caminho = tela.getViewFor(progresso).findViewById(R.id.wBarraCaminho);
        assertEquals(40, caminho.getProgress());
        assertEquals(100, caminho.getMax());
        assertEquals("1 de 3 aulas", texto(progresso, R.id.wMeta));
        ProgressBar meta = tela.getViewFor(progresso).findViewById(R.id.wBarraMeta);
        assertEquals(1, meta.getProgress());
        assertEquals(3, meta.getMax());
        assertEquals("Próxima: Funções · Lógica", texto(progresso, R.id.wProx));
        int aceso = fogo(ofensiva);
        assertEquals(aceso, fogo(progresso));

        // Ontem: fogo apagado e o pedido para manter a ofensiva; sem próxima aula, a linha some.
        a.progresso(1, 1, "", 1);
        assertEquals("estude hoje para manter", texto(ofensiva, R.id.wSeqTxt));
        assertNotEquals(aceso, fogo(ofensiva));
        // An empty prox hides the line with GONE instead of showing an empty label.
        assertEquals(View.GONE, tela.getViewFor(progresso).findViewById(R.id.wProx).getVisibility());
    }

    @Test
    public void textosDaOfensiva() throws Exception {
        a.progresso(0, 1, "", 1);
        // A streak of 1 takes the singular wording.
        assertEquals("dia seguido", texto(ofensiva, R.id.wSeqTxt));
        // Dois dias sem estudar zeram a ofensiva.
        a.progresso(2, 4, "", 1);
        assertEquals("0", texto(ofensiva, R.id.wSeq));
        assertEquals("comece hoje", texto(ofensiva, R.id.wSeqTxt));
    }

    @Test
    public void jsonInvalidoMantemOQueHavia() throws Exception {
        a.progresso(0, 3, "Funções", 1);
        // Malformed JSON must leave both widgets showing the previous summary.
        a.ponte("progresso", "{quebrado");
        assertEquals("3", texto(progresso, R.id.wSeq));
        assertEquals("Próxima: Funções · Lógica", texto(progresso, R.id.wProx));
    }

    @Test
    public void tocarAbreOApp() {
        shadowOf(a.app.getApplication()).clearNextStartedActivities();
        // The click fires the root view's PendingIntent and idling delivers it; the start is
        // recorded on the application shadow, which was cleared first so the app's own launch does
        // not count.
        tela.getViewFor(ofensiva).findViewById(R.id.wRaiz).performClick();
        ShadowLooper.idleMainLooper();
        Intent aberto = shadowOf(a.app.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberto.getComponent().getClassName());
    }
}
