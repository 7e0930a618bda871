/*
 * Keeps one GATT connection to a lock and the static session fields that Accueil, its tabs and
 * Scan_serrures share. connect leads to onConnectionStateChange, which starts service discovery,
 * and its success is broadcast so that clients can then enable notifications or read the key. Each
 * GATT request is started from the callback of the previous one: the descriptor write leads to the
 * nonce read, and the nonce read leads to the firmware version read. Results travel back as
 * broadcasts carrying hexadecimal text, or, for the nonce, through a static field. crc16 and
 * hexStringToByteArray are static byte helpers.
 */
package com.mivara;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Connexion GATT à la serrure. Les onglets d'Accueil écrivent leurs trames de 19 octets dans la
 * caractéristique commande et reçoivent les notifications de la caractéristique réponse en
 * ACTION_DATA_AVAILABLE ; la lecture de la réponse donne le nonce de la session.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    /**
     * Clients filter on these action strings. Each is sent with sendBroadcast from the GATT
     * callbacks.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    // Lecture de la clé de la serrure (appairage) : EXTRA_DATA absent si la serrure a refusé
    public final static String ACTION_CLE = "com.example.bluetooth.le.ACTION_CLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    public final static UUID UUID_SERVICE_SERRURE = UUID.fromString("a5c30000-7b1d-4f5e-9b2a-3f0e8d1c2b40");
    public final static UUID UUID_COMMANDE = UUID.fromString("a5c30001-7b1d-4f5e-9b2a-3f0e8d1c2b40");
    public final static UUID UUID_REPONSE = UUID.fromString("a5c30002-7b1d-4f5e-9b2a-3f0e8d1c2b40");
    public final static UUID UUID_CLE = UUID.fromString("a5c30003-7b1d-4f5e-9b2a-3f0e8d1c2b40");
    /**
     * Standard Bluetooth identifiers: the Device Information service, its Firmware Revision String
     * characteristic, and the Client Characteristic Configuration descriptor that turns
     * notifications on.
     */
    public final static UUID UUID_INFORMATIONS = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_VERSION_FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Session avec la serrure connectée, partagée par Accueil et ses onglets
    public static String mDeviceAddress;
    public static String mDeviceName;
    /**
     * Uppercase hex without spaces from the last successful read of the response characteristic.
     * It is null until then, and Accueil resets it for each session.
     */
    public static String nonce;
    public static String SECRET;
    public static String CRC;
    public static String versionfirmware;
    /**
     * Reset to 0 each time a new nonce is read.
     */
    public static int compteurnonce = 0;
    public static boolean mode_admin_sans_bouton = false;
    public static boolean fromActivity = false;
    /** Lien GATT établi : les boucles d'envoi des onglets cessent quand la serrure est perdue. */
    public static volatile boolean connecte = false;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * The address of the open GATT. connect compares against it to keep a link, and close clears
     * it.
     */
    private String mBluetoothDeviceAddress;

    /**
     * Returns the running instance directly, so clients call its methods in the same process.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs when all clients have unbound, so the GATT link does not outlive them.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        // The adapter is looked up once and cached. The result is false when the system gives no
        // Bluetooth manager or adapter.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /** Une connexion déjà ouverte (ou en cours) avec la même serrure est gardée telle quelle. */
    public boolean connect(String address) {
        // Fails if initialize has not found an adapter.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Callers that need a new link call close() first, as Accueil and Scan_serrures do.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return true;
        }
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt. The outcome arrives in mGattCallback, not in
        // the return value.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Can be called repeatedly. Clearing the address makes the next connect open a new link.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothDeviceAddress = null;
    }

    /**
     * Returns false before services are discovered. True only means the write was started; the
     * lock's answer comes back as a notification.
     */
    public boolean writeCustomCharacteristicbyte(byte[] value) {
        BluetoothGattCharacteristic commande = caracteristique(UUID_COMMANDE);
        if (commande == null) {
            return false;
        }
        commande.setValue(value);
        return mBluetoothGatt.writeCharacteristic(commande);
    }

    /** Active les notifications de la réponse ; sa lecture (le nonce) suit l'écriture du descripteur. */
    public boolean readCustomCharacteristic2() {
        BluetoothGattCharacteristic reponse = caracteristique(UUID_REPONSE);
        if (reponse == null) {
            return false;
        }
        // This enables notifications locally. Writing the descriptor tells the lock itself to send
        // them.
        mBluetoothGatt.setCharacteristicNotification(reponse, true);
        BluetoothGattDescriptor cccd = reponse.getDescriptor(UUID_CCCD);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(cccd);
    }

    /** La serrure ne donne sa clé que pendant l'appui sur son bouton ; la réponse arrive en ACTION_CLE. */
    public boolean lireCle() {
        // False when the characteristic is missing or the read could not be started. Otherwise,
        // the answer comes back through onCharacteristicRead as ACTION_CLE.
        BluetoothGattCharacteristic cle = caracteristique(UUID_CLE);
        return cle != null && mBluetoothGatt.readCharacteristic(cle);
    }

    private BluetoothGattCharacteristic caracteristique(UUID uuid) {
        // getService returns null until discovery has finished, so every request made earlier
        // returns false.
        if (mBluetoothGatt == null || mBluetoothGatt.getService(UUID_SERVICE_SERRURE) == null) {
            return null;
        }
        return mBluetoothGatt.getService(UUID_SERVICE_SERRURE).getCharacteristic(uuid);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state other than connected, including connecting or disconnecting, clears the
            // flag.
            connecte = newState == BluetoothProfile.STATE_CONNECTED;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Each new connection runs discovery, and its result is what tells clients they
                // may send requests.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so Accueil keeps polling for a nonce.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (UUID_REPONSE.equals(descriptor.getCharacteristic().getUuid())) {
                // The nonce read is chained here because it must wait for the descriptor write to
                // finish. The write status is not checked.
                gatt.readCharacteristic(descriptor.getCharacteristic());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean lu = status == BluetoothGatt.GATT_SUCCESS;
            if (UUID_REPONSE.equals(characteristic.getUuid()) && lu) {
                // nouveau nonce de session : le compteur repart de zéro, rien n'est diffusé
                nonce = hexa(characteristic.getValue(), "%02X");
                compteurnonce = 0;
                BluetoothGattService informations = gatt.getService(UUID_INFORMATIONS);
                // The version read is chained after the nonce and is skipped if the lock has no
                // Device Information service.
                if (informations != null) {
                    gatt.readCharacteristic(informations.getCharacteristic(UUID_VERSION_FIRMWARE));
                }
            } else if (UUID_VERSION_FIRMWARE.equals(characteristic.getUuid()) && lu) {
                versionfirmware = new String(characteristic.getValue());
                // Stored under address + "version" with a synchronous commit.
                getSharedPreferences("devismes", Context.MODE_PRIVATE).edit().putString(mDeviceAddress + "version", versionfirmware).commit();
            } else if (UUID_CLE.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_CLE);
                if (lu) {
                    // Spaced pairs with the final space trimmed: 0x0A, 0x1B gives "0A 1B". A
                    // failed read sends the intent without the extra.
                    intent.putExtra(EXTRA_DATA, hexa(characteristic.getValue(), "%02X ").trim());
                }
                sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Unlike the key, the trailing space is kept, so 0x0A, 0x1B arrives as "0A 1B ".
            intent.putExtra(EXTRA_DATA, hexa(characteristic.getValue(), "%02X "));
            Log.i(TAG, "RECU: " + intent.getStringExtra(EXTRA_DATA));
            sendBroadcast(intent);
        }
    };

    private static String hexa(byte[] octets, String format) {
        StringBuilder texte = new StringBuilder();
        for (byte octet : octets) {
            // With %02X, a byte is formatted as unsigned, so 0xFF gives "FF", not a negative
            // number.
            texte.append(String.format(format, octet));
        }
        return texte.toString();
    }

    /** CRC-16/CCITT-FALSE : polynôme 0x1021, valeur initiale 0xFFFF. */
    public static int crc16(byte[] octets) {
        // With the ASCII bytes "123456789", this returns 0x29B1, the standard check value for this
        // variant.
        int crc = 0xFFFF;
        for (byte octet : octets) {
            crc ^= (octet & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // The shift leaves bits above bit 15 that never reach the bit 15 test, so masking
                // once at the return gives the same result as masking every step.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static byte[] hexStringToByteArray(String s) {
        // Reads two characters per byte: "0A1B" gives 0x0A, 0x1B. An odd final character is
        // dropped, and spaces or other non-hex characters make parseInt throw.
        byte[] octets = new byte[s.length() / 2];
        for (int i = 0; i < octets.length; i++) {
            octets[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return octets;
    }
}
