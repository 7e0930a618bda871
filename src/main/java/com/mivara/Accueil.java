/*
 * Opens a session with one lock and shows its four tabs once the lock's nonce is known. onCreate
 * copies the lock's name and address from the intent into the static fields of BluetoothLeService,
 * clears the previous nonce and decrypts the stored key. It then registers for the
 * services-discovered broadcast, binds the service and starts a 100 ms poll. The service
 * connection opens a fresh GATT link, and each discovery broadcast asks the service to enable
 * notifications, which leads it to read the nonce. When the poll sees the nonce, it adds the tabs.
 * onDestroy undoes the receiver and the binding only when onCreate got past the key check.
 */
package com.mivara;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Accueil de la serrure choisie dans "Mes serrures" : ouvre la session (clé, connexion, nonce),
 * puis montre les quatre onglets. Les onglets envoient dès qu'ils sont liés au service, ils ne
 * sont donc créés qu'une fois le nonce lu.
 */
public class Accueil extends Activity {

    public static final String DEVICE_NAME = "DEVICE_NAME";
    public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";

    private BluetoothLeService mBluetoothLeService;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These statics are the session that the tabs and the service callbacks read, so they are
        // set before binding, and connect then targets this lock's address.
        BluetoothLeService.mDeviceName = getIntent().getStringExtra(DEVICE_NAME);
        BluetoothLeService.mDeviceAddress = getIntent().getStringExtra(DEVICE_ADDRESS);
        // Clearing the nonce makes attenteNonce wait for a value read on this connection instead
        // of one left by an earlier lock.
        BluetoothLeService.nonce = null;
        BluetoothLeService.compteurnonce = 0;
        BluetoothLeService.mode_admin_sans_bouton = false;
        BluetoothLeService.SECRET = secret(BluetoothLeService.mDeviceAddress);
        // Returning here skips registerReceiver and bindService, and onDestroy relies on SECRET
        // still being null to skip the matching unregister and unbind.
        if (BluetoothLeService.SECRET == null) {
            Toast.makeText(this, "Aucune clé enregistrée pour cette serrure", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(BluetoothLeService.mDeviceName);
        registerReceiver(mGattUpdateReceiver, new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        handler.post(attenteNonce);
    }

    /** Clé de la serrure en 40 chiffres hexadécimaux : celle de l'administrateur, sinon la clé partagée. */
    private String secret(String mac) {
        // An admin key wins over a shared key. Any failure, including a missing "mac" preference
        // (substring on null throws), ends in the catch and returns null.
        SharedPreferences sharedpreferences = getSharedPreferences("devismes", Context.MODE_PRIVATE);
        String cle = sharedpreferences.getString(mac + "cleouverture", null);
        String cle_temporaire = sharedpreferences.getString(mac + "cle_temporaire", null);
        try {
            CryptLib cryptLib = new CryptLib();
            // The storage password is the first 16 characters of the stored "mac" preference, the
            // same derivation Scan_serrures uses when it encrypts the admin key.
            String key = sharedpreferences.getString("mac", null).substring(0, 16);
            if (sharedpreferences.getInt(mac + "droit", 0) == 1 && cle != null) {
                // The admin key is stored as read from the lock, with spaced hex pairs, so "0A 1B"
                // becomes "0A1B" here.
                return cryptLib.decryptSimple(cle, key, "0000000000000000").replaceAll(" ", "");
            }
            if (cle_temporaire != null) {
                // The decrypted shared text is split on "!" and only the last field is used:
                // "a!b!KEY" gives "KEY", and text without "!" is returned whole.
                String[] champs = cryptLib.decryptSimple(cle_temporaire, key, "0000000000000000").split("!");
                return champs[champs.length - 1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the main thread, re-posting itself every 100 ms until the GATT callback has stored a
     * nonce. It then shows the tabs once and stops re-posting.
     */
    private final Runnable attenteNonce = new Runnable() {
        public void run() {
            if (BluetoothLeService.nonce == null) {
                handler.postDelayed(this, 100);
            } else {
                afficher_onglets();
            }
        }
    };

    private void afficher_onglets() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The order of the titles must match the fragment array in onTabSelected, because the tab
        // position indexes it. The first tab added becomes selected, which puts Fermeture on
        // screen.
        for (String titre : new String[]{"Fermeture", "Journal", "Paramètres", "Passerelle"}) {
            actionBar.addTab(actionBar.newTab().setText(titre).setTabListener(ecouteOnglets));
        }
    }

    /** Chaque ouverture d'un onglet crée un nouveau fragment, qui relit l'état de la serrure. */
    private final ActionBar.TabListener ecouteOnglets = new ActionBar.TabListener() {
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // All four fragments are built, but only the one at the tab's position is used.
            Fragment[] onglets = {Fermeture_Fragment.newInstance(), Journal_Fragment.newInstance(),
                    Parametres_Admin_Fragment.newInstance(), Passerelle_Fragment.newInstance()};
            ft.replace(android.R.id.content, onglets[tab.getPosition()]);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Without a Bluetooth adapter, there is no lock to talk to, so the screen closes.
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }
            // connect keeps an existing link to the same address, and close clears that address,
            // so this always starts a new connectGatt for this session.
            mBluetoothLeService.close();
            mBluetoothLeService.connect(BluetoothLeService.mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the nonce is known, later discovery broadcasts are ignored. Before that, each
            // one enables notifications again, which leads to another read of the response.
            if (BluetoothLeService.nonce == null) {
                mBluetoothLeService.readCustomCharacteristic2();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(attenteNonce);
        // Mirrors the early return in onCreate: SECRET is null exactly when nothing was registered
        // or bound.
        if (BluetoothLeService.SECRET != null) {
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                // mBluetoothLeService is null if the activity closes before the service connected.
                mBluetoothLeService.close();
            }
            unbindService(mServiceConnection);
        }
    }
}
