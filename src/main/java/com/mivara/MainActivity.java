/*
 * Shows the "Mes serrures" list fragment, and puts one always-visible menu action in the action
 * bar that opens Enregistrement_Cloud.
 */
package com.mivara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Écran de lancement : la liste "Mes serrures". Le menu de la barre d'action ouvre la sauvegarde
 * Cloud.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Mes serrures");
        // After recreation, the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, MesSerrures_Fragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Sauvegarde Cloud").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has a single item, so any selection opens the cloud backup.
        startActivity(new Intent(this, Enregistrement_Cloud.class));
        return true;
    }
}
