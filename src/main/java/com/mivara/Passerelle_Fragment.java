package com.mivara;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Hex;

import static com.mivara.BluetoothLeService.CRC;
import static com.mivara.BluetoothLeService.SECRET;
import static com.mivara.BluetoothLeService.compteurnonce;
import static com.mivara.BluetoothLeService.crc16;
import static com.mivara.BluetoothLeService.hexStringToByteArray;
import static com.mivara.BluetoothLeService.mDeviceAddress;
import static com.mivara.BluetoothLeService.mDeviceName;
import static com.mivara.BluetoothLeService.nonce;

//C'est ici qu'est géré tout l'onglet de la passerelle de l'application

public class Passerelle_Fragment extends Fragment {
    private String version_serrure;//variable générale du code de l'onglet passerelle
    private Context context;//variable générale du code de l'onglet passerelle
    private String fullnonce, cle_de_chiffrement;

    private TextView adresse_passerelle,mot_de_passe_passerelle1,mot_de_passe_passerelle2,mot_de_passe_passerelle3,mot_de_passe_passerelle4,nomserrure;
    private Button genere_nouveau_mdp, oublie_passerelle, modifier_passerelle;
    private Dialog dialog_passerelle_generer_mdp, dialog_passerelle_modifier_mac, dialog_passerelle_oublier_mac;

    private Dialog dialog_attente;//dialog d'attente affichée pendant la récupération des données de la passerelle

    private volatile BluetoothLeService mBluetoothLeService; // attendu par les fils des envois


    public static Passerelle_Fragment newInstance() {
        return new Passerelle_Fragment();
    }

    public Passerelle_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.passerelle_fragment, container, false);
        context = getActivity();//variable générale du code de l'onglet passerelle

        SharedPreferences sharedPref = getActivity().getSharedPreferences("devismes", Context.MODE_PRIVATE);
        version_serrure = sharedPref.getString(mDeviceAddress + "version", "ERREUR");

        nomserrure = (TextView) view.findViewById(R.id.nomserrure);//permet d'afficher le nom de la serrure connectée
        nomserrure.setText(mDeviceName);//récupère le nom de la serrure connectée dans la variable mDeviceName du service mBluetoothLeService

        adresse_passerelle = (TextView) view.findViewById(R.id.adressepasserelle);//permet d'afficher l'adresse mac de la passerelle
        mot_de_passe_passerelle1 = (TextView) view.findViewById(R.id.motdepassepasserelle1);//permet d'afficher les 8 caractères hexa qui composent le mot de passe de la passerelle
        mot_de_passe_passerelle2 = (TextView) view.findViewById(R.id.motdepassepasserelle2);//permet d'afficher les 8 caractères hexa qui composent le mot de passe de la passerelle
        mot_de_passe_passerelle3 = (TextView) view.findViewById(R.id.motdepassepasserelle3);//permet d'afficher les 8 caractères hexa qui composent le mot de passe de la passerelle
        mot_de_passe_passerelle4 = (TextView) view.findViewById(R.id.motdepassepasserelle4);//permet d'afficher les 8 caractères hexa qui composent le mot de passe de la passerelle

        genere_nouveau_mdp = (Button) view.findViewById(R.id.genere_nouveau_mdp);//bouton permettant de générer un nouveau mot de passe de passerelle
        genere_nouveau_mdp.setOnClickListener(new View.OnClickListener() {//ce qui  va se passer une fois qu'on appuis sur le bouton "Générer nouveau mot de passe"
            public void onClick(View v) {
                load_dialog_passerelle_generer_mdp();//chargement de la dialog générer un nouveau mot de passe pour la passerelle
            }

        });

        oublie_passerelle = (Button) view.findViewById(R.id.oublie_passerelle);//bouton permettant d'oublier la passerelle
        oublie_passerelle.setOnClickListener(new View.OnClickListener() {//ce qui  va se passer une fois qu'on appuis sur le bouton "Oublier la passerelle"
            public void onClick(View v) {
                load_dialog_passerelle_oublier_mac();//chargement de la dialog oublier la passerelle
            }

        });

        modifier_passerelle = (Button) view.findViewById(R.id.modifier_passerelle);//bouton permettant de modifier l'adresse mac de la passerelle
        modifier_passerelle.setOnClickListener(new View.OnClickListener() {//ce qui  va se passer une fois qu'on appuis sur le bouton "Modifier la passerelle"
            public void onClick(View v) {
                load_dialog_passerelle_modifier_mac();//chargement de la dialog modifier l'adresse mac de la passerelle
            }

        });

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);//ouverture du service BluetoothLeService

        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);//connections au services Bluetooth


        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());//permet de créer un "filtre" de communication pour le service BluetoothLeService

        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(mDeviceAddress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mGattUpdateReceiver);//une fois que l'onglet n'est plus affiché, on arrête le filtre de communication

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(mServiceConnection);//on se déconnecte du service Bluetooth
        mBluetoothLeService = null;
    }

    //-------------------------------------------------------------------------------------DPASSERELLE----------------------------------------------------------------------------------//

    private void recup_adresse_passerelle(){

        String stringrecup, val;

        stringrecup = "A5";

        for (int i = 0; i < 17; i++) {
            Random r = new Random();//chiffre aléatoire de 16 à 254
            int randomx = r.nextInt(239);
            randomx += 16;

            val = String.format("%02X", randomx);
            stringrecup = stringrecup + " " + val;
        }

        envoichiffre(XOR(stringrecup));  //Chiffrement et envoie du message chiffré

        Log.i("ContentValues", "ENVOYÉ: " + stringrecup);
    }

    private void load_dialog_passerelle_modifier_mac() {
        dialog_passerelle_modifier_mac = new Dialog(context);
        dialog_passerelle_modifier_mac.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_passerelle_modifier_mac.setContentView(R.layout.dialog_passerelle_modifier_mac);

        Button btnLogin = (Button) dialog_passerelle_modifier_mac.findViewById(R.id.btnLogin);
        Button btnCancel = (Button) dialog_passerelle_modifier_mac.findViewById(R.id.btnCancel);

        final EditText edit1_mac_passerelle = (EditText) dialog_passerelle_modifier_mac.findViewById(R.id.edit1_mac_passerelle);
        final EditText edit2_mac_passerelle = (EditText) dialog_passerelle_modifier_mac.findViewById(R.id.edit2_mac_passerelle);
        final EditText edit3_mac_passerelle = (EditText) dialog_passerelle_modifier_mac.findViewById(R.id.edit3_mac_passerelle);
        final EditText edit4_mac_passerelle = (EditText) dialog_passerelle_modifier_mac.findViewById(R.id.edit4_mac_passerelle);
        final EditText edit5_mac_passerelle = (EditText) dialog_passerelle_modifier_mac.findViewById(R.id.edit5_mac_passerelle);
        final EditText edit6_mac_passerelle = (EditText) dialog_passerelle_modifier_mac.findViewById(R.id.edit6_mac_passerelle);

        edit1_mac_passerelle.requestFocus();
        dialog_passerelle_modifier_mac.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        edit1_mac_passerelle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 2) {
                    edit2_mac_passerelle.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edit2_mac_passerelle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0) {
                    edit1_mac_passerelle.requestFocus();
                }
                if (count == 2) {
                    edit3_mac_passerelle.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        edit3_mac_passerelle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0) {
                    edit2_mac_passerelle.requestFocus();
                }
                if (count == 2) {
                    edit4_mac_passerelle.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        edit4_mac_passerelle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0) {
                    edit3_mac_passerelle.requestFocus();
                }
                if (count == 2) {
                    edit5_mac_passerelle.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edit5_mac_passerelle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0) {
                    edit4_mac_passerelle.requestFocus();
                }
                if (count == 2) {
                    edit6_mac_passerelle.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edit6_mac_passerelle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0) {
                    edit5_mac_passerelle.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



        /** Listener du bouton Confirmer pour modifier l'adresse mac de la passerelle **/

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if ((edit1_mac_passerelle.getText().toString().length() == 2) && (edit2_mac_passerelle.getText().toString().length() == 2) && (edit3_mac_passerelle.getText().toString().length() == 2) && (edit4_mac_passerelle.getText().toString().length() == 2) && (edit5_mac_passerelle.getText().toString().length() == 2) && (edit6_mac_passerelle.getText().toString().length() == 2)) {

                    String stringrecup, val;

                    stringrecup = "A4 " + edit1_mac_passerelle.getText().toString() + " " + edit2_mac_passerelle.getText().toString() + " " + edit3_mac_passerelle.getText().toString() + " " + edit4_mac_passerelle.getText().toString() + " " + edit5_mac_passerelle.getText().toString() + " " + edit6_mac_passerelle.getText().toString();

                    for (int i = 0; i < 17; i++) {
                        Random r = new Random();//chiffre aléatoire de 16 à 254
                        int randomx = r.nextInt(239);
                        randomx += 16;

                        val = String.format("%02X", randomx);
                        stringrecup = stringrecup + " " + val;
                    }

                    envoichiffre(XOR(stringrecup));  //Chiffrement et envoie du message chiffré

                    Log.i("ContentValues", "ENVOYÉ: " + stringrecup);

                    dialog_passerelle_modifier_mac.dismiss();

                    recup_adresse_passerelle();
                } else {
                    Toast.makeText(context, "Erreur: Adresse MAC incorrecte.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        /** permet de fermer la dialog avec le "NON" **/
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_passerelle_modifier_mac.dismiss();
            }
        });


        dialog_passerelle_modifier_mac.show();
    }

    private void load_dialog_passerelle_oublier_mac(){
        dialog_passerelle_oublier_mac = new Dialog(context);
        dialog_passerelle_oublier_mac.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_passerelle_oublier_mac.setContentView(R.layout.dialog_passerelle_oublier_mac);
        dialog_passerelle_oublier_mac.setCancelable(false);


        Button annuler=(Button) dialog_passerelle_oublier_mac.findViewById(R.id.annuler);//"non" dans la dialog

        Button valider=(Button) dialog_passerelle_oublier_mac.findViewById(R.id.valider);//"oui" dans la dialog

        annuler.setOnClickListener(new View.OnClickListener() {//ce qui se passe si l'utilisateur clique sur le bouton non de la dialog
            public void onClick(View view) {
                dialog_passerelle_oublier_mac.dismiss();
            }
        });

        valider.setOnClickListener(new View.OnClickListener() {//ce qui se passe si l'utilisateur clique sur le bouton oui de la dialog
            public void onClick(View view) {
                oublier_passerelle();
                dialog_passerelle_oublier_mac.dismiss();
            }
        });

        dialog_passerelle_oublier_mac.show();
    }

    private void oublier_passerelle(){  //Oublier la passerelle - commande "AA"

        String stringrecup, val;

        stringrecup = "AA";

        for (int i = 0; i < 17; i++) {
            Random r = new Random();//chiffre aléatoire de 16 à 254
            int randomx = r.nextInt(239);
            randomx += 16;

            val = String.format("%02X", randomx);
            stringrecup = stringrecup + " " + val;
        }

        envoichiffre(XOR(stringrecup));  //Chiffrement et envoie du message chiffré

        Log.i("ContentValues", "ENVOYÉ: " + stringrecup);

        recup_adresse_passerelle();
    }

    private void recup_mdp_passerelle(){   //Demande les 8 caractères du mot de passe de passerelle, la réponse arrive en "A8"

        String stringrecup, val;

        stringrecup = "A7";

        for (int i = 0; i < 17; i++) {
            Random r = new Random();//chiffre aléatoire de 16 à 254
            int randomx = r.nextInt(239);
            randomx += 16;

            val = String.format("%02X", randomx);
            stringrecup = stringrecup + " " + val;
        }

        envoichiffre(XOR(stringrecup));  //Chiffrement et envoie du message chiffré

        Log.i("ContentValues", "ENVOYÉ: " + stringrecup);


    }

    private void load_dialog_passerelle_generer_mdp(){  //Générer un nouveau mot de passe - commande "A9"

        dialog_passerelle_generer_mdp = new Dialog(context);
        dialog_passerelle_generer_mdp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_passerelle_generer_mdp.setContentView(R.layout.dialog_passerelle_generer_mdp);

        Button btnLogin = (Button) dialog_passerelle_generer_mdp.findViewById(R.id.btnLogin);
        Button btnCancel = (Button) dialog_passerelle_generer_mdp.findViewById(R.id.btnCancel);


        /** Listener du bouton Confirmer pour générer un nouveau mot de passe **/

        btnLogin.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {

                generer_nouveau_mdp();

                dialog_passerelle_generer_mdp.dismiss();
            }
        });


        /** permet de fermer la dialog avec le "NON" **/
        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                dialog_passerelle_generer_mdp.dismiss();
            }
        });

        dialog_passerelle_generer_mdp.show();

    }

    private void generer_nouveau_mdp() {

        String stringrecup, val;

        stringrecup = "A9";

        for (int i = 0; i < 17; i++) {
            Random r = new Random();//chiffre aléatoire de 16 à 254
            int randomx = r.nextInt(239);
            randomx += 16;

            val = String.format("%02X", randomx);
            stringrecup = stringrecup + " " + val;
        }

        envoichiffre(XOR(stringrecup));  //Chiffrement et envoie du message chiffré

        Log.i("ContentValues", "ENVOYÉ: " + stringrecup);

        recup_mdp_passerelle();
    }

    //-------------------------------------------------------------------------------------CHIFFREMENT----------------------------------------------------------------------------------//

    private void cle_de_chiffrement() throws Exception {  //Chaine de caractères qui correspond au chiffrement
        fullnonce = Integer.toHexString(compteurnonce);
        fullnonce = fullnonce + nonce;

        for (int i = 0; i < 8 - Integer.toHexString(compteurnonce).length(); i++) {
            fullnonce = "0" + fullnonce;
        }

        if (SECRET != null) {

            String privatekey_en_hexa = SECRET.substring(0, 32);  //Clé secrete

            byte[] text = stringhextobyte(fullnonce);
            byte[] key = stringhextobyte(privatekey_en_hexa);

            final SecretKeySpec sks = new SecretKeySpec(key, "AES");

            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, sks);

            byte[] encrypted = c.doFinal(text);
            String encrypted_en_hexa = new String(Hex.encode(encrypted), "ASCII").substring(0, 32);  //Nonce chiffré

            cle_de_chiffrement = encrypted_en_hexa + SECRET.substring(32, 40);  //Assemblage de cette clé pour le chiffrement

        }

    }//fonction qui nous permet d'obtenir notre clé de chiffrement

    private String XOR(String data) {
        String reponse;

        String tableaupourcrc = "";
        String[] tableaustring = new String[50];
        int[] tableauentier = new int[32];
        byte[] bytarraysecret = new byte[32];
        byte[] bytarraydata = new byte[32];

        reponse = "";

        String data2 = "";
        String[] trame = data.split(" ");

        try {
            cle_de_chiffrement();
            while(cle_de_chiffrement.equals("")){}
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < 17; i++) {
            data2 += trame[i];
            tableaustring[i] = (cle_de_chiffrement.substring((i * 2), (i * 2) + 2));
            tableaustring[i] = ("0x" + tableaustring[i]);
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarraysecret[i] = (byte) tableauentier[i];
        }

        for (int i = 0; i < 16; i++) {
            tableaupourcrc += (data2.substring((i * 2), (i * 2) + 2));
            tableaustring[i] = (data2.substring((i * 2), (i * 2) + 2));
            tableaustring[i] = ("0x" + tableaustring[i]);
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarraydata[i] = (byte) tableauentier[i];
            tableauentier[i] = (bytarraydata[i] & 0xFF) ^ (bytarraysecret[i] & 0xFF);
            reponse += (String.format("%02X ", tableauentier[i]));
        }

        byte[] bytes = hexStringToByteArray(tableaupourcrc);  //conversion du message en byte
        CRC = String.format("%04X", crc16(bytes));  //cacul du CRC et l'affiche en format de 4 chifres ex: 0014 dans la chaine de char CRC

        reponse += (CRC.substring(0, 2) + " " + CRC.substring(2, 4) + " FF");  //crée le trame final contenant le crc et on le renvoie

        compteurnonce++;

        return reponse;

    }//fonction qui nous permet d'obtenir la trame chiffré à envoyé

    public void envoichiffre(String valeur) {  //envoie du message chiffré

        String[] tableaustring = new String[50];
        int[] tableauentier = new int[50];
        byte[] bytarray = new byte[19];

        String data2 = "";
        String[] trame = valeur.split(" ");

        for (int i = 0; i < 19; i++) {
            data2 += trame[i];
        }
        for (int i = 0; i < 19; i++) {
            tableaustring[i] = (data2.substring((i * 2), (i * 2) + 2));
            tableaustring[i] = ("0x" + tableaustring[i]);
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarray[i] = (byte) tableauentier[i];
        }

        while(!mBluetoothLeService.writeCustomCharacteristicbyte(bytarray) && BluetoothLeService.connecte){}
    }

    //-------------------------------------------------------------------------------------DIVERS----------------------------------------------------------------------------------//

    private void load_dialog_attente(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                dialog_attente = new Dialog(context);  //création de la dialog d'attente

                dialog_attente.requestWindowFeature(Window.FEATURE_NO_TITLE);//enlevé le titre de la box
                dialog_attente.setCancelable(false);//on onlève la posibilité d'annulé via un appuis a l'extrieur de la box
                dialog_attente.setContentView(R.layout.dialog_attente);//l'apparence de la box est celle de dailog attente
                dialog_attente.show();//affiche de la dialog d'attente
            }
        });
    }

    private void gestiondesdata(String data){

        String dataclair;
        String[] trame;


        // les trames spéciales ne sont pas chiffrées, sauf pour la version 01.01 de la serrure
        if ((!version_serrure.equals("01.01")) && ((data.contains("60") && (data.contains("DE AD BE EF"))) || (data.contains("50") && (data.contains("FE ED FA CE CA FE BE EF FF BA DD 11"))))) {
            dataclair = data;
        } else {
            dataclair = XOR(data);

        }

        trame = dataclair.split(" ");

        Log.i("ContentValues", "RECU CHIFFRÉ: " + data);

        switch (trame[0]) {  //récupération de la première donnée dans le trame "Num Slot"

            case "A6":

                int nombrezero_adr_passerelle = 0;

                for(int i = 1; i < 7; i++){
                    if (!trame[i].equals("00")){
                        break;
                    }
                    nombrezero_adr_passerelle++;
                }

                if(nombrezero_adr_passerelle == 6){
                    adresse_passerelle.setText("Non paramétrée");
                }else {
                    adresse_passerelle.setText(trame[1] + ":" + trame[2] + ":" + trame[3] + ":" + trame[4] + ":" + trame[5] + ":" + trame[6]);
                }
                recup_mdp_passerelle();

                break;

            case "A8":

                if(dialog_attente.isShowing()){
                    dialog_attente.dismiss();
                }

                mot_de_passe_passerelle1.setText(trame[1] + trame[2]);
                mot_de_passe_passerelle2.setText(trame[3] + trame[4]);
                mot_de_passe_passerelle3.setText(trame[5] + trame[6]);
                mot_de_passe_passerelle4.setText(trame[7] + trame[8]);

                break;

            default:

                break;
        }





    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");//action quand on est connecté
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");//action quand on est déconnecté
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");//action pour récupérer les données
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");//action récupéré les donner du service

        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_RECONNECTION_133");//action en cas de reconnexion (erreur 133)
        return intentFilter;
    }//creé le filtre de communication

    private byte[] stringhextobyte(String higllghts) {

        String[] tableaustring = new String[16];
        int[] tableauentier = new int[16];
        byte[] bytarray = new byte[16];

        for (int i = 0; i < 16; i++) {
            tableaustring[i] = (higllghts.substring((i * 2), (i * 2) + 2));
            tableaustring[i] = ("0x" + tableaustring[i]);
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarray[i] = (byte) tableauentier[i];
        }

        return bytarray;
    }//fonction qui transforme les chaine de caractères en byte

    //-------------------------------------------------------------------------------------SERVICE----------------------------------------------------------------------------------//

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(mBluetoothLeService == null) {

                    }

                    load_dialog_attente();
                    recup_adresse_passerelle();
                }
            }).start();

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                Log.e("NewActivity", "Unable to initialize Bluetooth");
                getActivity().finish();
            }

            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };//connextion au service BluetoothLeService


    // This manages the various callbacks from the BluetoothLeService broadcasts.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {//verification si la connexion c'est bien passé

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {//verification si jamais on c'est déconnecté


            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {//si on recoit les information du service

                while (!mBluetoothLeService.readCustomCharacteristic2() && BluetoothLeService.connecte) {
                }   //on relance la lecture tant qu'elle échoue

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                String donneerecup = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");  //récupère les donnée du service
                gestiondesdata(donneerecup);

            }

        }
    };

}
