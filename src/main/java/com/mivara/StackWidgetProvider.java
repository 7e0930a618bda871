/*
 * Fills every instance of the home-screen widget with the names of the locks listed in the
 * "widget" preference of the "devismes" file, one name per line. Each name is read from the MAC
 * plus "nom", and the MAC itself is shown when no name is stored.
 */
package com.mivara;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Widget de l'écran d'accueil : montre les noms des serrures cochées dans "Mes serrures"
 * (préférence "widget", MAC;MAC;…).
 */
public class StackWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("devismes", Context.MODE_PRIVATE);
        StringBuilder noms = new StringBuilder();
        // An absent preference splits into a single empty piece, which the empty check skips, so
        // the widget then shows empty text.
        for (String mac : sharedpreferences.getString("widget", "").split(";")) {
            if (!mac.equals("")) {
                noms.append(sharedpreferences.getString(mac + "nom", mac)).append("\n");
            }
        }
        for (int appWidgetId : appWidgetIds) {
            RemoteViews vues = new RemoteViews(context.getPackageName(), R.layout.widget_serrures);
            // trim drops the newline added after the last name; the same text is reused for every
            // widget id.
            vues.setTextViewText(R.id.text, noms.toString().trim());
            appWidgetManager.updateAppWidget(appWidgetId, vues);
        }
    }
}
