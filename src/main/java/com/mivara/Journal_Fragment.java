/*
 * Shows a Bluetooth LE device's event log after an administrator password check, fetching the
 * entries one at a time as encrypted frames. Each command is built as space-separated hex, passed
 * through XOR, which derives a fresh key from the service's nonce counter and secret, and is then
 * written as 19 bytes by envoichiffre. Replies arrive through mGattUpdateReceiver and go to
 * gestiondesdata, which decodes them with the same XOR and acts on the first byte. A correct
 * password reply starts the fetch: each A2 entry adds a row and requests the next index until
 * compteurmax, while a one-second timer closes the waiting dialog if replies stop. The admin flag,
 * nonce counter and secret live in static fields of BluetoothLeService, and the chosen entry count
 * is kept in the "devismes" preferences.
 */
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Hex;

public class Journal_Fragment extends Fragment {

    private String TAG = "Journal_Fragment";

    private Context context;
    private LinearLayout linear_visibility;

    private Dialog dialog_login_admin_sansbouton;
    private Dialog dialog_journal_supprimer_logs;
    private Dialog dialog_attente;

    private EditText mot_de_passe_admin;

    private volatile BluetoothLeService mBluetoothLeService; // attendu par les fils des envois

    private RelativeLayout erreur_connexion;
    /**
     * Hex plaintext fed to AES: the nonce counter padded to 8 hex digits, followed by the service
     * nonce; rebuilt by cle_de_chiffrement().
     */
    private String fullnonce;
    /**
     * Per-message key as 40 hex characters (20 bytes), recomputed at the start of every XOR call.
     */
    private String cle_de_chiffrement;
    private ListView logs;
    /**
     * Name text built up by A1 frames, then attached to the next A2 entry and reset to empty.
     */
    private String nom="";

    private ArrayList<ListItem> liste_evenements;

    /**
     * Index of the next entry to request; it starts at 1 and goes back to 1 when a new count is
     * picked.
     */
    private int compteur = 1;
    /**
     * Exclusive upper bound, equal to the wanted count plus one: the default of 11 requests
     * entries 1 to 10.
     */
    private int compteurmax = 11;

    private Spinner spinner_nombre_evenements;
    /**
     * Counts spinner selection callbacks so that the first two, which come from setup and not from
     * the user, do not start a fetch.
     */
    private int checkspinner = 0;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    /**
     * Device version read from preferences; only "01.01" forces every received frame through XOR.
     */
    private String version_serrure;

    private CountDownTimer timeout;

    private Button supprimerlogs;

    public static Journal_Fragment newInstance() {
        Journal_Fragment fragment = new Journal_Fragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.journal_fragment, container, false);

        context = getActivity();

        SharedPreferences sharedPref = getActivity().getSharedPreferences("devismes", Context.MODE_PRIVATE);
        // The key is the device address followed by "version"; when it is missing, "ERREUR" sends
        // gestiondesdata down the branch for versions other than "01.01".
        version_serrure = sharedPref.getString(BluetoothLeService.mDeviceAddress+"version","ERREUR");

        linear_visibility = (LinearLayout) view.findViewById(R.id.linear_visibility);
        erreur_connexion =  (RelativeLayout) view.findViewById(R.id.erreur_connexion);

        // The admin flag is static on the service, so a login made earlier in the session skips
        // the dialog and shows the content at once.
        if(!BluetoothLeService.mode_admin_sans_bouton) {
            load_dialog_login_admin_sansbouton();
        }
        else {
            linear_visibility.setVisibility(View.VISIBLE);
        }

        liste_evenements = new ArrayList<>();

        logs = (ListView) view.findViewById(R.id.logs);
        supprimerlogs = (Button)  view.findViewById(R.id.supprimerlogs);

        supprimerlogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_dialog_journal_supprimer_logs();
            }
        });

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        sharedpreferences = getActivity().getSharedPreferences("devismes", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // A stored 0 means no count was ever saved, so the default bound of 11 stays.
        if(sharedpreferences.getInt("Nombrelogs",0) != 0)
        {
            compteurmax = sharedpreferences.getInt("Nombrelogs",0)+1;
        }

        spinner_nombre_evenements = (Spinner) view.findViewById(R.id.spinnerCustom);

        initCustomSpinner();

        return view;
    }

    /**
     * Builds the non-cancelable password dialog; Annuler leaves the error panel visible, while
     * Valider sends the login frame and waits for the 88 reply handled in gestiondesdata.
     */
    private void load_dialog_login_admin_sansbouton() {

        dialog_login_admin_sansbouton = new Dialog(context);
        dialog_login_admin_sansbouton.requestWindowFeature(Window.FEATURE_NO_TITLE);            // this removes the title bar
        dialog_login_admin_sansbouton.setContentView(R.layout.dialog_login_admin_sansbouton);
        dialog_login_admin_sansbouton.setCancelable(false);

        TextView text_erreur = (TextView)dialog_login_admin_sansbouton.findViewById(R.id.text_erreur);
        Button annuler = (Button)dialog_login_admin_sansbouton.findViewById(R.id.annuler);
        Button valider = (Button)dialog_login_admin_sansbouton.findViewById(R.id.valider);
        mot_de_passe_admin = (EditText)dialog_login_admin_sansbouton.findViewById(R.id.password);

        dialog_login_admin_sansbouton.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        text_erreur.setText("Vous devez vous connecter au mode administrateur pour accéder au journal d'activité.");

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_login_admin_sansbouton.dismiss();
                erreur_connexion.setVisibility(View.VISIBLE);

            }
        });

        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] tableaustring = new String[20];

                // Reads the trimmed password bytes as one unsigned number so that %X gives two hex
                // digits per byte, which the loop below slices into tokens.
                BigInteger bigInteger = new BigInteger(1, mot_de_passe_admin.getText().toString().trim().getBytes() );
                String envoimdphex = String.format("%X", bigInteger);
                // Header is 87 followed by the byte length; for the password "1234" the frame
                // starts "87 04 31 32 33 34".
                String envoimdp = "87 "+String.format("%02X", mot_de_passe_admin.getText().toString().trim().getBytes().length);

                for(int i=0; i<mot_de_passe_admin.getText().toString().trim().getBytes().length;i++){
                    tableaustring[i] = envoimdphex.substring(i*2,i*2+2);
                    envoimdp = envoimdp+" "+tableaustring[i];
                }

                // Pads with random bytes up to 17 after the header, giving 19 tokens; "1234" gets
                // 13 padding bytes.
                for(int i=0; i<(17-mot_de_passe_admin.getText().toString().trim().getBytes().length);i++){

                    Random rand = new Random();

                    // nextInt(239) gives 0 to 238, so n runs from 16 to 254 and always formats as
                    // exactly two hex digits.
                    int n = rand.nextInt(239)+10+6;
                    String donnee = String.format("%02X", n);
                    envoimdp = envoimdp+" "+donnee;
                }

                // XOR reads only the first 17 tokens and encrypts the first 16, then appends the
                // CRC and FF.
                envoichiffre(XOR(envoimdp));

                Log.i(TAG, "ENVOYÉ: trame de connexion administrateur");
            }
        });

        dialog_login_admin_sansbouton.show();

    }

    /**
     * Posted to the UI thread because this is also called from the background threads started in
     * onServiceConnected and in the spinner listener.
     */
    private void load_dialog_attente() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog_attente = new Dialog(context);
                dialog_attente.requestWindowFeature(Window.FEATURE_NO_TITLE);            // this removes the title bar
                dialog_attente.setCancelable(false);
                dialog_attente.setContentView(R.layout.dialog_attente);
                dialog_attente.show();
            }
        });
    }

    /**
     * Confirmation dialog for clearing the log; Valider sends the A3 frame and empties the list
     * shown here without waiting for any reply.
     */
    private void load_dialog_journal_supprimer_logs() {
        dialog_journal_supprimer_logs = new Dialog(context);
        dialog_journal_supprimer_logs.requestWindowFeature(Window.FEATURE_NO_TITLE);            // this removes the title bar
        dialog_journal_supprimer_logs.setContentView(R.layout.dialog_journal_supprimer_logs);

        Button annuler = (Button)dialog_journal_supprimer_logs.findViewById(R.id.annuler);
        Button valider = (Button)dialog_journal_supprimer_logs.findViewById(R.id.valider);

        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Frame is A3 followed by 17 random bytes, padding it to the 17 tokens that XOR
                // needs.
                String supprimerlogs = "A3";

                for(int i=0; i<(17);i++){
                    Random rand = new Random();

                    int n = rand.nextInt(239)+10+6;
                    String donnee = String.format("%02X", n);
                    supprimerlogs = supprimerlogs+" "+donnee;
                }

                envoichiffre(XOR(supprimerlogs));

                Log.i(TAG, "ENVOYÉ: "+ supprimerlogs);
                logs.setAdapter(null);
                liste_evenements.clear();

                dialog_journal_supprimer_logs.dismiss();
            }
        });

        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                dialog_journal_supprimer_logs.dismiss();

            }
        });


        dialog_journal_supprimer_logs.show();
    }

    /**
     * Starts a single one-second countdown whose only effect is to close the waiting dialog. It is
     * created on the main thread so that its callbacks run there. Each call replaces the timeout
     * field, so the A2 handler cancels the old timer before starting a new one.
     */
    private void lancetimer()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeout = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        // The fragment may have been detached by the time the second elapses, in
                        // which case getActivity() returns null.
                        if(getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(dialog_attente.isShowing())
                                    {
                                        dialog_attente.dismiss();
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Appends one entry and sets a new adapter over the whole list, which is how the ListView is
     * refreshed.
     */
    private void ajouterlog(String date, String heure, String nom, String adressemac, String action)
    {
        liste_evenements.add(new ListItem (date, heure, nom, adressemac, action));

        CustomAdapter adapter = new CustomAdapter(context, liste_evenements);
        logs.setAdapter(adapter);
    }

    /**
     * Requests one log entry: A0, then the index as two hex digits (125 becomes "7D"), then 16
     * random bytes, giving 18 tokens.
     */
    private void recupererlogs(int compteur) {

        String typefermeture = "A0 ";
        String compteurstring = String.format("%02X", compteur);

        typefermeture = typefermeture + compteurstring;

        for(int i=0; i<(16);i++){
            Random rand = new Random();

            int n = rand.nextInt(239)+10+6;
            String donnee = String.format("%02X", n);
            typefermeture = typefermeture+" "+donnee;
        }
        envoichiffre(XOR(typefermeture));

        Log.i(TAG, "ENVOYÉ: "+ typefermeture);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so replies are only handled while the
        // fragment is in the foreground.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mBluetoothLeService != null) {
            // On a first resume the service is not bound yet, and onServiceConnected makes this
            // connect call instead.
            mBluetoothLeService.connect(BluetoothLeService.mDeviceAddress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed here because it holds the activity's window and would otherwise
        // stay above the paused screen.
        if(dialog_login_admin_sansbouton != null && dialog_login_admin_sansbouton.isShowing()){
            dialog_login_admin_sansbouton.dismiss();
        }

        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the bind made in onCreateView; clearing the field makes later calls through
        // mBluetoothLeService fail instead of reaching an unbound service.
        getActivity().unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * Derives the message key: AES encrypts the padded counter and nonce under the first 16 bytes
     * of SECRET, then appends 4 more bytes of SECRET. Nothing is computed when SECRET is null.
     */
    private void cle_de_chiffrement() throws Exception {

        // combinaison du compteur nonce et du nonce
        fullnonce = Integer.toHexString(BluetoothLeService.compteurnonce)+ BluetoothLeService.nonce;

        // le compteur est complété à gauche par des zéros jusqu'à 8 caractères hexadécimaux
        for(int i=0;i < 8 - Integer.toHexString(BluetoothLeService.compteurnonce).length();i++)
        {
            // The padding count uses the unpadded counter's length, so a counter of 26 ("1a") gets
            // six zeros and becomes "0000001a".
            fullnonce = "0"+fullnonce;
        }

        if(BluetoothLeService.SECRET!= null)
        {
            // on prend les 32 premiers caractères de la clé secrète
            String nonce16 = BluetoothLeService.SECRET.substring(0,32);

            // stringhextobyte reads only the first 32 hex characters, so only the 8 counter digits
            // and the first 24 hex digits of the nonce are encrypted.
            byte[] text =  stringhextobyte(fullnonce);
            byte[] raw = stringhextobyte(nonce16);

            // The 16-byte key selects AES-128, and the 16-byte plaintext fills exactly one block.
            SecretKeySpec sks = new SecretKeySpec(raw, "AES");                       // on chiffre en AES
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, sks);
            byte[] ciphertext = c.doFinal(text);

            // 32 lowercase hex characters of ciphertext plus SECRET characters 32 to 39 make 40
            // hex characters; XOR uses the first 17 bytes of these.
            cle_de_chiffrement = new String(Hex.encode(ciphertext), "ASCII").substring(0,32) + BluetoothLeService.SECRET.substring(32, 32+8);
        }
    }

    /**
     * Applies the same transform to outgoing commands and incoming replies: the first 16 bytes are
     * XORed with key bytes, and a CRC-16 of the input bytes plus a final FF are appended. The
     * result always has 19 tokens, which is what envoichiffre expects. Each call uses up one nonce
     * counter value.
     */
    private String XOR(String data) {

        String tableaupourcrc = "";
        String[] tableaustring = new String[50];
        int[] tableauentier = new int[32];
        byte[] bytarraysecret = new byte[32];
        byte[] bytarraydata = new byte[32];
        String data2 = "";


        String[] trame = data.split(" ");
        String reponse = "";

        try {
            cle_de_chiffrement();

            while(cle_de_chiffrement.equals("")){}

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Joins tokens 0 to 16 without spaces and fetches key bytes 0 to 16; input with fewer than
        // 17 tokens throws ArrayIndexOutOfBoundsException.
        for(int i=0;i<17;i++){
            data2 = data2 + trame[i];
            tableaustring[i] = cle_de_chiffrement.substring(i*2,i*2+2);
            tableaustring[i] = "0x"+tableaustring[i];
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarraysecret[i] = (byte) tableauentier[i];
        }

        // Byte-by-byte XOR with the key, for example 0x87 ^ 0x5A = 0xDD, written as two hex digits
        // and a space.
        for(int i=0;i<16;i++){
            tableaupourcrc+=data2.substring(i*2,i*2+2);
            tableaustring[i] = data2.substring(i*2,i*2+2);
            tableaustring[i] = "0x"+tableaustring[i];
            tableauentier[i] = Integer.decode(tableaustring[i]);
            bytarraydata[i] = (byte) tableauentier[i];
            tableauentier[i] = ((bytarraydata[i]&0xFF) ^ (bytarraysecret[i]&0xFF));
            reponse = reponse + String.format("%02X ", tableauentier[i]);
        }

        // The CRC covers the 16 bytes as they came in, before XOR, and is kept in the service's
        // static CRC field; its high and low bytes follow the data, then FF.
        BluetoothLeService.CRC = String.format("%04X", BluetoothLeService.crc16(BluetoothLeService.hexStringToByteArray(tableaupourcrc)));
        reponse = reponse+ BluetoothLeService.CRC.substring(0,2) + " " + BluetoothLeService.CRC.substring(2,4) + " FF";

        // Sending and receiving both advance the shared counter, so each frame is handled with the
        // key for the next counter value.
        BluetoothLeService.compteurnonce++;
        return reponse;
    }

    /**
     * Turns exactly 19 hex tokens into bytes and writes them to the custom characteristic,
     * retrying until the write is accepted or the service reports a lost connection.
     */
    public void envoichiffre(String valeur) {

        String[] tableaustring = new String[50];
        int[] tableauentier = new int[50];
        byte[] bytarray1 = new byte[19];

        String data2="";

        String[] trame01 = valeur.split(" ");

        for(int i=0;i<19;i++){
            data2 = data2 + trame01[i];
        }

        for(int i=0;i<19;i++){
            tableaustring[i] = data2.substring(i*2,i*2+2);
            tableaustring[i] = "0x"+tableaustring[i];

            tableauentier[i] = Integer.decode(tableaustring[i]);

            bytarray1[i] = (byte) tableauentier[i];
        }

        // Runs on the calling thread, which is the UI thread for button handlers and a worker
        // thread for the fetch started from the spinner or the service connection.
        while(!mBluetoothLeService.writeCustomCharacteristicbyte(bytarray1) && BluetoothLeService.connecte) {

        }
    }

    /**
     * Decodes one received frame and dispatches on its first byte: 88 is the password result, A1
     * carries a name and A2 carries one log entry.
     */
    private void gestiondesdata(String data) {

        String dataclair;

        if(!version_serrure.equals("01.01"))
        {
            // On versions other than "01.01", frames holding these fixed markers are taken as
            // plain text; the contains checks match anywhere in the string.
            if(( (data.contains("60") && data.contains("DE AD BE EF")) || (data.contains("50") && data.contains("FE ED FA CE CA FE BE EF FF BA DD 11") ) ))
            {
                dataclair = data;
            }
            else {
                dataclair = XOR(data);
            }
        }
        else {
            dataclair = XOR(data);
        }

        String[] trame = dataclair.split(" ");

        Log.i(TAG, "RECU CHIFFRÉ: "+data+"      \nRECU DECHIFFRÉ: "+dataclair);

        switch(trame[0])
        {

            case "88":
                switch(trame[1])
                {
                    case "00":
                        Toast.makeText(context, "Mot de passe incorrect", Toast.LENGTH_SHORT).show();
                        mot_de_passe_admin.setText("");
                        break;

                    // Unlocks the screen, records admin mode in the static flag, and starts the
                    // fetch at the current index with the waiting dialog and timer.
                    case "01":

                        Toast.makeText(context, "Mot de passe correct", Toast.LENGTH_SHORT).show();
                        erreur_connexion.setVisibility(View.INVISIBLE);
                        linear_visibility.setVisibility(View.VISIBLE);
                        BluetoothLeService.mode_admin_sans_bouton = true;
                        dialog_login_admin_sansbouton.dismiss();
                        recupererlogs(compteur);
                        load_dialog_attente();
                        lancetimer();
                        break;

                }
                break;


            case "A1":
                // The second byte is the name length in hex: "A1 03 xx yy zz" appends three
                // characters, one per byte code.
                int nomlength = Integer.parseInt(trame[1],16);

                for(int i=2;i<nomlength+2;i++)
                {
                    nom += (char) Integer.parseInt(trame[i],16);
                }
                break;

            case "A2":
                // Tokens 1 to 6 form the address and token 7 the action code shown as an icon by
                // CustomAdapter; token 10 is not read.
                String mac = trame[1]+":"+trame[2]+":"+trame[3]+":"+trame[4]+":"+trame[5]+":"+trame[6];
                String action = trame[7];
                String heure = String.format("%02d", Integer.parseInt(trame[8],10))+":"+String.format("%02d", Integer.parseInt(trame[9],10));
                // The time and date tokens are parsed as decimal, so they must hold digits only:
                // tokens 8, 9, 11, 12, 13 of "09 05 .. 07 03 24" give "09:05" and "07/03/2024".
                String jour =  String.format("%02d", Integer.parseInt(trame[11],10))+"/"+String.format("%02d", Integer.parseInt(trame[12],10))+"/"+ (Integer.parseInt(trame[13],10)+2000);

                ajouterlog(jour, heure, nom, mac, action);

                nom="";

                // Each entry requests the next index and restarts the one-second timer; reaching
                // compteurmax stops the timer and closes the waiting dialog.
                compteur++;
                if(compteur < compteurmax)
                {
                    recupererlogs(compteur);
                    timeout.cancel();
                    lancetimer();
                }
                else
                {
                    timeout.cancel();
                    dialog_attente.dismiss();
                }
                break;

        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs on the main thread: it stores the service, initializes it and connects, while a
        // worker thread waits for the stored service and, if admin mode is already on, starts the
        // fetch.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // wait for the service, then fetch the logs if already in admin mode
            new Thread(new Runnable() {
                @Override
                public void run(){
                    // Spins until the assignment below is visible; the field is volatile so this
                    // thread sees that write.
                    while(mBluetoothLeService == null)
                    {
                    }
                    if(BluetoothLeService.mode_admin_sans_bouton)
                    {
                        recupererlogs(compteur);
                        load_dialog_attente();
                        lancetimer();
                    }
                }
            }).start();

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                // If the service cannot initialize, the whole activity is closed, not only this
                // fragment.
                getActivity().finish();
            }

            mBluetoothLeService.connect(BluetoothLeService.mDeviceAddress);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: data received from the device.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Only two actions do anything: discovery retries a read of the second custom
        // characteristic, and incoming data goes to gestiondesdata.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                while(!mBluetoothLeService.readCustomCharacteristic2() && BluetoothLeService.connecte) {
                }
            }
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The static fromActivity flag on the service makes this fragment ignore data
                // meant for another receiver.
                if(!BluetoothLeService.fromActivity)
                {
                    gestiondesdata(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
                }
            }
        }
    };

    /**
     * Lists the four action strings that mGattUpdateReceiver compares against.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Converts exactly the first 32 hex characters into 16 bytes; a shorter string throws
     * StringIndexOutOfBoundsException and longer input is cut off.
     */
    private byte[] stringhextobyte(String valeur)
    {
        String[] tableaustring = new String[16];
        int[] tableauentier = new int[16];
        byte[] text = new byte[16];

        for(int i=0;i<16;i++){
            tableaustring[i] = valeur.substring(i*2,i*2+2);
            tableaustring[i] = "0x"+tableaustring[i];
            tableauentier[i] = Integer.decode(tableaustring[i]);
            text[i] = (byte) tableauentier[i];
        }

        return text;
    }

    /**
     * Offers counts from 5 to 125; a user choice saves the count, sets compteurmax to the count
     * plus one and restarts the fetch from index 1.
     */
    private void initCustomSpinner() {
        ArrayList<String> languages = new ArrayList<>();
        languages.add("5");
        languages.add("10");
        languages.add("20");
        languages.add("50");
        languages.add("100");
        languages.add("125");

        final CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(context, languages);
        spinner_nombre_evenements.setAdapter(customSpinnerAdapter);
        spinner_nombre_evenements.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long l) {
                checkspinner++;

                // The first two callbacks come from the adapter's initial selection and from the
                // setSelection below, so only later ones are user choices.
                if(checkspinner>2)
                {
                    final int item = Integer.parseInt(adapterView.getItemAtPosition(position).toString());

                    // Waits 250 ms off the UI thread, clears the list on the UI thread, and then
                    // sends the first request from this worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run(){

                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logs.setAdapter(null);
                                    liste_evenements.clear(); // la liste n'est touchée que sur le fil principal
                                }
                            });

                            compteur = 1;
                            recupererlogs(compteur);
                            load_dialog_attente();
                            lancetimer();
                        }
                    }).start();

                    // Saved with commit so that onCreateView restores the count the next time.
                    editor.putInt("Nombrelogs", item);
                    editor.commit();
                    compteurmax = item+1;

                }

                else {

                    // Moves the spinner to the saved count, for example compteurmax 21 selects
                    // "20"; an unknown value falls back to "10".
                    switch(compteurmax){
                        case 6:
                            // Position 0 is already selected, so this setSelection fires no second
                            // callback and the counter is advanced here by hand.
                            spinner_nombre_evenements.setSelection(0);
                            checkspinner++;
                            break;

                        case 11:
                            spinner_nombre_evenements.setSelection(1);
                            break;

                        case 21:
                            spinner_nombre_evenements.setSelection(2);
                            break;

                        case 51:
                            spinner_nombre_evenements.setSelection(3);
                            break;

                        case 101:
                            spinner_nombre_evenements.setSelection(4);
                            break;

                        case 126:
                            spinner_nombre_evenements.setSelection(5);
                            break;

                        default:
                            spinner_nombre_evenements.setSelection(1);
                            break;
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Spinner adapter over the count strings; both views are new black 24sp centered TextViews
     * built on the fragment's context, not on the activity field.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private ArrayList<String> asr;
        private final Context activity;

        public CustomSpinnerAdapter(Context context, ArrayList<String> asr) {

            this.asr=asr;
            activity = context;
        }

        public int getCount()
        {
            return asr.size();
        }

        public Object getItem(int i)
        {
            return asr.get(i);
        }

        public long getItemId(int i)
        {
            return i;
        }



        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView txt = new TextView(context);
            txt.setPadding(16,20,16,20);
            txt.setTextSize(24);
            txt.setGravity(Gravity.CENTER);
            txt.setText(asr.get(position));
            txt.setTextColor(Color.parseColor("#000000"));
            return  txt;

        }

        public View getView(int i, View view, ViewGroup viewgroup)
        {
            TextView txt = new TextView(context);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(24);

            txt.setText(asr.get(i));
            txt.setTextColor(Color.parseColor("#000000"));
            return txt;


        }



    }

    /**
     * Holds one log row as display strings; action keeps the raw two-hex-digit code.
     */
    public class ListItem {

        private String date;
        private String heure;
        private String nom;
        private String adressemac;
        private String action;

        public ListItem(String date, String heure, String nom, String adressemac, String action) {
            this.date = date;
            this.heure = heure;
            this.nom = nom;
            this.adressemac = adressemac;
            this.action = action;
        }

        public String getDate() {
            return date;
        }

        public String getHeure() {
            return heure;
        }

        public String getNom() {
            return nom;
        }

        public String getAdressemac() {
            return adressemac;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * List adapter over the fragment's own list object, so rows added later appear once ajouterlog
     * sets a new adapter.
     */
    public class CustomAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        ArrayList<ListItem> myList = new ArrayList<ListItem>();

        Context context;

        public CustomAdapter(Context context, ArrayList<ListItem> myList) {
            this.myList = myList;
            this.context = context;

        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public ListItem getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf matches by reference, since ListItem does not override equals, so this is
            // the position unless the same object appears twice.
            return myList.indexOf(getItem(position));

        }

        /**
         * Reuses recycled rows through a view holder stored in the view's tag, then fills the
         * texts and picks an icon from the action code.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MyViewHolder mViewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.journal_fragment_liste_item, parent, false);
                mViewHolder = new MyViewHolder();
                mViewHolder.date = (TextView) convertView.findViewById(R.id.date);
                mViewHolder.heure = (TextView) convertView.findViewById(R.id.heure);
                mViewHolder.nom = (TextView) convertView.findViewById(R.id.nom);
                mViewHolder.adressemac = (TextView) convertView.findViewById(R.id.adressemac);
                mViewHolder.action = (ImageView) convertView.findViewById(R.id.action);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (MyViewHolder) convertView.getTag();
            }

            ListItem currentListData = getItem(position);

            mViewHolder.date.setText(currentListData.getDate());
            mViewHolder.heure.setText(currentListData.getHeure());
            mViewHolder.nom.setText(currentListData.getNom());
            mViewHolder.adressemac.setText(currentListData.getAdressemac());

            switch(currentListData.getAction())
            {
                case "00":
                    mViewHolder.action.setImageResource(R.drawable.cadenaslock);
                    break;
                case "01":
                    mViewHolder.action.setImageResource(R.drawable.cadenasunlock);
                    break;
                case "02":
                    mViewHolder.action.setImageResource(R.drawable.alarm);
                    break;
                case "03":
                    mViewHolder.action.setImageResource(R.drawable.banni);
                    break;
                // Code 04 sets no image, so a recycled row keeps the icon it showed before.
                case "04":
                    break;

                default:
                    mViewHolder.action.setImageResource(R.drawable.erreur);
                    break;
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        private class MyViewHolder {
            TextView date, heure, nom, adressemac;
            ImageView action;

        }
    }
}
