/*
 * Tests the daily reminder. Opening the app must schedule a repeating wake-up alarm at 19:00, and
 * firing that alarm after the page has sent a summary decides whether a notification is posted.
 * Each test opens a fresh app in setUp, feeds summaries through AppAberto.progresso or the bridge,
 * fires the next scheduled alarm, and inspects the shadow notification manager. The multi-day test
 * clears the "avisou" preference before each simulated day, so a notice on one day does not
 * suppress the next day's check.
 */
package com.bravenex.quartz.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** O alarme diário chega ao Lembrete e avisa só nos dias marcados, uma vez por dia. */
@RunWith(RobolectricTestRunner.class)
public class LembreteTest {

    private AppAberto a;
    private ShadowAlarmManager alarmes;
    private NotificationManager nm;
    private ShadowNotificationManager avisos;

    @Before
    public void abrir() {
        a = new AppAberto();
        alarmes = shadowOf((AlarmManager) a.ctx.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) a.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        avisos = shadowOf(nm);
    }

    /** O alarme dispara como o sistema o dispararia. */
    private void disparar() {
        // Fires whatever alarm is next in the shadow queue, which delivers its PendingIntent;
        // idling lets the receiver's posted work finish.
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void abrirAgendaAChecagemDasDezenove() {
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarme.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarme.getIntervalMs());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarme.getTriggerAtMs());
        assertEquals(19, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        // A trigger at most one day ahead means the alarm is the next 19:00, whether that is today
        // or tomorrow.
        assertTrue(alarme.getTriggerAtMs() - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);
        Intent i = shadowOf(alarme.operation).getSavedIntent();
        assertEquals(Lembrete.CONFERIR, i.getAction());
        assertEquals(Lembrete.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void doisDiasSemEstudarAvisaUmaVez() throws Exception {
        // Last study two days ago, streak 3, next lesson "Funções", reminders on.
        a.progresso(2, 3, "Funções", 1);
        disparar();
        assertEquals(1, avisos.size());
        Notification n = avisos.getAllNotifications().get(0);
        assertEquals("lembretes", n.getChannelId());
        assertEquals("Bora para a próxima aula?", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Faz 2 dias desde o seu último estudo. Continue de onde parou: Funções.",
                n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notif, n.getSmallIcon().getResId());

        // Outra checagem no mesmo dia não avisa de novo.
        nm.cancelAll();
        disparar();
        assertEquals(0, avisos.size());
    }

    @Test
    public void soNosDiasMarcados() throws Exception {
        List<Integer> avisados = new ArrayList<>();
        String semanas = null;
        // Days 0 to 30 are tried one at a time. Notices are expected on days 2, 4 and 6 and then
        // weekly on 7, 14, 21 and 28, while days such as 1, 3, 5 and 8 through 13 stay silent.
        for (int d = 0; d <= 30; d++) {
            Resumo.prefs(a.ctx).edit().remove("avisou").commit();
            nm.cancelAll();
            a.progresso(d, 3, "Funções", 1);
            disparar();
            if (avisos.size() > 0) avisados.add(d);
            // Day 28 is the first gap shown in weeks, so its text is captured for the four-week
            // wording.
            if (d == 28) semanas = avisos.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
        }
        assertEquals(Arrays.asList(2, 4, 6, 7, 14, 21, 28), avisados);
        assertEquals("Faz 4 semanas sem estudar. Uma aula hoje já coloca você de volta no caminho.", semanas);
    }

    @Test
    public void semEstudoContaDesdeOPrimeiroResumo() throws Exception {
        // Seeds "primeiro" two days back and sends an empty ultimo, so the gap is counted from the
        // first summary; the empty prox selects the generic closing sentence instead of a lesson
        // name.
        Resumo.prefs(a.ctx).edit().putString("primeiro", AppAberto.diasAtras(2)).commit();
        a.ponte("progresso", "{\"ultimo\":\"\",\"prox\":\"\"}");
        disparar();
        assertEquals("Faz 2 dias desde o seu último estudo. Uma aula curta hoje já faz diferença.",
                avisos.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void lembretesDesligadosNaoAvisam() throws Exception {
        // lembretes 0 turns reminders off, so even a two-day gap that would otherwise notify stays
        // silent.
        a.progresso(2, 3, "Funções", 0);
        disparar();
        assertEquals(0, avisos.size());
    }

    @Test
    public void aoLigarOAparelhoAgendaDeNovo() {
        // Unlike peek, getNextScheduledAlarm removes the alarm from the shadow queue, leaving
        // none, so only the boot broadcast can schedule one again.
        alarmes.getNextScheduledAlarm();
        assertEquals(0, alarmes.getScheduledAlarms().size());
        // setPackage limits delivery to this app's own receivers.
        a.ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(a.ctx.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(alarmes.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Lembrete.CONFERIR, i.getAction());
    }
}
