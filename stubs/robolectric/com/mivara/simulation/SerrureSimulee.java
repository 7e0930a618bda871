/*
 * Stand-in for the door lock, a device these machines lack. It plays the lock's side of the
 * protocol over Robolectric's Bluetooth shadows: it advertises ("Dev", its MAC, a status byte)
 * to the app's LeScanCallback, accepts GATT connections (lock service with the commande, réponse
 * and clé characteristics, Device Information with the firmware revision), decrypts each frame
 * with the key stream and counter of the session and answers from its own state.
 */
package com.mivara.simulation;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivara.BluetoothLeService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Each GATT connection gets a fresh random 12-byte nonce, shown as the réponse characteristic's
 * first value, and a counter reset to 0. recevoir and envoyer both use compteur++, so received
 * frames and encrypted replies advance one shared count. A received frame advances it even when
 * its CRC fails and it is dropped. envoyerEtat's plain status frame and a muette lock leave the
 * count unchanged. The wrapping callback refuses reads of the clé characteristic unless bouton is
 * set. Every notification is posted to the main looper, so the app sees a reply only after its
 * write callback has run.
 */
public class SerrureSimulee {

    /** Un événement du journal de la serrure. */
    public static class Evenement {
        public final String nom;
        public final byte[] mac;
        public final int action;
        public final int[] horodatage; // hh mm ss JJ MM AA

        public Evenement(String nom, byte[] mac, int action, int... horodatage) {
            this.nom = nom;
            this.mac = mac;
            this.action = action;
            this.horodatage = horodatage;
        }
    }

    private static final SecureRandom HASARD = new SecureRandom();

    public final String mac;
    public final byte[] cle;
    public String nom;
    public boolean bouton = false;
    public boolean utilisateurConnecte = false;
    public boolean muette = false; // les trames reçues restent sans réponse
    public String motDePasseAdmin = "admin1";
    public String firmware = "01.02";
    public int batterie = 3100;
    public int typeFermeture = 0;
    public int delai = 1;
    public int pene = 0;
    public int buzzer = 1;
    public int alarme = 0;
    public int sensibilite = 2;
    public int[] horloge = {8, 30, 0, 1, 1, 25, 3};
    public int[] compteurs = {3, 40, 500};
    public final List<Evenement> evenements = new ArrayList<>();
    public byte[] passerelle = new byte[6];
    public byte[] motDePassePasserelle = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};

    private byte[] nonce;
    private int compteur;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appli;
    private BluetoothGattCharacteristic reponse;
    private final Handler principal = new Handler(Looper.getMainLooper());

    public SerrureSimulee(String mac, String nom, byte[] cle) {
        this.mac = mac;
        this.nom = nom;
        this.cle = cle;
    }

    public static BluetoothAdapter adaptateur() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** La clé en octets hexadécimaux séparés d'espaces, comme l'application la stocke. */
    public String cleTexte() {
        StringBuilder texte = new StringBuilder();
        for (byte octet : cle) {
            texte.append(String.format("%02X ", octet));
        }
        return texte.toString().trim();
    }

    /** Met la serrure sous tension : elle accepte les connexions et s'annonce toutes les 200 ms. */
    public void allumer() {
        BluetoothDevice device = adaptateur().getRemoteDevice(mac);
        shadowOf(device).setName(nom);
        shadowOf(device).setGattConnectionInterceptor(this::connexion);
        principal.post(new Runnable() {
            public void run() {
                annoncer();
                principal.postDelayed(this, 200);
            }
        });
    }

    /** Annonce : longueur, type 0xFF, "Dev", MAC, octet d'état (0x40 : un utilisateur est déjà connecté), octet libre. */
    public byte[] annonce() {
        byte[] annonce = {0x02, 0x01, 0x06, 0x0C, (byte) 0xFF, 0x44, 0x65, 0x76, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] octets = BluetoothLeService.hexStringToByteArray(mac.replace(":", ""));
        System.arraycopy(octets, 0, annonce, 8, 6);
        annonce[14] = (byte) (utilisateurConnecte ? 0x40 : 0x01);
        return annonce;
    }

    private void annoncer() {
        BluetoothDevice device = adaptateur().getRemoteDevice(mac);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adaptateur()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, annonce());
        }
    }

    private void connexion(BluetoothGatt nouvelle) {
        gatt = nouvelle;
        ShadowBluetoothGatt ombre = shadowOf(nouvelle);
        appli = ombre.getGattCallback();
        nonce = new byte[12];
        HASARD.nextBytes(nonce);
        compteur = 0;

        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_SERVICE_SERRURE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic commande = new BluetoothGattCharacteristic(BluetoothLeService.UUID_COMMANDE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        reponse = new BluetoothGattCharacteristic(BluetoothLeService.UUID_REPONSE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        reponse.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        reponse.setValue(nonce);
        BluetoothGattCharacteristic caracteristiqueCle = new BluetoothGattCharacteristic(BluetoothLeService.UUID_CLE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        caracteristiqueCle.setValue(cle);
        service.addCharacteristic(commande);
        service.addCharacteristic(reponse);
        service.addCharacteristic(caracteristiqueCle);
        BluetoothGattService informations = new BluetoothGattService(BluetoothLeService.UUID_INFORMATIONS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(BluetoothLeService.UUID_VERSION_FIRMWARE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(firmware.getBytes());
        informations.addCharacteristic(version);
        ombre.addDiscoverableService(service);
        ombre.addDiscoverableService(informations);
        ombre.allowCharacteristicNotification(reponse);
        ombre.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appli.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appli.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appli.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                if (BluetoothLeService.UUID_CLE.equals(c.getUuid()) && !bouton) {
                    appli.onCharacteristicRead(g, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
                } else {
                    appli.onCharacteristicRead(g, c, value, status);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                appli.onCharacteristicWrite(g, c, status);
                recevoir(c.getValue());
            }
        });
        principal.post(() -> ombre.notifyConnection(mac));
    }

    /** Flot de clé : AES-128/ECB sous SECRET[0..15] de (compteur sur 4 octets ‖ nonce). */
    public static byte[] flot(byte[] cle, int compteur, byte[] nonce) {
        try {
            byte[] bloc = new byte[16];
            bloc[0] = (byte) (compteur >> 24);
            bloc[1] = (byte) (compteur >> 16);
            bloc[2] = (byte) (compteur >> 8);
            bloc[3] = (byte) compteur;
            System.arraycopy(nonce, 0, bloc, 4, 12);
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(cle, 16), "AES"));
            return aes.doFinal(bloc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Trame chiffrée : 16 octets XOR le flot, CRC-16 des 16 octets clairs, FF. */
    public static byte[] chiffrer(byte[] clair, byte[] cle, int compteur, byte[] nonce) {
        byte[] flot = flot(cle, compteur, nonce);
        byte[] trame = new byte[19];
        for (int i = 0; i < 16; i++) {
            trame[i] = (byte) (clair[i] ^ flot[i]);
        }
        int crc = BluetoothLeService.crc16(Arrays.copyOf(clair, 16));
        trame[16] = (byte) (crc >> 8);
        trame[17] = (byte) crc;
        trame[18] = (byte) 0xFF;
        return trame;
    }

    /** La serrure s'éloigne : le lien GATT tombe. */
    public void perdre() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private synchronized void recevoir(byte[] trame) {
        if (muette) {
            return;
        }
        byte[] flot = flot(cle, compteur++, nonce);
        byte[] c = new byte[16];
        for (int i = 0; i < 16; i++) {
            c[i] = (byte) (trame[i] ^ flot[i]);
        }
        int crc = BluetoothLeService.crc16(c);
        if (trame[16] != (byte) (crc >> 8) || trame[17] != (byte) crc) {
            return; // compteur ou clé faux : la trame est ignorée
        }
        switch (c[0] & 0xFF) {
            case 0xD0:
                typeFermeture = c[1] == 0 ? 0 : 1;
                if (c[1] != 0) {
                    delai = c[1];
                }
                break;
            case 0xD1:
                envoyerEtat();
                break;
            case 0xD2:
                pene = c[1];
                envoyerEtat();
                break;
            case 0xD3:
                buzzer = c[1];
                envoyerEtat();
                break;
            case 0xD4:
                alarme = c[1] & 0xFF;
                envoyerEtat();
                break;
            case 0xD9:
                sensibilite = c[1];
                break;
            case 0x87:
                boolean correct = new String(c, 2, c[1]).equals(motDePasseAdmin);
                envoyer(0x88, correct ? 1 : 0);
                break;
            case 0xA0:
                if (c[1] >= 1 && c[1] <= evenements.size()) {
                    Evenement e = evenements.get(c[1] - 1);
                    byte[] nomOctets = e.nom.getBytes();
                    int[] a1 = new int[2 + nomOctets.length];
                    a1[0] = 0xA1;
                    a1[1] = nomOctets.length;
                    for (int i = 0; i < nomOctets.length; i++) {
                        a1[2 + i] = nomOctets[i];
                    }
                    envoyer(a1);
                    int[] a2 = new int[14];
                    a2[0] = 0xA2;
                    for (int i = 0; i < 6; i++) {
                        a2[1 + i] = e.mac[i];
                    }
                    a2[7] = e.action;
                    for (int i = 0; i < 6; i++) {
                        a2[8 + i] = bcd(e.horodatage[i]);
                    }
                    envoyer(a2);
                }
                break;
            case 0xA3:
                evenements.clear();
                break;
            case 0xC0:
                nom = new String(c, 2, c[1], java.nio.charset.StandardCharsets.UTF_8);
                shadowOf(adaptateur().getRemoteDevice(mac)).setName(nom);
                break;
            case 0x90:
                for (int i = 0; i < 7; i++) {
                    horloge[i] = Integer.parseInt(String.format("%02X", c[1 + i]));
                }
                break;
            case 0x91:
                int[] heure = new int[8];
                heure[0] = 0x92;
                for (int i = 0; i < 7; i++) {
                    heure[1 + i] = bcd(horloge[i]);
                }
                envoyer(heure);
                break;
            case 0xDA:
                envoyer(0xDB, compteurs[0] >> 8, compteurs[0], 0, 0, compteurs[1] >> 8, compteurs[1], compteurs[2] >> 8, compteurs[2]);
                break;
            case 0xDC:
                compteurs = new int[3];
                break;
            case 0xA4:
                passerelle = Arrays.copyOfRange(c, 1, 7);
                break;
            case 0xA5:
                envoyer(0xA6, passerelle[0], passerelle[1], passerelle[2], passerelle[3], passerelle[4], passerelle[5]);
                break;
            case 0xA7:
                int[] mdp = new int[9];
                mdp[0] = 0xA8;
                for (int i = 0; i < 8; i++) {
                    mdp[1 + i] = motDePassePasserelle[i];
                }
                envoyer(mdp);
                break;
            case 0xA9:
                HASARD.nextBytes(motDePassePasserelle);
                break;
            case 0xAA:
                passerelle = new byte[6];
                break;
            default:
                break;
        }
    }

    private static int bcd(int valeur) {
        return Integer.parseInt(Integer.toString(valeur), 16);
    }

    /** Trame 60 en clair (DE AD BE EF) : état de la serrure, sans compteur. */
    private void envoyerEtat() {
        byte[] trame = {0x60, 0, (byte) (batterie >> 8), (byte) batterie, (byte) typeFermeture, (byte) delai, 0, (byte) pene, 0,
                (byte) buzzer, (byte) alarme, 0, (byte) sensibilite, 0, 0, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
        notifier(trame);
    }

    private void envoyer(int... octets) {
        byte[] clair = new byte[16];
        for (int i = 0; i < octets.length; i++) {
            clair[i] = (byte) octets[i];
        }
        for (int i = octets.length; i < 16; i++) {
            clair[i] = (byte) (16 + HASARD.nextInt(224));
        }
        notifier(chiffrer(clair, cle, compteur++, nonce));
    }

    private void notifier(final byte[] trame) {
        principal.post(() -> {
            reponse.setValue(trame);
            appli.onCharacteristicChanged(gatt, reponse, trame);
        });
    }
}
