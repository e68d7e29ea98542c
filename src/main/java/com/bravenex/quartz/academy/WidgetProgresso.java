package com.bravenex.quartz.academy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Widget com a ofensiva, o progresso no caminho, a meta do dia e a próxima aula. */
public class WidgetProgresso extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Draws the same views the app pushes after saving, for every id at once.
        mgr.updateAppWidget(ids, Resumo.viewProgresso(ctx));
    }
}
