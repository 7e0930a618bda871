/*
 * Receives a record shared by QRCode_Generation. It shows two random four-digit codes for the
 * sender to type, scans the QR code with the camera, decrypts the text and stores what it carries
 * in shared preferences. onCreate makes the codes and asks for camera permission. scanQR toggles a
 * single reusable scanner view in and out of contentFrame, and scan_launched tells onResume
 * whether to restart the camera. When a code is read, handleResult ends the scan and calls
 * dechiffrementdonnees, which decrypts with the displayed codes, splits the fields, re-encrypts a
 * reformatted record under a key taken from the stored "mac" preference, and saves it under keys
 * prefixed with mac_serrure.
 */
package com.mivara;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Implementing ResultHandler lets the scanner view call handleResult on this activity once scanQR
 * has registered it.
 */
public class QRCode_Reception extends Activity implements ZXingScannerView.ResultHandler {

    /**
     * Created once in onCreate and reused; it is attached to contentFrame only while a scan is
     * running.
     */
    private ZXingScannerView mScannerView;

    // Internal members
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedpreferences;
    private Context context;
    private TextView info;
    private Button scanner;
    private static final String TAG = "QRCode_Reception";
    private TextView tvcode1;
    private TextView tvcode2;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * request.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 8;
    /**
     * Set once in onCreate and shown in tvcode1 and tvcode2. dechiffrementdonnees rebuilds the
     * decryption key from them, so the sender must type these exact values.
     */
    private int randn1 = 0 ;
    private int randn2 = 0;
    /**
     * True exactly while the scanner view sits in contentFrame. scanQR flips it, handleResult
     * clears it, and onResume reads it.
     */
    private boolean scan_launched = false;
    private ViewGroup contentFrame;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_reception); //set show layout

        // Préparation de l'action bar
        context = this;
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.menu_scan_actionbar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText("Reception d'un QRCode");
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        ImageView retour = (ImageView) mCustomView.findViewById(R.id.retour);
        retour.setImageResource(R.mipmap.ic_retour);
        retour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The same preferences file that QRCode_Generation reads, so the "mac" value and the
        // per-entry keys are shared between both screens.
        sharedpreferences = getSharedPreferences("devismes", Context.MODE_PRIVATE);
        // One editor is kept for the whole activity; its puts are written only when commit is
        // called.
        editor = sharedpreferences.edit();

        tvcode1 = (TextView)findViewById(R.id.tvcode1);
        tvcode2 = (TextView)findViewById(R.id.tvcode2);
        scanner = (Button)findViewById(R.id.scanner);
        info = (TextView)findViewById(R.id.textview);
        contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        mScannerView = new ZXingScannerView(this);
        scanner.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   scanQR(view);
               }
           }
        );

        // Génération des codes pour le chiffrement.
        SecureRandom rand = new SecureRandom();
        // nextInt(8999) returns 0 to 8998, so each code falls between 1000 and 9998 and always has
        // exactly four digits, the length the sending screen requires.
        randn1 = rand.nextInt(8999) + 1000;
        tvcode1.setText(""+randn1);

        SecureRandom rand1 = new SecureRandom();
        randn2 = rand1.nextInt(8999) + 1000;
        tvcode2.setText(""+randn2);

        // Vérifier les permissions
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);

            }
        }
    }


    /**
     * The result only produces a toast. Scanning is not started here and must still be triggered
     * with the scanner button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission autorisée", Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(this, "L'usage de la caméra est nécessaire pour le scan de QR CODE.", Toast.LENGTH_SHORT).show();
                }

                return;
            }
        }
    }

    /**
     * The first press adds the view, registers this activity as handler and starts the camera. The
     * second press stops the camera, removes the view and restores the button label.
     */
    public void scanQR(View v) {
        if(!scan_launched){
            scan_launched = true;
            contentFrame.addView(mScannerView);
            mScannerView.setResultHandler(this);
            mScannerView.setAspectTolerance(0.2f);
            mScannerView.startCamera();
            info.setText("");
            scanner.setText("Arrêter le scan");
        }else{
            scanner.setText("Scanner QR Code");
            scan_launched = false;
            mScannerView.stopCamera();
            contentFrame.removeView(mScannerView);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause; onResume restarts it only if a scan was in
        // progress.
        mScannerView.stopCamera();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (scan_launched) mScannerView.startCamera(); // la caméra ne sert que pendant un scan lancé
    }
    @Override
    public void handleResult(Result rawResult) {
        // Ce qui suit se déclenche quand un qr code est scanné.
        scan_launched = false;
        // Tearing down the scanner here means each scan delivers at most one result; another press
        // is needed to read again.
        mScannerView.stopCamera();
        contentFrame.removeView(mScannerView);
        scanner.setText("Scanner QR Code");
        // BadPaddingException and InvalidKeyException show the wrong-code message; the other
        // crypto exceptions are only logged and leave info unchanged.
        try {
            dechiffrementdonnees(rawResult.getText());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
            info.setText("Votre identifiant est incorrect.\nLe code qui a été saisi est différent du code généré.");

        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            info.setText("Votre identifiant est incorrect.\nLe code qui a été saisi est différent du code généré.");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * Crypto exceptions from decryption propagate to handleResult. Anything thrown after
     * decryption is caught at the end and reported with the same wrong-code text.
     */
    private void dechiffrementdonnees(String messagechiffre) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {

        String plainText = messagechiffre;
        String IV = "0000000000000000";
        // The key is randn2 then randn1. With randn1 1234 and randn2 5678 it is "56781234", the
        // same string QRCode_Generation forms from code2 + code1 when the displayed codes are
        // typed into the matching fields.
        String Key = ""+randn2+randn1;


        CryptLib _crypt = new CryptLib();
        String decryptedString = _crypt.decryptSimple(plainText,Key,IV);

        try{
            String message = decryptedString;
            // Fields 0 to 5 are always present. Mode "00" adds the weekdays at 6 and the key at 7;
            // other modes put the key at 6. A record with too few fields throws
            // ArrayIndexOutOfBoundsException, which the catch below handles.
            String messagedecoupe[]= message.toString().split("!");

            Log.i(TAG,"qr code message");
            String mac_admin_donateur = messagedecoupe[0];
            String mac_serrure = messagedecoupe[1];
            String mdp = messagedecoupe[2];
            String mode_message = messagedecoupe[3];
            String horaire_date_debut = messagedecoupe[4];
            String horaire_date_fin = messagedecoupe[5];
            String jours_de_la_semaine = "";
            String cle_ouverture;

            if(mode_message.equals("00")){
                jours_de_la_semaine = messagedecoupe[6];
                cle_ouverture = messagedecoupe[7];
            }
            else{
                cle_ouverture = messagedecoupe[6];
            }

            // Optionnel : si on n'a jamais connu la serrure j'enregistre sa MAC dans mes serrures
            if(sharedpreferences.getString(mac_serrure+"cle_temporaire", null) == null){
                if(sharedpreferences.getString("messerrures",null)==null){
                    editor.putString("messerrures",mac_serrure+";");
                    editor.commit();
                }
                else{
                    if(sharedpreferences.getString("messerrures",null).contains(mac_serrure)){
                        Toast.makeText(context,"Vous possédez déjà cette serrure.", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Not committed here; the commit after the droit check writes it along
                        // with the other puts.
                        editor.putString("messerrures",sharedpreferences.getString("messerrures",null)+mac_serrure+";");
                    }
                }
            }
            String message_clair;
            String adressemacuser;
            String key;
            String iv;
            String encryptedMessage;

            // Le message que je vais stocker avec la clé :

            if(mode_message.equals("00")){
                // Each date string is split into its first four characters and characters 4 to 11,
                // so it needs at least twelve: "AAAABBBBBBBB" gives "AAAA" and "BBBBBBBB". Shorter
                // values throw StringIndexOutOfBoundsException, which the catch below handles.
                message_clair = mac_admin_donateur +"!"+mdp+"!"+mode_message+"!"+horaire_date_debut.substring(0, 4)+"!"+horaire_date_debut.substring(4, 12)+"!"+horaire_date_fin.substring(0, 4) +"!"+horaire_date_fin.substring(4, 12)+"!"+jours_de_la_semaine+"!"+cle_ouverture;
            }
            else{
                message_clair = mac_admin_donateur+"!"+mdp+"!"+mode_message+"!"+horaire_date_debut.substring(0, 4)+"!"+horaire_date_debut.substring(4, 12)+"!"+horaire_date_fin.substring(0, 4) +"!"+horaire_date_fin.substring(4, 12)+"!" +cle_ouverture;
            }
            adressemacuser = sharedpreferences.getString("mac",null);
            // The storage key is the first 16 characters of the "mac" preference. A missing or
            // shorter value throws and ends in the wrong-code message.
            key = "" + adressemacuser.substring(0,16);
            iv = "0000000000000000";
            _crypt = new CryptLib();
            encryptedMessage = _crypt.encryptSimple(message_clair,key,iv);


            // A droit of 1 leaves the stored data as it is and only reports. Any other value,
            // including -1 for an unknown entry, overwrites cle_temporaire, sets droit to 2 and
            // names the entry.
            if(sharedpreferences.getInt(mac_serrure+"droit",-1)==1){
                info.setText("Vous êtes déjà administrateur de la serrure \n\""+mac_serrure+" \"\n\nElle apparaît dans la liste \"Mes serrures\".");

            }
            else{
                // Pas administrateur : on enregistre la clé temporaire reçue et la serrure dans la liste
                if(!sharedpreferences.getString("messerrures",null).contains(mac_serrure)){
                    // Checked again because the earlier block skips the list whenever a
                    // cle_temporaire already exists for this entry.
                    editor.putString("messerrures",sharedpreferences.getString("messerrures",null)+mac_serrure+";");
                }
                editor.putString(mac_serrure+"cle_temporaire",encryptedMessage);
                editor.putInt(mac_serrure+"droit",2);
                editor.putString(mac_serrure+"nom", "Serrure (partage)");
                info.setText("Vous venez de recevoir la clé d'ouverture de la serrure connectée ("+mac_serrure+"), celle ci s'est ajoutée à vos serrures et vous permet d'ores et déjà d'ouvrir ou de fermer la serrure connectée.");
            }
            // A single commit writes every pending put from both branches, including a list change
            // made in the earlier block.
            editor.commit();
        }catch(Exception e){
            e.printStackTrace();
            info.setText("Votre identifiant est incorrect.\nLe code qui a été saisi est différent du code généré.");
        }
    }
}
