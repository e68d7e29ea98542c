/*
 * Broadcast receiver: a CONFERIR action runs Resumo.conferir, while any other broadcast
 * reschedules through Resumo.agendar and then refreshes the app widgets.
 */
package com.bravenex.quartz.academy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Lembrete extends BroadcastReceiver {

    static final String CONFERIR = "com.bravenex.quartz.academy.CONFERIR";

    @Override
    public void onReceive(Context c, Intent i) {
        if (CONFERIR.equals(i.getAction())) {
            Resumo.conferir(c);
        } else {
            Resumo.agendar(c);
            Resumo.atualizarWidgets(c);
        }
    }
}
