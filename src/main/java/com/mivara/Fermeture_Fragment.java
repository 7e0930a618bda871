/*
 * Configures a Bluetooth LE lock from a settings screen. Switches, a number picker, a seek bar and
 * a validate image each build a command frame of hex bytes, pad it with random bytes, mask it with
 * XOR and send it through BluetoothLeService. The masking key is rebuilt for every frame by
 * AES-encrypting a counter plus a nonce from the service, and that counter goes up after each XOR
 * call, so this side and the lock must stay in step. Once the service binds, a background thread
 * sends a D1 frame. Replies arrive as broadcasts and are unmasked by the same XOR routine; a frame
 * whose first byte is 60 sets the controls to the state the lock reports, with the getetat flag
 * keeping that refresh from sending commands back.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Hex;

public class Fermeture_Fragment extends Fragment {

    private String TAG = "Fermeture_Fragment";
    private LinearLayout sensibilite;
    private SeekBar seekbar_sensibilite;
    private Button valider_sensibilite;
    private Switch switch_type_fermeture, switch_surverrouillage_pene, switch_buzzer, switch_alarme;
    private TextView textviewfermeture, tvvalider;
    private ImageView valider;
    /**
     * valeurtempo is the picker index plus one, that is the delay in tens of seconds sent as the
     * second byte of a D0 frame. The starting value 1 matches picker index 0, which is shown as
     * 10.
     */
    private int valeurtempo=1,valeur_sensibilite_alarme;
    private NumberPicker duree_timer;
    /**
     * boolvalider says whether a tap on the validate image sends the delay. getetat is raised
     * while gestiondesdata applies a 60 status frame, so the closing-type listener then updates
     * the view without sending a command.
     */
    private boolean boolvalider =false,getetat=false;
    /**
     * fullnonce and cle_de_chiffrement are rebuilt by cle_de_chiffrement() at the start of each
     * XOR call. The key ends up 40 hex characters long, of which XOR reads the first 34.
     */
    private String version_serrure,fullnonce,cle_de_chiffrement;
    private Context context;

    /**
     * Holds only the most recently created waiting dialog: load_dialog_attente replaces it and
     * unload_dialog_attente dismisses it.
     */
    private Dialog dialog_attente;

    public Fermeture_Fragment() {
    }

    public static Fermeture_Fragment newInstance() {
        Fermeture_Fragment fragment = new Fermeture_Fragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fermeture_fragment, container, false);

        context = getActivity();

        // The lock version is stored per device address. With nothing stored, the "ERREUR" default
        // differs from "01.01", so gestiondesdata then applies the clear-frame marker check.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("devismes", Context.MODE_PRIVATE);
        version_serrure = sharedPref.getString(BluetoothLeService.mDeviceAddress+"version","ERREUR");

        textviewfermeture = (TextView) rootView.findViewById(R.id.textviewfermeture);
        sensibilite = (LinearLayout) rootView.findViewById(R.id.sensibilite);
        seekbar_sensibilite = (SeekBar) rootView.findViewById(R.id.seekbar_sensibilite);
        valider_sensibilite = (Button) rootView.findViewById(R.id.valider_sensibilite);
        switch_type_fermeture = (Switch) rootView.findViewById(R.id.switchtypefermeture);
        switch_type_fermeture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                load_dialog_attente();

                // When getetat is false the change came from the user, so a D0 frame is sent. When
                // it is true the change came from a status frame, and only the flag is reset.
                if (isChecked) // Si isChecked alors automatique
                {
                    if(!getetat) // Si on selectionne automatique sans passer par la case de l'application
                    {
                        valider.setImageResource(R.drawable.check_nok);
                        boolvalider = false;

                        tvvalider.setText("Validé");
                        tvvalider.setTextColor(Color.GRAY);

                        // Example: valeurtempo 6 gives "06", so the frame starts "D0 06" and the
                        // toast reports 60 seconds.
                        String temporisation = String.format("%02X", valeurtempo);

                        String typefermeture = "D0" + " " + temporisation;

                        // Each padding byte is nextInt(223)+16, that is 16 to 238, so "%02X"
                        // always gives exactly two digits (10 to EE) and the split tokens stay two
                        // characters long. The 17 bytes after "D0 XX" give 19 tokens; XOR reads
                        // only the first 17.
                        for (int i = 0; i < 17; i++) // rnd
                        {
                            Random rand = new Random();
                            int n = rand.nextInt(240-16-1) + 16;
                            String s = String.format("%02X", n);
                            typefermeture += " " + s;
                        }

                        Toast.makeText(context,"Paramétrage de la serrure:\nAutomatique (" + valeurtempo*10 + "secondes)", Toast.LENGTH_LONG).show();

                        // XOR consumes the next counter value and returns 19 space-separated bytes
                        // (16 masked, two CRC, FF), which envoichiffre writes.
                        envoichiffre(XOR(typefermeture));
                        unload_dialog_attente();

                        Log.i(TAG, "ENVOYÉ: "+typefermeture);
                    }
                    else
                    {
                        getetat=false;
                    }

                    textviewfermeture.setVisibility(View.VISIBLE);
                    duree_timer.setVisibility(View.VISIBLE);
                    valider.setVisibility(View.VISIBLE);
                    tvvalider.setVisibility(View.VISIBLE);
                }
                else // Si ischecked false = manuel
                {
                    if(!getetat)
                    {
                        // Manual closing is D0 with delay byte 00. The 16 random bytes make 18
                        // tokens, enough for the 17 that XOR reads.
                        String typefermeture = "D0 00";

                        for (int i = 0; i < 16; i++)
                        {
                            Random rand = new Random();
                            int n = rand.nextInt(240-16-1) + 16;
                            String s = String.format("%02X", n);
                            typefermeture += " " + s;
                        }

                        Toast.makeText(context,"Paramétrage de la serrure:\nManuelle", Toast.LENGTH_LONG).show();

                        envoichiffre(XOR(typefermeture));

                        Log.i(TAG, "ENVOYÉ: "+typefermeture);
                    }
                    else
                    {
                        getetat=false;
                    }

                    textviewfermeture.setVisibility(View.GONE);
                    duree_timer.setVisibility(View.GONE);
                    valider.setVisibility(View.GONE);
                    tvvalider.setVisibility(View.GONE);
                    // Manual mode also hides the bolt switch, which the automatic branch does not
                    // show again.
                    switch_surverrouillage_pene.setVisibility(View.GONE);
                }

                // In the automatic branch the dialog was already dismissed above; the isShowing
                // check in unload_dialog_attente makes this second call a no-op.
                unload_dialog_attente();
            }
        });
        switch_surverrouillage_pene = (Switch) rootView.findViewById(R.id.surveirrouillageauto);
        switch_surverrouillage_pene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler does not dismiss the waiting dialog; the 60 branch of
                // gestiondesdata is the other place that dismisses it.
                load_dialog_attente();
                // The click fires after the switch has toggled, so isChecked already holds the new
                // state. Unchecked sends D2 01 and checked sends D2 00, the same values
                // gestiondesdata reads from byte 7 of a status frame.
                if (!switch_surverrouillage_pene.isChecked())   // Déverrouillage inactif
                {
                    String typefermeture = "D2 01";

                    for (int i = 0; i < 16; i++)
                    {
                        Random rand = new Random();
                        int n = rand.nextInt(240-16-1) + 16;
                        String s = String.format("%02X", n);
                        typefermeture += " " + s;
                    }

                    envoichiffre(XOR(typefermeture));

                    Log.i(TAG, "ENVOYÉ: "+typefermeture);

                }
                else        // Activation du déverrouillage auto
                {
                    String typefermeture = "D2 00";

                    for (int i = 0; i < 16; i++)
                    {
                        Random rand = new Random();
                        int n = rand.nextInt(240-16-1) + 16;
                        String s = String.format("%02X", n);
                        typefermeture += " " + s;
                    }

                    envoichiffre(XOR(typefermeture));

                    Log.i(TAG, "ENVOYÉ: "+typefermeture);
                }
            }
        });

        switch_buzzer = (Switch) rootView.findViewById(R.id.buzzerswitch);
        switch_buzzer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_dialog_attente();
                // Buzzer: unchecked sends D3 00 and checked sends D3 01, matching what
                // gestiondesdata reads from byte 9.
                if (!switch_buzzer.isChecked())   // buzzer inactif
                {
                    String typefermeture = "D3 00";

                    for (int i = 0; i < 16; i++)
                    {
                        Random rand = new Random();
                        int n = rand.nextInt(240-16-1) + 16;
                        String s = String.format("%02X", n);
                        typefermeture += " " + s;
                    }

                    envoichiffre(XOR(typefermeture));

                    Log.i(TAG, "ENVOYÉ: "+typefermeture);
                }
                else        // Activation buzzer
                {
                    String typefermeture = "D3 01";

                    for (int i = 0; i < 16; i++)
                    {
                        Random rand = new Random();
                        int n = rand.nextInt(240-16-1) + 16;
                        String s = String.format("%02X", n);
                        typefermeture += " " + s;
                    }

                    envoichiffre(XOR(typefermeture));

                    Log.i(TAG, "ENVOYÉ: "+typefermeture);
                }
            }
        });

        switch_alarme = (Switch) rootView.findViewById(R.id.alarmeswitch);
        switch_alarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_dialog_attente();
                // Alarm: unchecked sends D4 00 and checked sends D4 11, matching byte 10 of a
                // status frame. The sensitivity panel is shown or hidden only by a status frame,
                // not here.
                if (!switch_alarme.isChecked())   // Alarme inactif
                {
                    String typefermeture = "D4 00";

                    for (int i = 0; i < 16; i++)
                    {
                        Random rand = new Random();
                        int n = rand.nextInt(240-16-1) + 16;
                        String s = String.format("%02X", n);
                        typefermeture += " " + s;
                    }

                    envoichiffre(XOR(typefermeture));

                    Log.i(TAG, "ENVOYÉ: "+typefermeture);
                }
                else        // Activation de l'alarme
                {
                    String typefermeture = "D4 11";

                    for (int i = 0; i < 16; i++)
                    {
                        Random rand = new Random();
                        int n = rand.nextInt(240-16-1) + 16;
                        String s = String.format("%02X", n);
                        typefermeture += " " + s;
                    }

                    envoichiffre(XOR(typefermeture));

                    Log.i(TAG, "ENVOYÉ: "+typefermeture);
                }
            }
        });

        // Listener SeekBar pour la Sensibilité
        seekbar_sensibilite.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // The value is only stored; nothing is sent until the sensitivity button is
                // tapped.
                valeur_sensibilite_alarme = i; // mise en valeur de la valeur de la seekbar
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Rien
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rien
            }
        });

        // Listener Bouton Valider Sensibilité
        valider_sensibilite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // The progress is written after a literal 0, so progress 3 gives "D9 03".
                // gestiondesdata maps bytes 00 to 04 back onto progress 0 to 4.
                String typefermeture = "D9 0" + valeur_sensibilite_alarme;
                for (int i = 0; i < 16; i++)
                {
                    Random rand = new Random();
                    int n = rand.nextInt(240-16-1) + 16;
                    String s = String.format("%02X", n);
                    typefermeture += " " + s;
                }

                envoichiffre(XOR(typefermeture));

                Log.i(TAG, "ENVOYÉ: "+typefermeture);
            }
        });

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // Binding starts the chain in mServiceConnection that sends the first D1 frame; onDestroy
        // unbinds.
        getActivity().bindService(gattServiceIntent, mServiceConnection, getActivity().BIND_AUTO_CREATE);

        // With 31 entries, index i shows i*10+10, so the labels run 10, 20 … 310 seconds and index
        // i corresponds to valeurtempo i+1.
        final int NUMBER_OF_VALUES = 31;
        final int PICKER_RANGE = 10;

        String[] displayedValues = new String[NUMBER_OF_VALUES];
        for(int i=0;i<NUMBER_OF_VALUES;i++) {
            displayedValues[i]= String.valueOf((i)*PICKER_RANGE+10);
        }

        // Constructing the Validation Button
        valider = (ImageView) rootView.findViewById(R.id.valider);
        valider.setImageResource(R.drawable.check_nok);

        tvvalider = (TextView) rootView.findViewById(R.id.tvvalider);

        duree_timer = (NumberPicker) rootView.findViewById(R.id.numberPicker);

        duree_timer.setMinValue(0);
        duree_timer.setMaxValue(displayedValues.length-1);

        duree_timer.setDisplayedValues(displayedValues);
        duree_timer.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        { @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            // Example: picking index 2 (shown as 30) sets valeurtempo to 3 and enables the
            // validate image.
            valeurtempo = newVal+1;

            boolvalider = true;
            valider.setImageResource(R.drawable.check_ok);
            tvvalider.setText("Valider");
            tvvalider.setTextColor(Color.WHITE);
        }
        });

        // Reflection-based styling; see setDividerColor.
        setDividerColor(duree_timer,Color.RED);

        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap sends only when a delay is pending. After sending, the image and label go
                // grey and boolvalider stays false until the picker changes again.
                if(boolvalider)
                {
                    String temporisation = String.format("%02X", valeurtempo);

                    String typefermeture = "D0" + " " + temporisation;

                    for (int i = 0; i < 17; i++) // rnd
                    {

                        Random rand = new Random();
                        int n = rand.nextInt(240-16-1) + 16;
                        String s = String.format("%02X", n);
                        typefermeture += " " + s;
                    }

                    envoichiffre(XOR(typefermeture));

                    Log.i(TAG, "ENVOYÉ: "+typefermeture);

                    valider.setImageResource(R.drawable.check_nok);
                    boolvalider = false;

                    tvvalider.setText("Validé");
                    tvvalider.setTextColor(Color.GRAY);

                    Toast.makeText(context,"Paramétrage de la serrure:\nAutomatique (" + valeurtempo*10 + "secondes)" ,Toast.LENGTH_LONG).show();
                }
            }
        });

        // The image starts enabled, so the first tap on validate sends the current delay even
        // before the picker is touched.
        valider.setImageResource(R.drawable.check_ok);
        tvvalider.setText("Valider");
        tvvalider.setTextColor(Color.WHITE);
        boolvalider = true;

        return rootView;
    }

    /**
     * Sends a D1 frame carrying only random padding; it is called from the thread started in
     * onServiceConnected. The trailing space in "D1 " plus the loop's leading space leave an empty
     * token after splitting. That token adds nothing to XOR's concatenation, so the first 17
     * tokens still give the 16 bytes it masks.
     */
    private void typefermeture(){

        String typefermeture = "D1" + " ";

        for (int i = 0; i < 17; i++) // rnd
        {

            Random rand = new Random();
            int n = rand.nextInt(240-16-1) + 16;
            String s = String.format("%02X", n);
            typefermeture += " " + s;

        }

        envoichiffre(XOR(typefermeture));

        Log.i(TAG, "ENVOYÉ: "+typefermeture);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so frames are handled only
        // while the fragment is resumed. The device is reconnected if the service is already
        // bound.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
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
        // Pairs with the bindService call in onCreateView; the field is cleared afterwards.
        getActivity().unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * Derives the per-frame key: 16 bytes of counter plus nonce are encrypted with AES under the
     * first 16 bytes of SECRET. The first 16 ciphertext bytes are kept as 32 hex characters, and
     * SECRET characters 32 to 39 are appended. If SECRET is null, the field keeps its previous
     * key.
     */
    private void cle_de_chiffrement() throws Exception {
        fullnonce = Integer.toHexString(mBluetoothLeService.compteurnonce)+ mBluetoothLeService.nonce;

        // Left-pads the counter to 8 hex digits. Counter 26 is "1a", so six zeros are prepended,
        // giving "0000001a" followed by the nonce. stringhextobyte reads 32 hex characters, so the
        // nonce must supply at least 24 of them.
        for (int i = 0; i < 8-Integer.toHexString(mBluetoothLeService.compteurnonce).length(); i++) // Ajoute des 0 autant de fois que nécéssaire pour avoir nonce + compteur = 8 octets
        {
            fullnonce = "0"+fullnonce;
        }

        if (mBluetoothLeService.SECRET != null) {
            // The first 32 hex characters give 16 bytes, an AES-128 key.
            String secret16 = mBluetoothLeService.SECRET.substring(0,32);

            byte[] text = stringhextobyte(fullnonce);
            byte[] secret = stringhextobyte(secret16);
            SecretKeySpec sks = new SecretKeySpec(secret, "AES");
            Cipher c = null;

            c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, sks);

            byte[] ciphertext = c.doFinal(text); // Chiffré sur 32 octets

            cle_de_chiffrement = new String(Hex.encode(ciphertext), "ASCII").substring(0,32); // substring(0,?) ? = 64 pour 32 octets,  = 32 pour 16 octets

            // Eight more characters bring the key to 40, so XOR can read 17 key bytes (34
            // characters).
            cle_de_chiffrement += mBluetoothLeService.SECRET.substring(32,40);

        }
    }

    /**
     * Used both to mask outgoing frames and to unmask incoming ones, since XOR with the same key
     * undoes itself. Each call consumes one counter value, so sends and receives share one
     * sequence. It joins 17 tokens, takes 17 key bytes, XORs the first 16 data bytes, computes
     * CRC16 over the 16 unmasked bytes, then appends the CRC high byte, low byte and FF.
     */
    private String XOR(String data){

        String tableaupourcrc ="";
        String[] tableaustring = new String[50];
        int[] tableauentier = new int[32];
        byte[] bytarraysecret = new byte[32];
        byte[] bytarraydata = new byte[32];
        String data2 = "";

        String[] trame =  data.split(" ");
        String reponse = "";

        try {

            // If key derivation throws, the exception is only printed, and the loops below read
            // whatever key the field already holds.
            cle_de_chiffrement();

            while(cle_de_chiffrement.equals("")) // Attends qu'il récupère la bonne création.

            {// Boucle d'attente

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tokens are joined without separators, so "D0 06 …" becomes "D006…", and each byte is
        // then read back two characters at a time.
        for (int i=0; i<17; i++)
        {
            data2 =data2+trame[i];
            tableaustring[i] = cle_de_chiffrement.substring(i*2,i*2+2);

            tableaustring[i] = "0x" + tableaustring[i];

            tableauentier[i] = Integer.decode(tableaustring[i]);

            bytarraysecret[i] = (byte) tableauentier[i];

        }

        // Byte i of the result is data byte i XOR key byte i; for example, data 0xD0 with key 0x3C
        // gives 0xEC. Each result is formatted "%02X " and so carries its own trailing space.
        for (int i=0; i<16; i++)
        {
            tableaupourcrc = tableaupourcrc + data2.substring(i*2,i*2+2);

            tableaustring[i] = data2.substring(i*2,i*2+2);

            tableaustring[i] = "0x" + tableaustring[i];

            tableauentier[i] = Integer.decode(tableaustring[i]);

            bytarraydata[i] = (byte) tableauentier[i];

            // Localement XORisé
            tableauentier[i] = (bytarraydata[i] &0xff) ^ (bytarraysecret[i]&0xff);

            reponse = reponse + String.format("%02X ", tableauentier[i]);
        }

        // The CRC covers the 16 bytes before masking and is stored in the shared static
        // BluetoothLeService.CRC. "%04X" gives four digits that are split into two tokens, so
        // 0x1A2B is appended as "1A 2B FF".
        BluetoothLeService.CRC= String.format( "%04X", mBluetoothLeService.crc16(mBluetoothLeService.hexStringToByteArray(tableaupourcrc)));
        reponse = reponse + mBluetoothLeService.CRC.substring(0,2) + " " + mBluetoothLeService.CRC.substring(2,4) + " FF";

        // The counter advances after every call, including calls that unmask received frames.
        BluetoothLeService.compteurnonce++;

        return reponse;
    }

    /**
     * Expects at least 19 space-separated two-digit tokens, as XOR produces, and turns them into
     * 19 bytes. It blocks the calling thread, retrying the write until the service reports success
     * or its connecte flag is false.
     */
    public void envoichiffre(String valeur){

        String[] tableaustring = new String[50];
        int[] tableauentier = new int[50];
        byte[] bytarray = new byte[19];
        String data2 ="";

        String[] trame =  valeur.split(" ");
        for (int i=0; i<19; i++)
        {
            data2 =data2+trame[i];
        }
        for (int i=0; i<19; i++)
        {
            tableaustring[i] = data2.substring(i*2,i*2+2);

            tableaustring[i] = "0x" + tableaustring[i];

            tableauentier[i] = Integer.decode(tableaustring[i]);

            bytarray[i] = (byte) tableauentier[i];
        }
        while(!mBluetoothLeService.writeCustomCharacteristicbyte(bytarray) && BluetoothLeService.connecte) // Boucle tant que la caracteristique n'a pas été écrite et que la serrure est connectée.
        {// Boucle d'attente

        }
    }


    /**
     * Sends a frame without masking. It pads the data to 17 tokens with "00", then reads byte i
     * from characters i*3 to i*3+2, so tokens must be two characters separated by one space. Bytes
     * 17 and 18 stay zero; for example, "A1 02" gets fifteen " 00" appended.
     */
    public void envoinonchiffre(String data){

        String[] tableaustring = new String[50];
        int[] tableauentier = new int[32];
        byte[] bytarray = new byte[19];
        bytarray[17]=0;

        bytarray[18]=0;

        int nboctet = data.split(" ").length;

        if (nboctet<17)
        {
            for (int i=0; i<17-nboctet; i++)
            {
                data += " 00";
            }
        }

        Log.i(TAG,"ENVOIE NON CHIFFRE : "+data);

        for (int i=0; i<17; i++)
        {
            tableaustring[i] = data.substring(i*3,i*3+2);

            tableaustring[i] = "0x" + tableaustring[i];

            tableauentier[i] = Integer.decode(tableaustring[i]);

            bytarray[i] = (byte) tableauentier[i];

        }

        while(!mBluetoothLeService.writeCustomCharacteristicbyte(bytarray) && BluetoothLeService.connecte) // Boucle tant que la caracteristique n'a pas été écrite et que la serrure est connectée.
        {// Boucle d'attente

        }
    }

    private void load_dialog_attente(){
        // Posted to the UI thread because it is also called from the background thread started in
        // onServiceConnected. Each call builds a new dialog that cannot be cancelled.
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

    private void unload_dialog_attente(){

        // Dismisses only when showing, so repeated calls do nothing; a dialog must already have
        // been created.
        if (dialog_attente.isShowing()) {
            dialog_attente.dismiss();
        }
    }

        /**
         * Turns a received frame into clear text and, for a status frame starting with 60, pushes
         * the lock's settings into the controls. It reads byte 4 for the closing type, 5 for the
         * delay, 7 for the bolt, 9 for the buzzer, 10 for the alarm and 12 for sensitivity.
         */
        private void gestiondesdata(String data) {

            String dataclair;
            if (!version_serrure.equals("01.01")) {
                // The marker checks are plain substring searches on the whole string, so "60" or
                // "50" may match anywhere. Matching frames skip XOR and therefore leave the
                // counter unchanged; on version 01.01, every frame goes through XOR.
                if ((data.contains("60") && data.contains("DE AD BE EF")) || (data.contains("50") && data.contains("FE ED FA CE CA FE BE EF FF BA DD 11"))) {  // Trames contenant des IV particuliers : reçues en clair
                    dataclair = data;
                }
                else {
                    dataclair = XOR(data);
                }
            }
            else {
                dataclair = XOR(data);
            }

            String[] trame =  dataclair.split(" ");

            Log.i(TAG, "RECU CHIFFRÉ: "+data +"      \n"+"RECU DECHIFFRÉ: "+dataclair);

            switch(trame[0])
            {
                case "60":

                    // Set before setChecked so that, if the state really changes, the closing-type
                    // listener only clears the flag instead of sending a D0 frame.
                    getetat = true; // Get etat pour ne pas envoyer l'ordre de programmer la serrure !

                    unload_dialog_attente();

                    switch(trame[4])
                    {
                        case "00":
                            switch_type_fermeture.setChecked(false); // Manuel
                            break;

                        case "01":
                            // Reverses the picker mapping: delay byte 03 selects index 2 (label
                            // 30) and sets valeurtempo to 3.
                            duree_timer.setValue(Integer.parseInt(trame[5],16)-1); // -1 pour s'adapter à la tableau 10,20,30... (10 +s)
                            valeurtempo = Integer.parseInt(trame[5],16);
                            switch_type_fermeture.setChecked(true); // Auto
                            valider.setImageResource(R.drawable.check_nok);
                            boolvalider = false;
                            tvvalider.setText("Validé");
                            tvvalider.setTextColor(Color.GRAY);
                            break;
                    }
                    // Cleared here as well because, when setChecked keeps the current state, the
                    // listener that would clear it does not run.
                    getetat = false; // setChecked sans changement n'appelle pas le listener

                    switch(trame[7])
                    {
                        case "00":
                            // setChecked does not fire the click listeners used by the bolt,
                            // buzzer and alarm switches, so these updates send nothing.
                            switch_surverrouillage_pene.setChecked(true); // Déverrouillage pêne automatique actif
                            break;

                        case "01":
                            switch_surverrouillage_pene.setChecked(false); // Déverrouillage pêne automatique inactif
                            break;
                    }

                    switch(trame[9])
                    {
                        case "00":        // buzzer inactif
                            switch_buzzer.setChecked(false);
                            break;

                        case "01":        // buzzer
                            switch_buzzer.setChecked(true);
                            break;
                    }

                    switch(trame[10])
                    {
                        case "00":        // alarme inactif
                            switch_alarme.setChecked(false);
                            sensibilite.setVisibility(View.GONE);
                            break;

                        // Byte 10 also shows or hides the sensitivity panel; any other value
                        // leaves both the switch and the panel untouched.
                        case "11":        // Alarme
                            switch_alarme.setChecked(true);
                            sensibilite.setVisibility(View.VISIBLE);
                            break;
                    }

                    // Only bytes 00 to 04 map to a progress; anything else leaves -1 and is only
                    // logged. When setProgress changes the value, onProgressChanged also updates
                    // valeur_sensibilite_alarme.
                    int valeur_sensibilite=-1;
                    switch(trame[12])
                    {
                        case "00":
                            valeur_sensibilite = 0;
                            break;
                        case "01":
                            valeur_sensibilite = 1;
                            break;
                        case "02":
                            valeur_sensibilite = 2;
                            break;
                        case "03":
                            valeur_sensibilite = 3;
                            break;
                        case "04":
                            valeur_sensibilite = 4;
                            break;
                    }
                    switch(valeur_sensibilite)
                    {
                        case 0: // 0 -> 1
                            seekbar_sensibilite.setProgress(0);
                            break;
                        case 1: // 1 -> 2
                            seekbar_sensibilite.setProgress(1);
                            break;
                        case 2: // 2 -> 3
                            seekbar_sensibilite.setProgress(2);
                            break;
                        case 3: // 3 -> 4
                            seekbar_sensibilite.setProgress(3);
                            break;
                        case 4: // 4 -> 5
                            seekbar_sensibilite.setProgress(4);
                            break;
                        default: Log.i(TAG,"ERREUR SENSIBILITE");
                            break;

                    }

                    break;


                // Frames with any other first byte are only logged.
                default: Log.d(TAG, "OPCODE INCONNU");
                    break;
            }
        }


    /**
     * These action strings must match the ones BluetoothLeService broadcasts for the receiver to
     * get them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // Fonction point chaud pour la récupération de la clé : crée un byte[] depuis un string
    private byte[] stringhextobyte(String value)
    {
        // Reads exactly the first 16 bytes (32 hex characters) of value. A shorter string makes
        // substring throw, and any extra characters are ignored.
        String[] tableaustring = new String[16];
        int[] tableauentier = new int[16];
        byte[] text = new byte[16];

        for (int i=0; i<16; i++)
        {
            tableaustring[i] = value.substring(i*2,i*2+2);

            tableaustring[i] = "0x" + tableaustring[i];

            tableauentier[i] = Integer.decode(tableaustring[i]);

            text[i] = (byte) tableauentier[i];
        }

        return text;
    }

    /**
     * Volatile because the background thread started in onServiceConnected spins until the main
     * thread assigns this field.
     */
    private volatile BluetoothLeService mBluetoothLeService; // attendu par les fils des envois
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, final IBinder service) {
            // The thread starts before the field is assigned below, so it spins until that
            // assignment. It then shows the waiting dialog and sends the D1 frame away from the
            // main thread, where envoichiffre's retry loop can block.
            new Thread(new Runnable() {
                public void run() {
                    while (mBluetoothLeService==null) // attends le lancement du service
                    {//boucle d'attente
                    }
                    load_dialog_attente();
                    typefermeture();
                }
            }).start();

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialization fails, the host activity is finished; otherwise the service
            // connects to the stored device address.
            if (!mBluetoothLeService.initialize()) {

                getActivity().finish();
            }

            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(BluetoothLeService.mDeviceAddress);


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    // Le récepteur Broadcast

     private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
            {
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                // After service discovery, keeps requesting characteristic 2 until the read call
                // returns true or the connecte flag is false, spinning on the thread that delivers
                // the broadcast.
                while(!mBluetoothLeService.readCustomCharacteristic2() && BluetoothLeService.connecte) // Boucle tant que la caracteristique 2 n'a pas été reçu.
                {// Boucle de vérification que la caracteristique suivante à bien été reçu
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
                // The frame arrives as a string extra, which gestiondesdata splits on spaces.
                gestiondesdata(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }

        private void setResult(int resultCanceled) {
        }

    };

    // Personnalise le NumberPicker
    private void setDividerColor(NumberPicker picker, int color) {

        // Searches NumberPicker's declared fields by reflection for the one named
        // mSelectionDivider. Only the first match gets a ColorDrawable, then the loop stops; if no
        // field has that name, the picker keeps its default divider.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
