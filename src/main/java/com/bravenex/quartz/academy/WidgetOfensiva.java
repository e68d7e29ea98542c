/*
 * Streak-only home-screen widget: on each system update it pushes the view built by
 * Resumo.viewOfensiva to every listed instance.
 */
package com.bravenex.quartz.academy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Widget só com a ofensiva. */
public class WidgetOfensiva extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        mgr.updateAppWidget(ids, Resumo.viewOfensiva(ctx));
    }
}
