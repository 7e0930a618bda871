package com.mivara;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

/**
 * Réception d'une clé par e-mail : les deux codes à donner à l'administrateur, comme pour le QR
 * code, puis le texte reçu par e-mail, collé, est déchiffré et stocké comme un QR code scanné.
 */
public class Email_Generation_Utilisateur extends QRCode_Reception {

    private EditText message;
    private Button valider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) getActionBar().getCustomView().findViewById(R.id.title_text)).setText("Réception par e-mail");
        message = new EditText(this);
        message.setHint("Collez ici le texte reçu par e-mail");
        ((ViewGroup) findViewById(R.id.content_frame)).addView(message);
        valider = (Button) findViewById(R.id.scanner);
        valider.setText("Valider");
    }

    /** Le bouton valide le texte collé au lieu de lancer la caméra. */
    @Override
    public void scanQR(View v) {
        if (message.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Veuillez coller le texte reçu par e-mail", Toast.LENGTH_SHORT).show();
            return;
        }
        handleResult(new Result(message.getText().toString().trim(), null, null, null));
        valider.setText("Valider");
    }
}
