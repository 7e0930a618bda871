/*
 * Adds a nearby lock and makes this phone its administrator. A 5 second BLE scan lists devices
 * whose advertisement matches, and choosing one asks for a name and connects through
 * BluetoothLeService. The services-discovered broadcast triggers a read of the key characteristic.
 * The ACTION_CLE answer either stores the lock, with admin rights and an encrypted key, or
 * explains that the button must be pressed. The connection is closed after any key answer.
 */
package com.mivara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Ajout d'une serrure à proximité : scan de 5 secondes, choix d'une serrure, nom, puis lecture de
 * sa clé (la serrure ne la donne que pendant l'appui sur son bouton) pour en devenir
 * l'administrateur.
 */
public class Scan_serrures extends Activity {

    /**
     * Scan length in milliseconds.
     */
    private static final long SCAN_PERIOD = 5000;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    private SharedPreferences sharedpreferences;
    /**
     * Kept in step with the adapter rows, so a click position gives the address. The list also
     * keeps an address from being added twice.
     */
    private final ArrayList<String> macs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String mac_choisie;
    private String nom_choisi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Serrures à proximité");
        sharedpreferences = getSharedPreferences("devismes", Context.MODE_PRIVATE);
        ListView liste = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        liste.setAdapter(adapter);
        liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                load_dialog_nom_serrure(macs.get(position));
            }
        });
        setContentView(liste);

        // The receiver is registered before binding, so it is in place before any connection is
        // made.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The scan stops after SCAN_PERIOD, or earlier in onDestroy if the activity closes first.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }, SCAN_PERIOD);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // The scan callback is not on the main thread, so macs and the adapter are only
            // changed here.
            runOnUiThread(new Runnable() {
                public void run() {
                    // données constructeur d'une serrure : "Dev" puis sa MAC, lues à l'envers
                    String annonce = MesSerrures_Fragment.ParseRecord(scanRecord).get(-1);
                    // Only devices whose entry ends with this suffix, and that are not already
                    // listed, are added.
                    if (annonce != null && annonce.endsWith("766544") && !macs.contains(device.getAddress())) {
                        macs.add(device.getAddress());
                        adapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    private void load_dialog_nom_serrure(final String mac) {
        String messerrures = sharedpreferences.getString("messerrures", null);
        // Checks whether the address already appears in the saved "messerrures" list.
        if (messerrures != null && messerrures.contains(mac)) {
            Toast.makeText(this, "Vous possédez déjà cette serrure.", Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText nom = new EditText(this);
        nom.setHint("Nom de la serrure");
        new AlertDialog.Builder(this)
                .setTitle("Nom de la serrure")
                .setMessage("Appuyez sur le bouton de la serrure, puis validez.")
                .setView(nom)
                .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button has already closed the dialog, so after this message
                        // the lock must be chosen again.
                        if (nom.getText().toString().trim().length() == 0) {
                            Toast.makeText(Scan_serrures.this, "Veuillez entrer un nom de serrure", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mac_choisie = mac;
                        nom_choisi = nom.getText().toString();
                        // The shared session address now points to the chosen lock.
                        BluetoothLeService.mDeviceAddress = mac;
                        // As in Accueil, close makes connect open a new link. Discovery on that
                        // link then triggers the key read.
                        mBluetoothLeService.close();
                        mBluetoothLeService.connect(mac);
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void ajouter_serrure(String cle) throws Exception {
        // This derivation and fixed IV must match Accueil.secret, or the stored key could not be
        // decrypted there.
        String key = sharedpreferences.getString("mac", null).substring(0, 16);
        String messerrures = sharedpreferences.getString("messerrures", null);
        // The address is appended with its ";": with no list it becomes "AA;", then "AA;BB;".
        // droit 1 is what Accueil and Email_Generation_Admin treat as admin.
        sharedpreferences.edit()
                .putString("messerrures", (messerrures == null ? "" : messerrures) + mac_choisie + ";")
                .putString(mac_choisie + "nom", nom_choisi)
                .putInt(mac_choisie + "droit", 1)
                .putString(mac_choisie + "cleouverture", new CryptLib().encryptSimple(cle, key, "0000000000000000"))
                .commit();
        Toast.makeText(this, "La serrure " + nom_choisi + " a été ajoutée", Toast.LENGTH_SHORT).show();
        // Closes only on success. An exception leaves the screen open.
        finish();
    }

    private void load_dialog_bouton() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info_cadenas);
        ((TextView) dialog.findViewById(R.id.text_erreur)).setText("La serrure n'a pas donné sa clé.\n\nAppuyez sur le bouton de la serrure, puis choisissez-la de nouveau.");
        ((Button) dialog.findViewById(R.id.valider)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                // The filter lets through only discovery and ACTION_CLE, so any other intent
                // reaching this point is the key answer.
                mBluetoothLeService.lireCle();
                return;
            }
            // The link is closed whether or not the lock gave its key. Choosing again reconnects.
            mBluetoothLeService.close();
            try {
                // The extra is missing when the read failed, for example when the lock's button
                // was not pressed.
                if (intent.getStringExtra(BluetoothLeService.EXTRA_DATA) == null) {
                    load_dialog_bouton();
                } else {
                    ajouter_serrure(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
                }
            } catch (Exception e) {
                // Errors from storing or encrypting are only logged, and the user sees no message.
                e.printStackTrace();
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_CLE);
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan if the activity ends before the 5 second timer.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
    }
}
