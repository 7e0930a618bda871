/*
 * Checks the wire format between the app and the lock. crc16 and the hex helper are tested
 * directly. Frames written over GATT are decrypted here with the same scheme: the AES block of the
 * counter and the session nonce is XORed over 16 bytes, then the CRC and the FF trailer are
 * checked. The counter is shown to advance once per encrypted frame only, and ParseRecord is
 * checked on a lock advertisement, including a length that runs past the end.
 */
package com.mivara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.widget.EditText;
import android.widget.Switch;

import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProtocoleTest {

    /**
     * Same key as Outils.porte; only its first 16 bytes serve as the AES-128 key.
     */
    private static final byte[] CLE = BluetoothLeService.hexStringToByteArray("00112233445566778899AABBCCDDEEFF01234567");

    /** Déchiffre une trame écrite par l'application avec le flot AES(compteur ‖ nonce) et vérifie son CRC et son FF. */
    private static byte[] dechiffrer(byte[] trame, int compteur) throws Exception {
        // Eight hex digits of counter plus the 24-character nonce make 32 hex digits, one 16-byte
        // AES block. For example, counter 1 gives "00000001" followed by the nonce.
        byte[] bloc = BluetoothLeService.hexStringToByteArray(String.format("%08X", compteur) + BluetoothLeService.nonce);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(CLE, 16), "AES"));
        // Encrypting the counter block gives the key stream, which is XORed over the first 16
        // bytes of the frame.
        byte[] flot = aes.doFinal(bloc);
        byte[] clair = new byte[16];
        for (int i = 0; i < 16; i++) {
            clair[i] = (byte) (trame[i] ^ flot[i]);
        }
        int crc = BluetoothLeService.crc16(clair);
        // A frame is 19 bytes: 16 of payload, the CRC of the plaintext in big-endian order, then
        // 0xFF. For example, CRC 0x29B1 gives 0x29, 0xB1.
        assertArrayEquals(new byte[]{(byte) (crc >> 8), (byte) crc, (byte) 0xFF}, Arrays.copyOfRange(trame, 16, 19));
        return clair;
    }

    private static byte[] ecrit(SerrureSimulee serrure) {
        // Reads the bytes last written on the most recent GATT connection to this lock's address.
        List<BluetoothGatt> connexions = shadowOf(SerrureSimulee.adaptateur().getRemoteDevice(serrure.mac)).getBluetoothGatts();
        return shadowOf(connexions.get(connexions.size() - 1)).getLatestWrittenBytes();
    }

    @Test
    public void crcEtConversionHexadecimale() {
        // 0x29B1 is the well-known check value of CRC-16/CCITT-FALSE. Empty input returning 0xFFFF
        // shows its initial value.
        assertEquals(0x29B1, BluetoothLeService.crc16("123456789".getBytes()));
        assertEquals(0xFFFF, BluetoothLeService.crc16(new byte[0]));
        // Two hex characters make one byte, and values above 0x7F come back as negative Java
        // bytes.
        assertArrayEquals(new byte[]{0x00, (byte) 0xAB, 0x7F}, BluetoothLeService.hexStringToByteArray("00AB7F"));
    }

    @Test
    public void tramesChiffreesParLeCompteurEtTrameEtatEnClair() throws Exception {
        TelephoneSimule.preparer(true);
        Outils.telephone(Outils.MAC_TELEPHONE);
        SerrureSimulee serrure = Outils.porte();
        // A known admin password makes the login frame's content predictable.
        serrure.motDePasseAdmin = "Pass";
        Outils.serrureAdmin(serrure);
        serrure.allumer();
        Accueil accueil = Outils.accueil(serrure);
        assertEquals(24, BluetoothLeService.nonce.length());
        // The first encrypted frame after opening uses counter 0 and starts with 0xD1.
        assertEquals(0xD1, dechiffrer(ecrit(serrure), 0)[0] & 0xFF);
        // la trame 60 (DE AD BE EF) arrive en clair et ne fait pas avancer le compteur
        Outils.attendre(() -> ((Switch) accueil.findViewById(R.id.buzzerswitch)).isChecked());
        // One encrypted frame has gone out, so the counter stands at 1.
        assertEquals(1, BluetoothLeService.compteurnonce);

        Outils.onglet(accueil, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("Pass");
        ShadowDialog.getLatestDialog().findViewById(R.id.valider).performClick();
        // The login frame uses counter 1 and holds 0x87, the length 4, then the password bytes.
        byte[] connexion = dechiffrer(ecrit(serrure), 1);
        assertArrayEquals(new byte[]{(byte) 0x87, 4, 'P', 'a', 's', 's'}, Arrays.copyOf(connexion, 6));
    }

    @Test
    public void annonceLueALEnvers() {
        byte[] annonce = Outils.porte().annonce();
        // The value 0x40 written at index 14 shows up right after "00" in the record under key -1.
        annonce[14] = 0x40;
        Map<Integer, String> champs = MesSerrures_Fragment.ParseRecord(annonce);
        assertEquals("06", champs.get(1));
        // The lock address C1:D2:E3:F4:05:16 appears with its bytes reversed, as 1605F4E3D2C1.
        assertEquals("00" + "40" + "1605F4E3D2C1" + "766544", champs.get(-1));
        // une longueur qui dépasse le tableau arrête la lecture, ce qui a été lu reste
        assertEquals(1, MesSerrures_Fragment.ParseRecord(Arrays.copyOf(annonce, 10)).size());
    }
}
