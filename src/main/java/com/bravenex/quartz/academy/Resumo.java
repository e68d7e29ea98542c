/*
 * Stores a progress summary that arrives as JSON in private preferences and derives from it the
 * streak, the days without study and today's lessons. These values feed two home-screen widgets
 * and a daily reminder. guardar writes the preferences and then repaints both widgets through
 * atualizarWidgets, and viewOfensiva and viewProgresso build their views by reading that same
 * storage. agendar sets an inexact daily alarm near 19:00 that broadcasts Lembrete.CONFERIR.
 * conferir refreshes the widgets and may post one notification through avisar, recording the date
 * in "avisou" so a second check on the same day posts nothing.
 */
package com.bravenex.quartz.academy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * O resumo do progresso guardado no aparelho: chega em JSON e abastece os widgets, o cálculo
 * dos dias sem estudar e a checagem que dispara o aviso.
 */
final class Resumo {

    private Resumo() {}

    /**
     * Channel id used both when the channel is created and when notifications are built on Android
     * O and later.
     */
    static final String CANAL = "lembretes";

    /** Hora do dia em que o aviso costuma bater, quando o aluno não estudou. */
    private static final int HORA_DO_AVISO = 19;

    /**
     * Every read and write in this class goes through this single private file, so the stored
     * summary, the widgets and the reminder check all share one state.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("resumo", Context.MODE_PRIVATE);
    }

    /** Guarda o resumo enviado pelo app e repinta os widgets. */
    static void guardar(Context ctx, String json) {
        try {
            // Malformed JSON throws here, and the catch below drops it, so nothing is written, but
            // the widgets are still repainted from the values stored before.
            JSONObject o = new JSONObject(json);
            SharedPreferences.Editor ed = prefs(ctx).edit();
            ed.putString("dia", o.optString("dia"));
            ed.putString("ultimo", o.optString("ultimo"));
            ed.putInt("seq", o.optInt("seq"));
            ed.putInt("aulas", o.optInt("aulas"));
            // The goal is clamped to at least 1, and a missing value becomes 2: for example 0 or
            // -3 is stored as 1, which keeps the goal bar's maximum above zero.
            ed.putInt("meta", Math.max(1, o.optInt("meta", 2)));
            ed.putInt("pct", o.optInt("pct"));
            ed.putString("prox", o.optString("prox"));
            ed.putString("curso", o.optString("curso"));
            // Reminders count as on only when the field is exactly 1; a missing field defaults to
            // 1, while 0 or 2 turns them off.
            ed.putBoolean("lembretes", o.optInt("lembretes", 1) == 1);
            // A data do primeiro resumo fica gravada só na primeira vez — a partir dela
            // conta os dias sem estudar quando ainda não há "último estudo".
            if (!prefs(ctx).contains("primeiro")) {
                ed.putString("primeiro", hoje());
            }
            // apply writes to disk in the background but updates the in-memory values at once, so
            // atualizarWidgets below already sees the new summary.
            ed.apply();
        } catch (Exception ignored) {
        }
        atualizarWidgets(ctx);
    }

    static String hoje() {
        // Uses the device's default time zone; the format matches what diasDesde parses and what
        // aulasHoje compares against the stored "dia".
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Dias corridos entre a data (yyyy-MM-dd) e hoje; -1 se não houver data válida. */
    static int diasDesde(String ymd) {
        if (ymd == null || ymd.isEmpty()) return -1;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = f.parse(ymd);
            Date h = f.parse(hoje());
            // Both dates parse to local midnight, so the gap is whole days except across a
            // daylight-saving shift, where it is 23 or 25 hours; rounding turns 0.958 or 1.042
            // into 1. A date three days back gives 3.
            return (int) Math.round((h.getTime() - d.getTime()) / 86400000.0);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Há quantos dias o aluno não estuda. Sem nenhum estudo, conta desde o primeiro resumo guardado. */
    static int diasSemEstudar(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        String ref = sp.getString("ultimo", "");
        // With no study yet, counting falls back to the first summary date; if both are empty,
        // diasDesde returns -1, which matches none of conferir's trigger days.
        if (ref.isEmpty()) ref = sp.getString("primeiro", "");
        return diasDesde(ref);
    }

    static int ofensiva(Context ctx) {
        int ultimo = diasDesde(prefs(ctx).getString("ultimo", ""));
        // The stored streak counts only if the last study was today or yesterday. With seq 5, a
        // last study yesterday shows 5, while one two days ago or no date at all (-1) shows 0.
        return (ultimo == 0 || ultimo == 1) ? prefs(ctx).getInt("seq", 0) : 0;
    }

    static boolean estudouHoje(Context ctx) {
        return diasDesde(prefs(ctx).getString("ultimo", "")) == 0;
    }

    static int aulasHoje(Context ctx) {
        // The lesson count belongs to the day stored in "dia"; when that day is not today, the
        // count is stale and 0 is shown instead.
        return hoje().equals(prefs(ctx).getString("dia", "")) ? prefs(ctx).getInt("aulas", 0) : 0;
    }

    /** Abre o app ao tocar no widget ou na notificação. */
    static PendingIntent abrirApp(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes both widgets and the notification share
        // one PendingIntent; FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void atualizarWidgets(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // Each provider is updated only when it has placed instances, and each gets its own view
        // because the two layouts differ.
        int[] ofe = mgr.getAppWidgetIds(new ComponentName(ctx, WidgetOfensiva.class));
        if (ofe.length > 0) mgr.updateAppWidget(ofe, viewOfensiva(ctx));
        int[] prog = mgr.getAppWidgetIds(new ComponentName(ctx, WidgetProgresso.class));
        if (prog.length > 0) mgr.updateAppWidget(prog, viewProgresso(ctx));
    }

    private static String dias(int n) {
        // Only exactly 1 is singular, so a streak of 0 reads "dias seguidos".
        return n == 1 ? "dia seguido" : "dias seguidos";
    }

    static RemoteViews viewOfensiva(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_ofensiva);
        int seq = ofensiva(ctx);
        boolean hoje = estudouHoje(ctx);
        v.setImageViewResource(R.id.wFogo, hoje ? R.drawable.fogo_aceso : R.drawable.fogo_apagado);
        v.setTextViewText(R.id.wSeq, String.valueOf(seq));
        // Studied today shows the day count; otherwise a live streak (seq 3, last study yesterday)
        // asks to keep it, and a zero streak invites starting.
        v.setTextViewText(R.id.wSeqTxt, hoje ? dias(seq) : (seq > 0 ? "estude hoje para manter" : "comece hoje"));
        v.setOnClickPendingIntent(R.id.wRaiz, abrirApp(ctx));
        return v;
    }

    static RemoteViews viewProgresso(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_progresso);
        int seq = ofensiva(ctx);
        int pct = sp.getInt("pct", 0);
        int meta = sp.getInt("meta", 2);
        int aulas = aulasHoje(ctx);

        v.setImageViewResource(R.id.wFogo, estudouHoje(ctx) ? R.drawable.fogo_aceso : R.drawable.fogo_apagado);
        v.setTextViewText(R.id.wSeq, String.valueOf(seq));
        v.setTextViewText(R.id.wPct, pct + "%");
        // pct is drawn against a fixed maximum of 100 exactly as stored.
        v.setProgressBar(R.id.wBarraCaminho, 100, pct, false);
        // A meta diária tem sua própria barra: vai até o número da meta, não até 100%.
        v.setTextViewText(R.id.wMeta, Math.min(aulas, meta) + " de " + meta + (meta == 1 ? " aula" : " aulas"));
        // The count is capped at the goal: with goal 2 and 3 lessons, the text reads "2 de 2
        // aulas" and the bar is full.
        v.setProgressBar(R.id.wBarraMeta, meta, Math.min(aulas, meta), false);

        String prox = sp.getString("prox", "");
        // The next-lesson line is hidden when empty, and the course is appended only when it is
        // non-empty.
        if (prox.isEmpty()) {
            v.setViewVisibility(R.id.wProx, View.GONE);
        } else {
            v.setViewVisibility(R.id.wProx, View.VISIBLE);
            String curso = sp.getString("curso", "");
            v.setTextViewText(R.id.wProx, "Próxima: " + prox + (curso.isEmpty() ? "" : " · " + curso));
        }
        v.setOnClickPendingIntent(R.id.wRaiz, abrirApp(ctx));
        return v;
    }

    /** Marca a checagem diária perto das 19h, repetindo a cada dia de forma inexata. */
    static void agendar(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, HORA_DO_AVISO);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // If 19:00 today is already here or past, the first trigger moves to tomorrow: called at
        // 20:10 it fires tomorrow at 19:00, called at 08:00 it fires today.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);
        Intent i = new Intent(ctx, Lembrete.class).setAction(Lembrete.CONFERIR);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
        // call, so scheduling again replaces the alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Being inexact, delivery may drift from 19:00; RTC_WAKEUP wakes the device when the alarm
        // is delivered.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /** Uma mensagem por dia, e só nos dias marcados (2, 4, 6, 7, 14, 21, 28 sem estudar). */
    static void conferir(Context ctx) {
        // Widgets are refreshed before the early returns, so each daily check keeps the flame and
        // streak current even when no reminder is posted.
        atualizarWidgets(ctx);
        SharedPreferences sp = prefs(ctx);
        if (!sp.getBoolean("lembretes", true)) return;
        String hoje = hoje();
        if (hoje.equals(sp.getString("avisou", ""))) return;

        int d = diasSemEstudar(ctx);
        String prox = sp.getString("prox", "");
        String titulo, texto;
        // Only these day counts post anything; 0, 1, 3, 5, -1 and the others return below without
        // a notification.
        if (d == 2 || d == 4 || d == 6) {
            titulo = "Bora para a pr\u00f3xima aula?";
            if (d == 2) {
                texto = prox.isEmpty()
                        ? "Faz 2 dias desde o seu \u00faltimo estudo. Uma aula curta hoje j\u00e1 faz diferen\u00e7a."
                        : "Faz 2 dias desde o seu \u00faltimo estudo. Continue de onde parou: " + prox + ".";
            } else if (d == 4) {
                // Day 4 replaces the shared title set just above.
                titulo = "Seu progresso est\u00e1 esperando voc\u00ea";
                texto = "Voc\u00ea j\u00e1 fez " + sp.getInt("pct", 0) + "% do caminho. Que tal 5 minutos de estudo hoje?";
            } else {
                titulo = "Que tal voltar hoje?";
                texto = prox.isEmpty()
                        ? "Abra o app e escolha uma aula. Pouco por dia j\u00e1 rende."
                        : "A pr\u00f3xima aula \u00e9 " + prox + ". Leva poucos minutos.";
            }
        } else if (d == 7 || d == 14 || d == 21 || d == 28) {
            titulo = "N\u00e3o perca o ritmo";
            // For 14, 21 and 28 days, integer division gives 2, 3 and 4 weeks.
            texto = (d == 7)
                    ? "J\u00e1 faz uma semana sem estudar. Volte hoje com uma aula r\u00e1pida e comece uma ofensiva nova."
                    : "Faz " + (d / 7) + " semanas sem estudar. Uma aula hoje j\u00e1 coloca voc\u00ea de volta no caminho.";
        } else {
            return;
        }
        avisar(ctx, titulo, texto);
        // The day is marked only after avisar returns; since avisar swallows a SecurityException,
        // a notification that failed still counts as sent today.
        sp.edit().putString("avisou", hoje).apply();
    }

    static void criarCanal(Context ctx) {
        // Channels exist only from Android O; repeating the call for an existing id keeps the
        // user's channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CANAL, "Lembretes de estudo", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Avisos para voltar a estudar quando voc\u00ea passa alguns dias sem abrir uma aula.");
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ch);
        }
    }

    static void avisar(Context ctx, String titulo, String texto) {
        criarCanal(ctx);
        // Before Android O the builder takes no channel.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, CANAL)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.notif)
                .setColor(0xFF2F6DFF)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(ctx));
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes a new reminder replace any earlier one still shown; if posting
            // throws a SecurityException, it is silently dropped.
            nm.notify(1, b.build());
        } catch (SecurityException ignored) {
        }
    }
}
