/*
 * Ends at once, with no transition, when the GPS or network location provider is on. Otherwise, it
 * asks the user to open the location settings, and it finishes whenever that dialog is dismissed.
 */
package com.mivara;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Lancée juste avant chaque scan : le scan BLE ne reçoit les annonces que si la localisation est
 * activée. Si elle l'est, l'activité se ferme aussitôt ; sinon elle propose de l'activer.
 */
public class LocSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough to skip the prompt.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            finish();
            // No transition, so the immediate finish is not visible.
            overridePendingTransition(0, 0);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Localisation désactivée")
                .setMessage("La recherche des serrures nécessite la localisation. Voulez-vous l'activer ?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog then dismisses, and its dismiss listener finishes this
                        // activity, so returning from the settings does not come back here.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Annuler", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
