/*
 * Builds a '!'-separated record from the launching intent's extras and the stored "mac"
 * preference. It encrypts the record with CryptLib, using a key made from two four-digit codes the
 * user types, and then passes the ciphertext on. onCreate reads the extras once, moves focus from
 * code1 to code2 after four characters, and wires the generer button, which runs the whole build,
 * encrypt and output sequence on each press. With the EMAIL extra set, the ciphertext goes out as
 * plain text through ACTION_SEND; otherwise encodeAsBitmap draws it as a QR code. QRCode_Reception
 * decrypts it with the same IV string and the two codes it displays.
 */
package com.mivara;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Classe pour afficher le qr code généré pour ajouter une nouvelle serrure
 */
public class QRCode_Generation extends Activity  {


    // Clés valeur pour transmettre les données de la première activité
    public static final String ADRESSE_SERRURE = "ADRESSE_SERRURE";
    /**
     * Each value is read once in onCreate with getStringExtra, which yields null for any key the
     * launching intent did not put.
     */
    public static final String CLE_OUVERTURE = "CLE_OUVERTURE";
    public static final String JOURS_DE_LA_SEMAINE = "JOURS_DE_LA_SEMAINE";
    public static final String DATE_HEURE_DEBUT = "DATE_HEURE_DEBUT";
    public static final String DATE_HEURE_FIN = "DATE_HEURE_FIN";
    public static final String MOT_DE_PASSE = "MOT_DE_PASSE";
    public static final String MODE = "";
    // Partage par e-mail (Email_Generation_Admin) : le texte chiffré part dans un e-mail au lieu d'être dessiné
    public static final String EMAIL = "EMAIL";

    // Internal members
    private Context context;
    private Button generer;
    private EditText code1;
    private EditText code2;
    private String TAG = "QRCode_Generation";


    // Données à transmettre (reçues en entrée)
    private String message;
    private String adresse_serrure;
    private String cle_ouverture;
    private String jours_de_la_semaine;
    private String date_heure_debut;
    private String date_heure_fin;
    private String mot_de_passe;
    private String mode;


    /**
     * Opened in onCreate before any click can happen, so getBluetoothMacAddress can read it from
     * the button handler.
     */
    private SharedPreferences sharedpreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_generation); //set show layout
        context = this;

        // Préparation de l'action bar
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.menu_scan_actionbar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText("Partage par QRCode");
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

        //récupération des données dans le sharedpreferences
        sharedpreferences = getSharedPreferences("devismes", Context.MODE_PRIVATE);

        //Récupération des données de l'intent
        Intent intent = getIntent();
        // Values are kept as they arrive. mode must be present because the click handler calls
        // mode.equals on it; any other missing extra ends up as the text "null" inside the
        // concatenated record.
        adresse_serrure = intent.getStringExtra(ADRESSE_SERRURE);
        date_heure_debut = intent.getStringExtra(DATE_HEURE_DEBUT);
        date_heure_fin = intent.getStringExtra(DATE_HEURE_FIN);
        jours_de_la_semaine = intent.getStringExtra(JOURS_DE_LA_SEMAINE);
        cle_ouverture = intent.getStringExtra(CLE_OUVERTURE);
        mot_de_passe = intent.getStringExtra(MOT_DE_PASSE);
        mode = intent.getStringExtra(MODE);


        //afficher le clavier
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        code1 = (EditText) findViewById(R.id.code1);
        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only an exact length of 4 triggers the jump, which matches the four-character
                // check the button makes before encrypting.
                if (code1.getText().length() == 4)
                {
                    code2.requestFocus();
                }
            }

        });
        code2 = (EditText) findViewById(R.id.code2);
        generer = (Button) findViewById(R.id.generer);
        generer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both codes must be exactly four characters long; otherwise a toast is shown and
                // nothing is generated.
                if(code1.getText().length() == 4 && code2.getText().length() == 4 ){
                    hideKeyboard(view);
                    try {
                        String MACADMIN = getBluetoothMacAddress();
                         // Mode "00" carries the weekday field and gives eight fields: stored mac,
                         // address, password, mode, start, end, days, key. Every other mode gives
                         // seven, with the key at index 6, which is the layout
                         // QRCode_Reception.dechiffrementdonnees splits on. No field may contain
                         // '!', since it is the separator.
                         if(mode.equals("00")){
                            message =  MACADMIN+"!"+adresse_serrure+"!"+mot_de_passe+"!"+mode+"!"+date_heure_debut+"!"+date_heure_fin+"!"+jours_de_la_semaine+"!" +cle_ouverture;
                        }
                        else{
                           message =  MACADMIN+"!"+adresse_serrure+"!"+mot_de_passe+"!"+mode+"!"+date_heure_debut+"!"+date_heure_fin+"!" +cle_ouverture;
                        }
                        Log.i(TAG,"message générer");

                        //Chiffrement du message
                        String plainText = message;
                        String IV = "0000000000000000";
                        // The key is code2 followed by code1. With code1 "1234" and code2 "5678"
                        // it is "56781234", the same string QRCode_Reception builds from randn2
                        // then randn1 when its tvcode1 value is typed into code1 and its tvcode2
                        // value into code2.
                        String Key = code2.getText().toString()+code1.getText().toString() ;
                        CryptLib _crypt = new CryptLib();

                        String messagechiffre = _crypt.encryptSimple(plainText,Key,IV);
                        // The early return skips the QR drawing, so in e-mail mode the image view
                        // is left as it was.
                        if (getIntent().getBooleanExtra(EMAIL, false)) {
                            startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, messagechiffre));
                            return;
                        }
                        String qrInputText = messagechiffre;
                        // Get screen width and height in pixels
                        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display display = manager.getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);
                        int width = point.x;
                        int height = point.y;

                        int smallerDimension = width < height ? width : height;
                        smallerDimension = smallerDimension * 3 / 4;

                        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
                        try {
                            // encodeAsBitmap measures the screen on its own and returns null when
                            // ZXing rejects the input.
                            Bitmap bitmap = encodeAsBitmap(qrInputText);
                            imageView.setImageBitmap(bitmap);
                        }
                        catch (WriterException e) {
                            e.printStackTrace();
                        }
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context,"Erreur lors de la saisie du code.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Clears both codes and puts focus back on code1 with the keyboard requested visible, so a new
     * pair can be typed; the view argument is not used.
     */
    public void erase(View v){
        code1.setText("");
        code2.setText("");
        code1.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }



    /**
     * Renders contents as a black-on-white QR code sized from the screen width, or returns null
     * when the writer throws IllegalArgumentException.
     */
    private Bitmap encodeAsBitmap(String contents) throws WriterException {

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        // Both sides come from point.x, so the requested size is square. On a screen 1080 pixels
        // wide, 1080/4*3 with integer division gives 810 by 810.
        int height = point.x;

        // QR code carré, aux 3/4 de la largeur de l'écran
        width = width/4*3;
        height = height/4*3;
        Bitmap bitmap = null;
        BitMatrix result;
        try {
            // No encode hints are passed, so ZXing's default error correction and character set
            // apply.
            result = new MultiFormatWriter().encode(contents,
                    BarcodeFormat.QR_CODE, width, height, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return bitmap;
        }
        // The bitmap takes the matrix's own width and height, not the width and height that were
        // requested.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {

            // Pixels are stored row by row, so module (x, y) lands at index y*w + x. Set modules
            // become black and all others white.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK: Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride w matches the row length used to fill the array, so the whole matrix is
        // copied in one call.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }


    /**
     * Hides the soft keyboard using the window token of the view that was clicked, before the
     * result is shown.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the "mac" preference, or null if it was never written; in that case the record
     * starts with the text "null".
     */
    private String getBluetoothMacAddress() {
        String res = sharedpreferences.getString("mac",null);
        return res;
    }

}
