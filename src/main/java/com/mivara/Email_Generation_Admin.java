/*
 * Lets the administrator pick one of their locks before sharing its key. It lists only the saved
 * locks marked with admin rights and a stored key, in a dialog that cannot be cancelled. Choosing
 * one starts QRCode_Generation_Plage_Validite with the lock address and the EMAIL flag. Both
 * choosing and cancelling close this activity.
 */
package com.mivara;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Partage d'une clé par e-mail : l'administrateur choisit une de ses serrures, puis passe par les
 * mêmes écrans que le partage par QR code (plage, code PIN, codes du destinataire) ; le texte
 * chiffré part dans une application d'e-mail au lieu d'être dessiné.
 */
public class Email_Generation_Admin extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Partage par e-mail");
        SharedPreferences sharedpreferences = getSharedPreferences("devismes", Context.MODE_PRIVATE);
        // Kept in step with libelles, so a list position indexes the matching address.
        final ArrayList<String> macs = new ArrayList<>();
        ArrayList<String> libelles = new ArrayList<>();
        String messerrures = sharedpreferences.getString("messerrures", null);
        // "messerrures" holds addresses each followed by ";": "AA;BB;" splits into "AA" and "BB",
        // since split drops the trailing empty field.
        if (messerrures != null && !messerrures.equals("")) {
            for (String mac : messerrures.split(";")) {
                // This is the same test Accueil uses to choose the admin key, so only locks that
                // can be shared are listed.
                if (sharedpreferences.getInt(mac + "droit", 0) == 1 && sharedpreferences.getString(mac + "cleouverture", null) != null) {
                    macs.add(mac);
                    // Each row shows the saved name over the address. A lock with no saved name
                    // shows "null".
                    libelles.add(sharedpreferences.getString(mac + "nom", null) + "\n" + mac);
                }
            }
        }

        final Dialog dialog_choix_serrure = new Dialog(this);
        dialog_choix_serrure.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_choix_serrure.setContentView(R.layout.dialog_email_choix_serrure);
        // With no cancel, only a list choice or Annuler leaves the dialog, and both finish the
        // activity. With no admin lock, the list is empty and only Annuler remains.
        dialog_choix_serrure.setCancelable(false);
        ListView listeserrures = (ListView) dialog_choix_serrure.findViewById(R.id.listeserrures);
        listeserrures.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, libelles));
        listeserrures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog_choix_serrure.dismiss();
                Intent intent = new Intent(Email_Generation_Admin.this, QRCode_Generation_Plage_Validite.class);
                intent.putExtra(QRCode_Generation_Plage_Validite.ADRESSE_SERRURE, macs.get(position));
                intent.putExtra(QRCode_Generation.EMAIL, true);
                startActivity(intent);
                // Finishing here keeps Back from returning to an empty activity.
                finish();
            }
        });
        Button annuler = (Button) dialog_choix_serrure.findViewById(R.id.annuler);
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_choix_serrure.dismiss();
                finish();
            }
        });
        dialog_choix_serrure.show();
    }
}
