/*
 * Lists the user's saved locks from shared preferences and, when one is chosen, runs a five-second
 * Bluetooth LE scan for that lock's advertisement before opening the Accueil screen for the
 * matching device. onResume checks Bluetooth and location permission, then calls Rafraichir, which
 * rebuilds the list from the semicolon-separated "messerrures" preference through getSerrures.
 * getSerrures also fills tab_messerrures, whose indices match the list positions the adapter
 * reports back. Choosing a lock sets macreverse_choisi and starts lance_5sec_scan; the scan
 * callback sets trouve or utilisateur_connecte, and the timed stop reads both flags to pick a
 * failure dialog, then resets them.
 */
package com.mivara;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static android.content.ContentValues.TAG;

public class MesSerrures_Fragment extends Fragment{

    /**
     * List of saved locks; Rafraichir gives it a new adapter each time the stored list is
     * reloaded.
     */
    public ListView lv;
    private Context context;
    private MesSerrures_CustomAdapter customAdapter;
    /**
     * Entries built by getSerrures, in the same order as tab_messerrures.
     */
    private ArrayList<MesSerrures_objet> liste_des_serrures;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    /**
     * Raw MACs split from the "messerrures" preference; the adapter's position index is used to
     * read this array, so it must stay in step with liste_des_serrures.
     */
    private String[] tab_messerrures;
    /**
     * The chosen lock's MAC with its six octets in reverse order and no colons, searched for in
     * advertisement hex.
     */
    private String macreverse_choisi;
    /**
     * Set by the scan callback when the advertised state byte has bit 64 set; read and cleared
     * when the five-second timer fires.
     */
    private boolean utilisateur_connecte = false;
    /**
     * Set once the chosen lock is matched and Accueil is started; it also stops later callbacks
     * from matching again until the timer clears it.
     */
    private boolean trouve = false;
    private Dialog dialog_nom_utilisateur;
    private Dialog dialog_add_button;
    /**
     * Waiting dialog shared by the scan start, the scan callback and the timer, which each may
     * dismiss it.
     */
    private Dialog dialog_attente;
    private Dialog dialogInfo;
    //-----------------------BLUETOOTH-----------------------------
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Request code passed with the system request to switch Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code passed with the coarse location permission request.
     */
    private static final int MY_PERMISSION_RESPONSE = 42;
    /**
     * Scan length in milliseconds used by lance_5sec_scan before the scan is stopped.
     */
    private static final long SCAN_PERIOD = 5000;
    //-------------------------------------------------------------

    public static MesSerrures_Fragment newInstance() {
        MesSerrures_Fragment fragment = new MesSerrures_Fragment();
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.messerrures_fragment, container, false);
        final TextView view1= view.findViewById(R.id.text);
        context = getActivity();

        // Without the BLE feature, the host activity is closed because scanning is the screen's
        // only purpose.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {//si pas de bluetooth sur l'appareil
            Toast.makeText(context, "Blutooth Low Energy non supporté", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // All lock data, the generated MAC and the user name live in this one private preference
        // file, shared with the adapter and other screens through the same name.
        sharedpreferences = context.getSharedPreferences("devismes", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        lv = view.findViewById(R.id.lv);

        // A random MAC is generated only once, when none is stored, and then kept for later
        // launches.
        if(sharedpreferences.getString("mac", null) == null){
            //---------------MAC ADDRESS---------------------
            String mac="";
            for(int i=0; i<6; i++){
                Random rand=new Random();
                // nextInt(239) gives 0 to 238, and adding 16 gives 16 to 254, so every octet
                // prints as exactly two hex digits, from 10 to FE; for example 0 becomes 16, which
                // is "10".
                int n = rand.nextInt(239); // numerique entre 0 et 238
                n=n+16;
                // The first five octets get a trailing colon, giving a 17-character string such as
                // "1A:2B:3C:4D:5E:6F".
                if(i<5){
                    mac=mac+String.format("%02X",n)+":";
                }else{
                    mac=mac+String.format("%02X",n);
                }
            }
            //---------------------------------------------------------
            editor.putString("mac", mac);
            editor.commit();
        }
        // A missing user name opens a dialog that cannot be cancelled and that closes the activity
        // when the user refuses.
        if (sharedpreferences.getString("nomutilisateur", null) == null){
            load_dialog_nom_utilisateur();
        }

        FloatingActionButton fab=view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load_dialog_add_button();
            }
        });

        FloatingActionButton fab2=view.findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load_dialog_info("Information","null");
            }
        });
        return view;
    }

    /**
     * Builds a dialog with the given title and a fixed info image; the button only dismisses it.
     */
    private void load_dialog_info(String titre, String info){

        dialogInfo = new Dialog(context);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.setContentView(R.layout.dialog_info);
        TextView TextViewTitre = (TextView) dialogInfo.findViewById(R.id.titre);
        TextViewTitre.setText(titre);

        ImageView image = (ImageView) dialogInfo.findViewById(R.id.image);
        image.setImageResource(R.drawable.info2);

        Button btn = dialogInfo.findViewById(R.id.btnEnd);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInfo.dismiss();
            }
        });
        dialogInfo.show();
    }


    /**
     * Opens the PDF manual from the root of external storage, copying it out of the assets first
     * if the file is not already there.
     */
    private void load_notice(){
        File fileBrochure = new File(Environment.getExternalStorageDirectory() + "/notice_utilisation.pdf");
        Log.i(TAG, Environment.getExternalStorageDirectory().toString());
        if (!fileBrochure.exists())
        {
            CopyAssetsbrochure();
        }
        File file = new File(Environment.getExternalStorageDirectory() + "/notice_utilisation.pdf");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without an app that handles PDFs, startActivity throws ActivityNotFoundException, which
        // is shown as a toast.
        try
        {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            Toast.makeText(context, "NO Pdf Viewer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the saved locks into the list and wires the adapter callback; if the "messerrures"
     * preference is missing or empty, the list is only cleared and the current adapter is left as
     * it is.
     */
    private void Rafraichir(){
        if(liste_des_serrures != null){
            liste_des_serrures.clear();
        }
        if(sharedpreferences.getString("messerrures", null) != null){
            Log.i(TAG, ">>mes serrures "+sharedpreferences.getString("messerrures", null)+"<<");
            if(!sharedpreferences.getString("messerrures", null).equals("")){
                liste_des_serrures = getSerrures();
                customAdapter = new MesSerrures_CustomAdapter(context, liste_des_serrures);
                lv.setAdapter(customAdapter);

                // The adapter reports type 0 to ask for a reload and type 1 with a list position
                // to connect to that lock.
                customAdapter.setOnDataChangeListener(new MesSerrures_CustomAdapter.OnDataChangeListener() {
                    public void onDataChanged(int type, int pos){
                        // Type 0 rebuilds the list and adapter, then runs Rafraichir again so the
                        // new adapter also gets this listener.
                        if(type == 0){//on rafraichie l'affichage de la liste
                            liste_des_serrures.clear();
                            liste_des_serrures = getSerrures();
                            customAdapter = new MesSerrures_CustomAdapter(context, liste_des_serrures);
                            lv.setAdapter(customAdapter);
                            Rafraichir();
                        }
                        // Type 1 starts the scan, then sets the reversed MAC that the scan
                        // callback matches against.
                        if(type == 1){
                            lance_5sec_scan();
                            String mac_choisi=tab_messerrures[pos];
                            // The substrings pick each two-digit octet from "AA:BB:CC:DD:EE:FF"
                            // and join them last-first, so it becomes "FFEEDDCCBBAA"; this needs
                            // the 17-character colon format produced in onCreateView.
                            macreverse_choisi=mac_choisi.substring(15,17)+mac_choisi.substring(12,14)+mac_choisi.substring(9,11)+mac_choisi.substring(6,8)+mac_choisi.substring(3,5)+mac_choisi.substring(0,2);
                            Log.i(TAG,"macreverse : "+macreverse_choisi);
                        }


                    }
                });
            }
        }
    }


    /**
     * Starts an LE scan with mLeScanCallback, shows the waiting dialog and schedules the stop
     * SCAN_PERIOD later.
     */
    private void lance_5sec_scan() {
        //Appelez handler pour arrêter de numériser après cinq secondes.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        dialogattente();
        Handler mHandler = new Handler();
        // When the delay ends, the scan is stopped; if the lock was not found, the dialog shown
        // depends on whether another user was reported as connected.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

                // No match and no busy flag means the lock was not heard at all, so the range or
                // compatibility message is shown.
                if (trouve == false && utilisateur_connecte == false){
                    if(dialog_attente.isShowing()){
                        dialog_attente.dismiss();
                    }
                    load_dialog_fin_scan();
                }
                // The lock was heard but reported busy, so the message about another connected
                // user is shown.
                if (trouve == false && utilisateur_connecte == true){
                    if(dialog_attente.isShowing()){
                        dialog_attente.dismiss();
                    }
                    load_dialog_messerrures_utilisateur_connecte();
                }
                // Both flags are cleared so the next scan starts fresh.
                utilisateur_connecte = false;
                trouve = false;
            }
        }, SCAN_PERIOD);//SCAN_PERIOD en ms
    }

    /**
     * Shows a non-cancellable waiting dialog on the UI thread and stores it in dialog_attente for
     * the scan timer and callback to dismiss.
     */
    private void dialogattente(){
        getActivity().runOnUiThread(new Runnable() {//on utilise cette fonction pour lancer le dialog sur le UI thread sinon ça ne marche pas
            public void run() {

                dialog_attente = new Dialog(context);
                dialog_attente.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_attente.setCancelable(false);
                dialog_attente.setContentView(R.layout.dialog_attente);
                dialog_attente.show();
            }
        });
    }

    /**
     * Shows the message for a lock that was not heard; its only button dismisses it.
     */
    private void load_dialog_fin_scan() {
        final Dialog dialog_fin_scan = new Dialog(context);
        dialog_fin_scan.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_fin_scan.setContentView(R.layout.dialog_info_cadenas);

        Button valider=(Button)dialog_fin_scan.findViewById(R.id.valider);
        TextView texte=(TextView)dialog_fin_scan.findViewById(R.id.text_erreur);
        texte.setText("La connexion a échouée !\n\nVous devez être à une distance de quelques mètres de votre serrure pour vous y connecter. \n\nIl est également possible que votre téléphone ne soit pas compatible avec notre application.");

        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_fin_scan.dismiss();
            }
        });
        // The dialog is shown only while the fragment is resumed, since the timer can fire after
        // the user has left the screen.
        if(this.isResumed() && !dialog_fin_scan.isShowing()){
            dialog_fin_scan.show();
        }
    }

    /**
     * Shows the message for a lock that is busy with another user; its button also closes the
     * waiting dialog.
     */
    private void load_dialog_messerrures_utilisateur_connecte() {

        final Dialog dialog_messerrures_utilisateur_connecte = new Dialog(context);
        dialog_messerrures_utilisateur_connecte.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_messerrures_utilisateur_connecte.setContentView(R.layout.dialog_info_cadenas);

        Button valider=(Button)dialog_messerrures_utilisateur_connecte.findViewById(R.id.valider);
        TextView texte=(TextView)dialog_messerrures_utilisateur_connecte.findViewById(R.id.text_erreur);
        texte.setText("La connexion a échouée !\n\n Vous ne pouvez pas vous connecter tant qu'un autre utilisateur est déjà connecté à la serrure.");

        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_messerrures_utilisateur_connecte.dismiss();
                dialog_attente.dismiss();
            }
        });

        dialog_messerrures_utilisateur_connecte.show();
    }

    /**
     * Runs each time the screen returns to the foreground; a null adapter closes the activity,
     * otherwise Bluetooth and location are checked before the list is reloaded.
     */
    @Override
    public void onResume() {//quand l'application est au premier plan
        super.onResume();
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null) {//si le téléphone ne supporte pas bluetooth
            Toast.makeText(context, "Bluetooth Low Energy non supporté",Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }else{
            // Asks the system to switch Bluetooth on; the list is still reloaded even while that
            // request is pending.
            if (!mBluetoothAdapter.isEnabled()){//si le bluetooth n'est pas activé
                Log.i(TAG,"mBluetoothAdapter n\'est pas activé");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            // Coarse location permission is required from Android 6 for BLE scans to return
            // results, so it is requested when missing.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG,"COARSE LOCATION");
                Log.w("BleActivity", "Location access not granted!");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_RESPONSE);
            }
            // Reloading on every resume shows locks added from the screens opened by the add
            // dialog.
            Rafraichir();
        }
    }
    //------------------------LECTURE DES ANNONCES BLUETOOTH---------------------------
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        // Each scan result is handled on the UI thread, where the flags, dialogs and activity
        // start are used.
        @Override

        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            getActivity().runOnUiThread(new Runnable() {
                public void run(){

                    // ParseRecord turns type 0xFF into key -1 and reverses each payload, so the
                    // map text holds the lock's reversed MAC followed by "766544" inside its
                    // manufacturer data.
                    if (!trouve && ParseRecord(scanRecord).toString().contains(macreverse_choisi+"766544")) {

                        // Splitting the map's text on commas gives entries such as "{-1=…" or "
                        // -1=…"; the loop keeps the first entry that has both "-1=" and "766544".
                        String[] separated = ParseRecord(scanRecord).toString().split(",");
                        int j=-1;
                        for(int i=0;i<separated.length;i++){
                            if(separated[i].contains("766544")){
                                if(separated[i].contains("-1=")){
                                    j=i;
                                    break;
                                }
                            }
                        }
                        // Entries that are missing, or shorter than eight characters, are skipped
                        // so that substring(6,8) cannot fail.
                        if (j < 0 || separated[j].length() < 8) {
                            return;
                        }
                        // After the four-character prefix, characters 6 and 7 are the second hex
                        // pair, which is the second-to-last payload byte because ParseRecord
                        // reverses byte order.
                        Log.i(TAG, ParseRecord(scanRecord).toString());

                        // octet d'état : caractères 6 et 7 du champ -1, en hexadécimal
                        int etatouverture=Integer.parseInt(separated[j].substring(6,8), 16);


                        Intent intent = null;
                        Log.i(TAG, "etatouerture: "+etatouverture);
                        // The loop subtracts 128, 64, 32 down to 1 to split the state byte into
                        // bits, most significant first; for example 76 (0x4C) gives bits 64, 8 and
                        // 4, so taboctet[1] is 1.
                        int[] taboctet={0,0,0,0,0,0,0,0};
                        int[] tabplein={128,64,32,16,8,4,2,1};
                        for(int i=0;i<8;i++){
                            if(etatouverture>=tabplein[i]){
                                taboctet[i]=1;
                                etatouverture=etatouverture-tabplein[i];
                            }
                        }

                        // Bit 64 marks the lock as busy, so only the flag is set and scanning
                        // stops; the waiting dialog stays until the timer shows the busy message.
                        if(taboctet[1]==1){
                            utilisateur_connecte = true;
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            return;
                        }

                        // Setting trouve before starting Accueil stops duplicate callbacks from
                        // opening it again and tells the timer to show no failure dialog.
                        trouve = true;
                        if(dialog_attente.isShowing()){
                            dialog_attente.dismiss();
                        }
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        // Accueil receives the advertising device's name and Bluetooth address to
                        // connect to.
                        intent = new Intent(context, Accueil.class);
                        intent.putExtra("DEVICE_NAME", device.getName());
                        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        startActivity(intent);



                    }
                }

            });
        };
    };

    /**
     * Requires a non-null "messerrures" preference; each MAC it holds becomes one entry whose
     * name, widget flag and right are read from keys built on that MAC.
     */
    private ArrayList<MesSerrures_objet> getSerrures(){//Lire la liste des serrures en préférences et la mettre dans la liste des serrures
        ArrayList<MesSerrures_objet> liste_serrures = new ArrayList<MesSerrures_objet>();

        tab_messerrures=sharedpreferences.getString("messerrures", null).split(";");
        for (int i = 0; i < tab_messerrures.length; i++) //on parcourt toutes les serrures
        {
            MesSerrures_objet messerrures_objet=new MesSerrures_objet();
            String mac=tab_messerrures[i];
            messerrures_objet.setMac(mac);//mac
            messerrures_objet.setNom(sharedpreferences.getString(mac+"nom",null));//nom

            // The widget flag is true only when the "widget" string contains this MAC; when that
            // key is absent, the entry keeps its default of false.
            if (sharedpreferences.getString("widget",null) != null){//widget
                if (sharedpreferences.getString("widget",null).equals("")){
                    messerrures_objet.setWidget(false);
                }else{
                    if (sharedpreferences.getString("widget",null).contains(mac)){
                        messerrures_objet.setWidget(true);
                    }else{
                        messerrures_objet.setWidget(false);
                    }
                }
            }

            // A lock with no stored right gets 0.
            messerrures_objet.setDroit(sharedpreferences.getInt(mac+"droit",0));//droit (par défaut 0)
            liste_serrures.add(messerrures_objet);
        }


        return liste_serrures;
    }

    /**
     * Asks for a user name and stores it under "nomutilisateur"; the dialog cannot be dismissed
     * with the back key.
     */
    private void load_dialog_nom_utilisateur() {
        dialog_nom_utilisateur = new Dialog(context);
        dialog_nom_utilisateur.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_nom_utilisateur.setContentView(R.layout.dialog_nom_utilisateur);
        dialog_nom_utilisateur.setCancelable(false);//prevent dialog box from getting dismissed on backpress
        Button btnLogin = (Button) dialog_nom_utilisateur.findViewById(R.id.btnLogin);
        Button btnCancel = (Button) dialog_nom_utilisateur.findViewById(R.id.btnCancel);
        final EditText txtUser = (EditText) dialog_nom_utilisateur.findViewById(R.id.txtUser);
        dialog_nom_utilisateur.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is accepted only when it is not blank after trimming, but it is stored
                // as typed, with any spaces.
                if( txtUser.getText().toString().trim().length() > 0) {
                    editor.putString("nomutilisateur", txtUser.getText().toString());
                    editor.commit();
                    dialog_nom_utilisateur.dismiss();
                }else{
                    Toast.makeText(context, "Veuillez entrer un nom d'utilisateur", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_nom_utilisateur.dismiss();
                // Refusing to give a name closes the whole activity.
                getActivity().finish();
            }
        });
        // Any name already stored is put in the field beforehand.
        if(sharedpreferences.getString("nomutilisateur", null) != null){
            txtUser.setText(sharedpreferences.getString("nomutilisateur",null));
        }
        dialog_nom_utilisateur.show();
    }

    /**
     * Offers three ways to add a lock; each one closes the dialog and opens its own activity.
     */
    private void load_dialog_add_button()
    {
        dialog_add_button = new Dialog(context);
        dialog_add_button.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_add_button.setContentView(R.layout.dialog_add_button);
        Button ajouter=(Button)dialog_add_button.findViewById(R.id.ajouter);
        Button recevoir_qrcode=(Button)dialog_add_button.findViewById(R.id.recevoir_qrcode);
        Button recevoir_email=(Button)dialog_add_button.findViewById(R.id.recevoir_email);

        ajouter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_add_button.dismiss();
                Intent intent= new Intent(context, Scan_serrures.class);
                startActivity(intent);
            }
        });

        recevoir_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_add_button.dismiss();
                Intent intent= new Intent(context, QRCode_Reception.class);
                startActivity(intent);
            }
        });

        recevoir_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_add_button.dismiss();
                Intent intent= new Intent(context, Email_Generation_Utilisateur.class);
                startActivity(intent);
            }
        });
        dialog_add_button.show();

    }

    /**
     * Reads BLE advertising data as length, type, payload structures, mapping each type byte to
     * its payload written as hex in reverse byte order.
     */
    public static Map<Integer, String> ParseRecord(byte[] selfBytes) {
        Map<Integer, String> ret = new HashMap<Integer, String>();
        int index = 0;
        for (index = 0; index < selfBytes.length; ) {
            // The length byte counts the type byte plus the payload and is masked to read 0 to
            // 255.
            int len = selfBytes[index++] & 0xFF;
            // A zero length marks padding at the end of the record, so parsing stops.
            if (len == 0 ) break;
            // A structure that runs past the end of the array stops parsing instead of throwing.
            if (index + len > selfBytes.length) break;
            // The type is kept as a signed byte, so 0xFF is stored as -1; a later structure with
            // the same type replaces the earlier one.
            int type = selfBytes[index];
            if (type == 0) break;
            // The payload runs from after the type byte to the end of the structure, which is len
            // - 1 bytes.
            byte[] d = Arrays.copyOfRange(selfBytes, index + 1, index + len);
            if (d != null && d.length > 0) {
                StringBuilder hex = new StringBuilder(d.length * 2);
                // Bytes are written last first; the payload 01 02 03 becomes "030201".
                for (int bb = d.length-1; bb >= 0; bb--) hex.append(String.format("%02X",d[bb]));
                ret.put(type, hex.toString());
            }
            // Moves past the type and payload to the next length byte.
            index += len;
        }
        return ret;
    }
    /**
     * Copies notice_utilisation.pdf from the root of the assets to external storage, matching the
     * name without regard to case, and stops after the first copy that succeeds.
     */
    private  void CopyAssetsbrochure() {

        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        for(int i=0; i<files.length; i++) {
            if (files[i].equalsIgnoreCase("notice_utilisation.pdf")) {
                try {
                    InputStream in = assetManager.open(files[i]);
                    OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + files[i]);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                    break;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }
        }
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; closing both streams is left to
     * the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
}
