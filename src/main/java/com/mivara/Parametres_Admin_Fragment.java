/*
 * Runs the admin screen for a Bluetooth LE lock: renaming it, setting and showing its clock,
 * showing and resetting its open/close counters, and showing firmware and battery voltage. Each
 * command starts as a space-separated hex string. XOR masks 16 of its bytes with a key that AES
 * derives from the service's nonce counter, then appends a CRC and FF, and envoichiffre writes the
 * resulting 19 bytes. Replies arrive through mGattUpdateReceiver; gestiondesdata unmasks them with
 * the same XOR and dispatches on the first byte. Once the service binds, a worker thread chains
 * the time, statistics and software-info requests, waiting on volatile flags that gestiondesdata
 * sets. Every XOR call, whether sending or decoding, advances compteurnonce.
 */
package com.mivara;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Hex;

import static android.content.ContentValues.TAG;

public class Parametres_Admin_Fragment extends Fragment {
    private Button envoi_nouveau_nom;
    private EditText nouveau_nom;
    private Button reset_statistiques;
    private Context context;
    private TextView informations_logicielles;
    private TextView ouverturejour;
    private TextView ouverturemois;
    private TextView ouvertureannee;
    private Button envoi_heure;
    private TextView affichage_heure;
    private Dialog dialog_statistiques_suppression;
    private Dialog dialog_attente;
    private volatile BluetoothLeService mBluetoothLeService; // attendu par les fils des envois
    private String fullnonce;
    /**
     * Current key as 40 hex characters (20 bytes): 32 from the AES block plus 8 copied from
     * SECRET. It is rebuilt on every XOR call.
     */
    private String cle_de_chiffrement;
    /**
     * Read once in onCreateView. With "01.01", gestiondesdata unmasks every reply; any other
     * value, including the ERREUR default, lets two fixed plaintext patterns through unchanged.
     */
    private String version_serrure;
    /**
     * Set on the UI thread by gestiondesdata and polled by the worker started in
     * onServiceConnected. They are volatile so the spin loops see the change, and onResume resets
     * them.
     */
    private volatile boolean trame_92_recu = false;
    private volatile boolean trame_DB_recu = false;

    public Parametres_Admin_Fragment() {

    }

    public static Parametres_Admin_Fragment newInstance() {
        return new Parametres_Admin_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parametres_admin_fragment, container, false);
        context = getActivity();
        SharedPreferences sharedPref =getActivity().getSharedPreferences("devismes", Context.MODE_PRIVATE);
        // The version is stored per lock, under the device address followed by "version".
        version_serrure = sharedPref.getString(BluetoothLeService.mDeviceAddress + "version", "ERREUR");
        informations_logicielles = (TextView)view.findViewById(R.id.informations_logicielles);
        informations_logicielles.setText("Version de l'application Android: 1.20");
        informations_logicielles.append("\nVersion Firmware: " + mBluetoothLeService.versionfirmware);


        //PARTIE NOM DE LA SERRURE
        nouveau_nom = (EditText) view.findViewById(R.id.editText);
        nouveau_nom.setText(mBluetoothLeService.mDeviceName);

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // Binding runs asynchronously; mBluetoothLeService is only assigned later, in
        // onServiceConnected, which also starts the request chain.
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        envoi_nouveau_nom = (Button) view.findViewById(R.id.envoyernom);
        envoi_nouveau_nom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (nouveau_nom.getText().toString().length() < 1) {
                    Toast.makeText(context, "Erreur: Le nouveau nom doit contenir au moins un caractère", Toast.LENGTH_SHORT).show();
                } else {
                    String tableaustring[] = new String[20];
                    int taillenom = nouveau_nom.getText().toString().getBytes().length; // en octets : une lettre accentuée en prend deux
                    String nom = nouveau_nom.getText().toString();
                    // BigInteger(1, bytes) reads the bytes as one positive number, and %X prints
                    // two hex digits per byte as long as the first byte is at least 0x10. The
                    // substring pairs below then line up with the bytes.
                    String envoinomhex = String.format("%X", new BigInteger(1, nom.getBytes()));
                    String envoinom = "C0";
                    // Frame layout: C0, the name length in bytes, the name bytes, then random
                    // padding.
                    envoinom = envoinom + " " + String.format("%02X", taillenom);
                    for (int i = 0; i < taillenom; i++) {
                        tableaustring[i] = envoinomhex.substring(i*2, (i*2) + 2);
                        envoinom = envoinom + " " + tableaustring[i];
                    }
                    // Pads up to 16 - taillenom tokens. For example, "Porte" is 5 bytes, giving C0
                    // 05, 5 name bytes and 11 random bytes, 18 tokens in all. XOR masks only the
                    // first 16 bytes, so the command, the length and at most 14 name bytes reach
                    // the wire.
                    for (int i = 0; i < (16 - taillenom); i++) {
                        Random r = new Random();
                        // nextInt(239) + 16 gives 16..254, that is 0x10..0xFE, so every filler is
                        // two hex digits.
                        int randomvalue = r.nextInt(239) + 16;
                        String myHexString = String.format("%02X", randomvalue);
                        envoinom = envoinom + " " + myHexString;
                    }
                    envoichiffre(XOR(envoinom));
                    Log.i(TAG, "ENVOYÉ: " + envoinom);
                    Toast.makeText(context, "Succès: Le nom de la serrure a été modifié pour: " + nom, Toast.LENGTH_SHORT).show();
                    // The local name is updated without waiting for any reply from the lock.
                    mBluetoothLeService.mDeviceName = nom;
                    hideKeyboard(v);
                }
            }
        });
        //FIN PARTIE NOM DE LA SERRURE

        //PARTIE HEURE ET STATISTIQUES

        affichage_heure = (TextView) view.findViewById(R.id.textdialogheure);
        envoi_heure = (Button) view.findViewById(R.id.envoiheure);
        envoi_heure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String jourdelasemaine;
                Date d = new Date();
                SimpleDateFormat fm = new SimpleDateFormat("dd");
                String sjour = fm.format(d);
                fm = new SimpleDateFormat("MM");
                String smois = fm.format(d);
                fm = new SimpleDateFormat("yy");
                String sannee = fm.format(d);
                // Day names are compared in French below
                fm = new SimpleDateFormat("EEEE", Locale.FRENCH);
                String sjoursemaine = fm.format(d);
                fm = new SimpleDateFormat("HH");
                String sheure = fm.format(d);
                fm = new SimpleDateFormat("mm");
                String sminute = fm.format(d);
                fm = new SimpleDateFormat("ss");
                String sseconde = fm.format(d);
                switch (sjoursemaine) {
                    case "lundi":
                        jourdelasemaine = "01";
                        break;
                    case "mardi":
                        jourdelasemaine = "02";
                        break;
                    case "mercredi":
                        jourdelasemaine = "03";
                        break;
                    case "jeudi":
                        jourdelasemaine = "04";
                        break;
                    case "vendredi":
                        jourdelasemaine = "05";
                        break;
                    case "samedi":
                        jourdelasemaine = "06";
                        break;
                    case "dimanche":
                        jourdelasemaine = "07";
                        break;
                    default:
                        jourdelasemaine = "00";
                        break;
                }
                // Decimal digits are written as hex tokens. For example, 14:05:09 goes out as
                // bytes 0x14 0x05 0x09. The weekday code runs from 01 for Monday to 07 for Sunday,
                // and is 00 if the French name matches none.
                String envoiheure = "90 " + String.format("%02d", Integer.parseInt(sheure)) + " " + String.format("%02d", Integer.parseInt(sminute)) + " " +
                        String.format("%02d", Integer.parseInt(sseconde)) + " " + String.format("%02d", Integer.parseInt(sjour)) + " " +
                        String.format("%02d", Integer.parseInt(smois)) + " " + String.format("%02d", Integer.parseInt(sannee)) + " " + jourdelasemaine;

                // Appends eight 00 tokens, then two FF tokens, after the eight time tokens.
                for (int i = 8; i < 18; i++) {
                    if (i < 16) {
                        envoiheure = envoiheure + " 00";
                    } else {
                        envoiheure = envoiheure + " FF";
                    }
                }
                envoichiffre(XOR(envoiheure));
                Log.i(TAG, "ENVOYÉ: " + envoiheure);
                // Asks for the time straight back, so the display shows the lock's own clock from
                // its 92 reply.
                recuperer_heure();
            }
        });
        ouverturejour = (TextView) view.findViewById(R.id.ouverturejour);
        ouverturemois = (TextView) view.findViewById(R.id.ouverturemois);
        ouvertureannee = (TextView) view.findViewById(R.id.ouvertureannee);
        reset_statistiques = (Button) view.findViewById(R.id.resetstat);
        reset_statistiques.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_statistiques_suppression = new Dialog(context);
                dialog_statistiques_suppression.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_statistiques_suppression.setContentView(R.layout.dialog_statistiques_suppression);
                Button btnLogin = (Button) dialog_statistiques_suppression.findViewById(R.id.btnLogin);
                Button btnCancel = (Button) dialog_statistiques_suppression.findViewById(R.id.btnCancel);
                btnLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The doubled space after DC produces an empty token after split.
                        // Concatenating it in XOR adds no characters, so DC plus 15 random bytes
                        // still fill the 16 masked bytes.
                        String typefermeture = "DC ";
                        for (int i = 0; i < 17; i++) {
                            Random r = new Random();
                            int randomvalue = r.nextInt(239) + 16;
                            String myHexString = String.format("%02X", randomvalue);
                            typefermeture = typefermeture + " " + myHexString;
                        }
                        envoichiffre(XOR(typefermeture));
                        Log.i(TAG, "ENVOYÉ: " + typefermeture);
                        dialog_statistiques_suppression.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_statistiques_suppression.dismiss();
                    }
                });
                dialog_statistiques_suppression.show();
            }
        });
        //FIN PARTIE HEURE ET STATISTIQUES

        return view;
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the clicked button to close the soft keyboard.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the receiver is registered, so the worker's waits only end on replies
        // received from now on.
        trame_92_recu = false;
        trame_DB_recu = false;
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // On the first resume the binding may not have completed yet, so the service can still be
        // null here.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(BluetoothLeService.mDeviceAddress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding. The nulled field makes any later send through mBluetoothLeService
        // impossible.
        getActivity().unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    private void recuperer_heure() {
        // Time request: 91 followed by 17 random tokens. The lock's reply is handled as a 92
        // frame.
        String stringheure = "91";
        for (int i = 0; i < 17; i++) {
            Random r = new Random();
            int randomvalue = r.nextInt(239) + 16;
            String myHexString = String.format("%02X", randomvalue);
            stringheure = stringheure + " " + myHexString;
        }
        envoichiffre(XOR(stringheure));
        Log.i(TAG, "ENVOYÉ: " + stringheure);
    }

    private void obtenir_statistiques() {
        // Statistics request, padded like the DC frame. The counters come back in the DB frame.
        String typefermeture = "DA ";
        for (int i = 0; i < 17; i++) {
            Random r = new Random();
            int randomvalue = r.nextInt(239) + 16;
            String myHexString = String.format("%02X", randomvalue);
            typefermeture = typefermeture + " " + myHexString;
        }
        envoichiffre(XOR(typefermeture));
        Log.i(TAG, "ENVOYÉ: " + typefermeture);
    }

    private void obtenir_informations_logicielles() {
        // Request sent last in the startup chain. The wait dialog stays open until a 60 frame is
        // handled.
        String typefermeture = "D1 ";
        for (int i = 0; i < 17; i++) {
            Random r = new Random();
            int randomvalue = r.nextInt(239) + 16;
            String myHexString = String.format("%02X", randomvalue);
            typefermeture = typefermeture + " " + myHexString;
        }
        envoichiffre(XOR(typefermeture));
        Log.i(TAG, "ENVOYÉ: " + typefermeture);
    }

    private void cle_de_chiffrement() throws Exception {
        // The counter is written as lowercase hex and left-padded to 8 characters, then the
        // service nonce is appended. For example, a counter of 26 gives "0000001a" followed by the
        // nonce. stringhextobyte reads only the first 32 hex characters.
        fullnonce = Integer.toHexString(mBluetoothLeService.compteurnonce) + mBluetoothLeService.nonce;
        int i = 0;
        while (i < (8 - (Integer.toHexString(mBluetoothLeService.compteurnonce).length()))) {
            fullnonce = "0" + fullnonce;
            i++;
        }
        if (mBluetoothLeService.SECRET != null) {
            // The first 16 bytes of SECRET serve as the AES key. If SECRET is null, the previous
            // key string is kept.
            String secret16 = mBluetoothLeService.SECRET.substring(0, 32);
            byte[] text = stringhextobyte(fullnonce);
            byte[] secret = stringhextobyte(secret16);
            SecretKeySpec sks = new SecretKeySpec(secret, "AES");
            // With the bare "AES" transformation, the provider picks the mode and padding. Only
            // the first 32 hex characters, the first 16 bytes of output, are kept.
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, sks);
            byte[] ciphertext = c.doFinal(text);
            cle_de_chiffrement = new String(Hex.encode(ciphertext), "ASCII").substring(0, 32);
            cle_de_chiffrement = cle_de_chiffrement + mBluetoothLeService.SECRET.substring(32, 40);
        }
    }

    /**
     * Masks or unmasks a frame. It takes the first 17 space-separated tokens, XORs the first 16
     * bytes with key bytes 0..15, and appends a CRC of the 16 input bytes plus FF, giving 19
     * tokens. Because XOR with the same key undoes itself, gestiondesdata decodes replies with
     * this same method.
     */
    private String XOR(String data) {
        String tableaupourcrc = "";
        String tableaustring[] = new String[50];
        int tableauentier[] = new int[50];
        byte bytarraysecret[] = new byte[50];
        byte bytarraydata[] = new byte[50];
        String data2 = "";
        String[] trame = data.split(" ");
        String xor;
        String reponse = "";
        try {
            // The key depends on compteurnonce, so it is derived again for each frame.
            cle_de_chiffrement();
            while (cle_de_chiffrement.equals("")) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Converts the first 17 key bytes. Each hex pair is decoded via Integer.decode on
        // "0x"+pair.
        for (int i = 0; i < 17; i++) {
            data2 = data2 + trame[i];
            tableaustring[i] = cle_de_chiffrement.substring(i * 2, (i * 2) + 2);
            tableaustring[i] = "0x" + tableaustring[i];
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarraysecret[i] = (byte) tableauentier[i];
        }
        // The CRC input is the unmasked bytes. When sending that is the plaintext; when decoding a
        // reply it is the received bytes.
        for (int i = 0; i < 16; i++) {
            tableaupourcrc = tableaupourcrc + data2.substring(i * 2, (i * 2) + 2);
            tableaustring[i] = data2.substring(i * 2, (i * 2) + 2);
            tableaustring[i] = "0x" + tableaustring[i];
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarraydata[i] = (byte) tableauentier[i];
            tableauentier[i] = (bytarraydata[i] & 0xff) ^ (bytarraysecret[i] & 0xff);
            xor = String.format("%02X ", tableauentier[i]);
            reponse = reponse + xor;
        }
        // The crc16 result is formatted as four hex digits and stored in the static
        // BluetoothLeService.CRC, shared across the app.
        BluetoothLeService.CRC = String.format("%04X", mBluetoothLeService.crc16(mBluetoothLeService.hexStringToByteArray(tableaupourcrc)));

        // 16 masked bytes, then the two CRC bytes high then low, then FF: exactly the 19 tokens
        // that envoichiffre requires.
        reponse = reponse + BluetoothLeService.CRC.substring(0, 2) + " " + BluetoothLeService.CRC.substring(2, 4) + " FF";
        // Advancing the counter after every call means the next frame uses a new key.
        mBluetoothLeService.compteurnonce++;
        return reponse;
    }

    /**
     * Converts a 19-token hex string into 19 bytes and writes them. Fewer than 19 tokens throws an
     * ArrayIndexOutOfBoundsException.
     */
    public void envoichiffre(String valeur) {
        String tableaustring[] = new String[50];
        int tableauentier[] = new int[50];
        byte bytarray[] = new byte[19];
        String data2 = "";
        String[] trame = valeur.split(" ");
        for (int i = 0; i < 19; i++) {
            data2 = data2 + trame[i];
        }
        for (int i = 0; i < 19; i++) {
            tableaustring[i] = data2.substring(i * 2, (i * 2) + 2);
            tableaustring[i] = "0x" + tableaustring[i];
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarray[i] = (byte) tableauentier[i];
        }
        // Keeps retrying until the write is accepted or the connection flag drops. The caller,
        // whether the UI thread or the worker, blocks until then.
        while (mBluetoothLeService.writeCustomCharacteristicbyte(bytarray) == false && BluetoothLeService.connecte) {
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The thread is started before the service field is assigned below. It spins until the
            // volatile field becomes non-null, then runs the requests in order.
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (mBluetoothLeService == null) {
                        } else {
                            break;
                        }
                    }
                    load_dialog_attente();
                    recuperer_heure();
                    Log.i(TAG, "AVANT TRAME 92 RECU");
                    // Waits for gestiondesdata to handle the 92 reply, or for the link to drop,
                    // before asking for statistics.
                    while (trame_92_recu == false && BluetoothLeService.connecte) {
                        Log.i(TAG, "attente");
                    }
                    Log.i(TAG, "APRES TRAME 92 RECU");
                    obtenir_statistiques();
                    // Waits for the DB counters, or a disconnect, before the final request.
                    while (trame_DB_recu == false && BluetoothLeService.connecte) {
                        Log.i(TAG, "attente v2");
                    }
                    obtenir_informations_logicielles();
                }
            }).start();
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If Bluetooth cannot be initialised, the host activity is closed.
            if (!mBluetoothLeService.initialize()) {
                Log.e("NewActivity", "Unable to initialize Bluetooth");
                getActivity().finish();
            }
            mBluetoothLeService.connect(BluetoothLeService.mDeviceAddress);
        }

        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private void load_dialog_attente() {
        // Called from the worker thread, so the dialog is built on the UI thread. It cannot be
        // cancelled, and is closed by the 60 frame or by a disconnect.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                dialog_attente = new Dialog(context);
                dialog_attente.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_attente.setCancelable(false);
                dialog_attente.setContentView(R.layout.dialog_attente);
                dialog_attente.show();
            }
        });
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (dialog_attente != null && dialog_attente.isShowing()) dialog_attente.dismiss(); // plus de réponse à attendre
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // After service discovery, retries the read until the service accepts it or the
                // link drops.
                while (mBluetoothLeService.readCustomCharacteristic2() == false && BluetoothLeService.connecte) {
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                gestiondesdata(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    private void gestiondesdata(String data) {
        String dataclair;
        // Lock version 01.01 masks every frame. For other versions, the two fixed plaintext
        // patterns below are used as they are.
        if (version_serrure.equals("01.01")) {
            dataclair = XOR(data);
        } else {
            // Both tests are substring checks on the whole received string, not checks of the
            // first token.
            if ((data.contains("60") && data.contains("DE AD BE EF")) || (data.contains("50") && data.contains("FE ED FA CE CA FE BE EF FF BA DD 11"))) {
                dataclair = data;
            } else {
                dataclair = XOR(data);
            }
        }
        // trame[0] is the decoded opcode. The handlers below read fixed token positions.
        final String trame[] = dataclair.split(" ");
        Log.i(TAG, "RECU CHIFFRÉ: " + data + "      \nRECU DECHIFFRÉ: " + dataclair);
        switch (trame[0]) {
            case "92": {
                String journee;
                String Sheure = trame[1];
                String Sminute = trame[2];
                String Sseconde = trame[3];
                // The hour, minute and second tokens are shown as received, since the lock sends
                // them as hex digits matching the decimal values.
                affichage_heure.setText(Sheure + ":" + Sminute + ":" + Sseconde);
                switch (trame[7]) {
                    case "01":
                        journee = "Lundi";
                        break;
                    case "02":
                        journee = "Mardi";
                        break;
                    case "03":
                        journee = "Mercredi";
                        break;
                    case "04":
                        journee = "Jeudi";
                        break;
                    case "05":
                        journee = "Vendredi";
                        break;
                    case "06":
                        journee = "Samedi";
                        break;
                    case "07":
                        journee = "Dimanche";
                        break;
                    default:
                        journee = "Erreur";
                        break;
                }
                affichage_heure.append("\n" + journee + " ");
                String Sjour = trame[4];
                String Smois = trame[5];
                trame_92_recu = true;
                // Only two year digits are sent, so "20" is prefixed.
                affichage_heure.append(Sjour + "/" + Smois + "/20" + trame[6]);
                break;
            }
            case "DB": {
                // Each counter is a 16-bit big-endian pair. For example, 01 2C gives 1 * 256 + 44
                // = 300. Tokens 3 and 4 are not displayed.
                int nbouverturejour = (Integer.parseInt(trame[1], 16) * 256) + Integer.parseInt(trame[2], 16);
                ouverturejour.setText("Nombre d'ouvertures/fermetures sur la journée: " + nbouverturejour);
                int nbouverturemois = (Integer.parseInt(trame[5], 16) * 256) + Integer.parseInt(trame[6], 16);
                ouverturemois.setText("Nombre d'ouvertures/fermetures sur le mois: " + nbouverturemois);
                int nbouvertureannee = (Integer.parseInt(trame[7], 16) * 256) + Integer.parseInt(trame[8], 16);
                ouvertureannee.setText("Nombre d'ouvertures/fermetures sur l'année: " + nbouvertureannee);
                trame_DB_recu = true;
                break;
            }
            case "60":
                // The battery value is big-endian in tokens 2 and 3. For example, 0C E4 gives 12 *
                // 256 + 228 = 3300 mV.
                int volt = Integer.parseInt(trame[2], 16) * 256;
                int volt2 = volt + Integer.parseInt(trame[3], 16);
                informations_logicielles.append("\nVoltage batterie: " + volt2 + "mV");
                // Closes the wait dialog that load_dialog_attente opened at the start of the
                // request chain.
                if (dialog_attente.isShowing()) dialog_attente.dismiss();
                break;
            default:
                Log.i(TAG, "OPCODE INCONNU");
        }
    }

    /**
     * Matches the action strings that the receiver compares against.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_RECONNECTION_133");
        return intentFilter;
    }

    private byte[] stringhextobyte(String value) {
        // Always returns exactly 16 bytes from the first 32 hex characters. A longer input is cut
        // off; a shorter one throws StringIndexOutOfBoundsException.
        byte bytearray[] = new byte[16];
        String tableaustring[] = new String[16];
        int tableauentier[] = new int[16];
        for (int i = 0; i < 16; i++) {
            tableaustring[i] = value.substring(i * 2, (i * 2) + 2);
            tableaustring[i] = "0x" + tableaustring[i];
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytearray[i] = (byte) tableauentier[i];
        }
        return bytearray;
    }
}
