/*
 * Tests key sharing by QR code between two phones in one process, where each phone is a snapshot
 * of the preferences. The admin phone goes from MainActivity settings to the validity range
 * screen, a PIN, then generation with the receiver's two codes. The receiver's scanner is fed a
 * luminance frame drawn from the generated bitmap. Other tests check that wrong codes store
 * nothing, that reversed dates and hours are refused, and that CryptLib round-trips and rejects a
 * wrong key. setUp leaves the admin phone active.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.BadPaddingException;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    private final SerrureSimulee serrure = Outils.porte();
    /**
     * Preference snapshots of each phone, swapped in with Outils.restaurer.
     */
    private Map<String, ?> admin;
    private Map<String, ?> receveur;

    @Before
    public void setUp() throws Exception {
        TelephoneSimule.preparer(true);
        // The receiver phone is set up and captured first. The admin phone comes last, so it is
        // the current state when a test starts.
        Outils.telephone("7A:7B:7C:7D:7E:7F");
        receveur = Outils.etat();
        Outils.telephone(Outils.MAC_TELEPHONE);
        Outils.serrureAdmin(serrure);
        admin = Outils.etat();
    }

    /** Le téléphone de l'administrateur : Mes serrures, réglages de la serrure, partage par QR code. */
    private QRCode_Generation_Plage_Validite plage() {
        MainActivity main = Outils.reglages();
        // The settings dialog's share button starts the range screen, which suivante then creates.
        Outils.cliquer(Outils.dialogue(), R.id.partage_qrcode);
        return Outils.suivante(main, QRCode_Generation_Plage_Validite.class);
    }

    private static void choisir(NumberPicker picker, int valeur) throws Exception {
        // NumberPicker.setValue does not notify listeners. The internal method with notify set to
        // true acts like a user scroll, so the screen's listener runs.
        Method interne = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        interne.setAccessible(true);
        interne.invoke(picker, valeur, true);
    }

    /** Choisit une date dans le calendrier qu'ouvre le champ donné de la plage de validité. */
    private static void dater(QRCode_Generation_Plage_Validite plage, int champ, int annee, int mois, int jour) {
        plage.findViewById(champ).performClick();
        DatePickerDialog calendrier = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 5 is June. The positive button runs the date listener.
        calendrier.updateDate(annee, mois, jour);
        calendrier.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Outils.laisser(0);
    }

    /**
     * Types the PIN, validates it and returns the resulting toast text.
     */
    private static String pin(String code) {
        Dialog dialog = Outils.dialogue();
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText(code);
        Outils.cliquer(dialog, R.id.btnLogin);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Bitmap qrcode(QRCode_Generation generation, String code1, String code2) {
        ((EditText) generation.findViewById(R.id.code1)).setText(code1);
        ((EditText) generation.findViewById(R.id.code2)).setText(code2);
        generation.findViewById(R.id.generer).performClick();
        BitmapDrawable image = (BitmapDrawable) ((ImageView) generation.findViewById(R.id.imageView1)).getDrawable();
        // When generation is refused, no image is set and this returns null.
        return image == null ? null : image.getBitmap();
    }

    /** La caméra du téléphone receveur voit le QR code : sa luminance part par le chemin de prévisualisation de la vue. */
    private static void filmer(QRCode_Reception reception, Bitmap qr) throws Exception {
        reception.findViewById(R.id.scanner).performClick();
        ZXingScannerView vue = (ZXingScannerView) ((android.view.ViewGroup) reception.findViewById(R.id.content_frame)).getChildAt(0);
        // mCameraWrapper is private and is set only once the camera opens, so it is read by
        // reflection and polled.
        Field champ = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        champ.setAccessible(true);
        Outils.attendre(() -> {
            try {
                return champ.get(vue) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Outils.laisser(100);
        Camera camera = ((CameraWrapper) champ.get(vue)).mCamera;
        Camera.Size taille = camera.getParameters().getPreviewSize();
        Outils.attendre(() -> vue.getFramingRectInPreview(taille.width, taille.height) != null);
        Rect cadre = vue.getFramingRectInPreview(taille.width, taille.height);
        // A YUV 4:2:0 frame holds width*height luminance bytes followed by half as many chroma
        // bytes. Filling it with 0xFF gives a white image.
        byte[] image = new byte[taille.width * taille.height * 3 / 2];
        Arrays.fill(image, (byte) 0xFF);
        // The QR code is scaled to a square the size of the framing rectangle's shorter side by
        // nearest sampling. For example, with a 500-pixel bitmap and a side of 250, x = 1 samples
        // pixel 2.
        int cote = Math.min(cadre.width(), cadre.height());
        for (int y = 0; y < cote; y++) {
            for (int x = 0; x < cote; x++) {
                int pixel = qr.getPixel(x * qr.getWidth() / cote, y * qr.getHeight() / cote);
                // Opaque black becomes luminance 0 and everything else 255, written row by row
                // inside the framing rectangle.
                image[(cadre.top + y) * taille.width + cadre.left + x] = (byte) (pixel == 0xFF000000 ? 0 : 0xFF);
            }
        }
        vue.onPreviewFrame(image, camera); // la surface de prévisualisation n'est jamais créée sous Robolectric : la vue reçoit l'image par son propre PreviewCallback
        Outils.laisser(0);
    }

    @Test
    public void partageEtReceptionParQRCode() throws Exception {
        // The receiver opens its reception screen first to get the two codes that the admin must
        // type in.
        Outils.restaurer(receveur);
        QRCode_Reception reception = Robolectric.buildActivity(QRCode_Reception.class).setup().get();
        String code1 = ((TextView) reception.findViewById(R.id.tvcode1)).getText().toString();
        String code2 = ((TextView) reception.findViewById(R.id.tvcode2)).getText().toString();

        Outils.restaurer(admin);
        QRCode_Generation_Plage_Validite plage = plage();
        plage.findViewById(R.id.valider).performClick();
        // A two-digit PIN is refused for its length.
        assertEquals("Nombre de charactères incorrect", pin("12"));
        pin("1234");
        QRCode_Generation generation = Outils.suivante(plage, QRCode_Generation.class);
        // A second code that does not match the receiver's produces no image.
        assertNull(qrcode(generation, code1, "12"));
        assertEquals("Erreur lors de la saisie du code.", ShadowToast.getTextOfLatestToast());
        generation.erase(null);
        assertEquals("", ((EditText) generation.findViewById(R.id.code1)).getText().toString() + ((EditText) generation.findViewById(R.id.code2)).getText().toString());
        Bitmap qr = qrcode(generation, code1, code2);
        assertNotNull(qr);

        Outils.restaurer(receveur);
        filmer(reception, qr);
        assertTrue(((TextView) reception.findViewById(R.id.textview)).getText().toString().startsWith("Vous venez de recevoir la clé d'ouverture"));
        // After the scan, the receiver's preferences hold the lock with right 2 under the shared
        // name.
        assertEquals(serrure.mac + ";", Outils.preferences().getString("messerrures", null));
        assertEquals(2, Outils.preferences().getInt(serrure.mac + "droit", 0));
        assertEquals("Serrure (partage)", Outils.preferences().getString(serrure.mac + "nom", null));

        MainActivity main = Outils.reglages();
        Outils.cliquer(Outils.dialogue(), R.id.plage);
        Dialog vue = Outils.dialogue();
        // The range screen was left untouched, so these are its defaults: recurrent mode from
        // 08:00 to 18:00, Friday red and Saturday grey.
        assertEquals("Mode Récurrent", ((TextView) vue.findViewById(R.id.Mode)).getText().toString());
        assertEquals("08:00", ((TextView) vue.findViewById(R.id.heuredebut)).getText().toString());
        assertEquals("18:00", ((TextView) vue.findViewById(R.id.heurefin)).getText().toString());
        assertEquals(0xFFFF0000, ((ColorDrawable) vue.findViewById(R.id.vendredi).getBackground()).getColor());
        assertEquals(0xFF555555, ((ColorDrawable) vue.findViewById(R.id.samedi).getBackground()).getColor());

        serrure.allumer();
        // The receiver opens the lock with the shared key, and the finished state exchange checks
        // the buzzer switch.
        Accueil accueil = Outils.accueil(serrure);
        Outils.attendre(() -> ((Switch) accueil.findViewById(R.id.buzzerswitch)).isChecked());
    }

    @Test
    public void mauvaisCodesALaReceptionNeStockentRien() throws Exception {
        QRCode_Generation_Plage_Validite plage = plage();
        dater(plage, R.id.datedebut, 2099, 5, 20);
        plage.findViewById(R.id.valider).performClick();
        pin("1234");
        // The codes 1111 and 2222 are not the receiver's, so its decryption must fail.
        Bitmap qr = qrcode(Outils.suivante(plage, QRCode_Generation.class), "1111", "2222");

        Outils.restaurer(receveur);
        QRCode_Reception reception = Robolectric.buildActivity(QRCode_Reception.class).setup().get();
        // Une mauvaise clé donne un bourrage valide une fois sur 256 : dates et codes du receveur fixés, le chiffré et la clé ne changent plus d'un essai à l'autre.
        for (String code : new String[]{"randn1", "randn2"}) {
            Field champ = QRCode_Reception.class.getDeclaredField(code);
            champ.setAccessible(true);
            champ.setInt(reception, 3333);
        }
        filmer(reception, qr);
        assertTrue(((TextView) reception.findViewById(R.id.textview)).getText().toString().startsWith("Votre identifiant est incorrect."));
        // No lock list was stored at all.
        assertNull(Outils.preferences().getString("messerrures", null));
    }

    @Test
    public void plageRefuseLesDatesEtHeuresInversees() throws Exception {
        QRCode_Generation_Plage_Validite plage = plage();
        // Setting a start date after the current end moves the end to that date, 20/06/2099, with
        // a toast.
        dater(plage, R.id.datedebut, 2099, 5, 20);
        assertEquals("La date de fin a été changée", ShadowToast.getTextOfLatestToast());
        assertEquals("20/06/2099", ((TextView) plage.findViewById(R.id.datefin)).getText().toString());
        // An end date one day before the start is refused, and the end date stays unchanged.
        dater(plage, R.id.datefin, 2099, 5, 19);
        assertEquals("Erreur: La date de fin est inférieure à la date de début", ShadowToast.getTextOfLatestToast());
        assertEquals("20/06/2099", ((TextView) plage.findViewById(R.id.datefin)).getText().toString());

        // A start hour of 19 is later than the default 18:00 end, so validation is refused.
        choisir((NumberPicker) plage.findViewById(R.id.npdheure), 19);
        plage.findViewById(R.id.valider).performClick();
        assertEquals("L'heure de début est supérieure à l'heure de fin", ShadowToast.getTextOfLatestToast());
        // The date picker is still the latest dialog, which shows that no PIN dialog was opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void cryptLibAllerRetourEtMauvaiseCle() throws Exception {
        CryptLib cryptLib = new CryptLib();
        String chiffre = cryptLib.encryptSimple("A!B!clé", "12345678", "0000000000000000");
        // The result uses only Base64 characters.
        assertTrue(chiffre.matches("[A-Za-z0-9+/=]+"));
        assertEquals("A!B!clé", cryptLib.decryptSimple(chiffre, "12345678", "0000000000000000"));
        // Both a ciphertext under the wrong key and a string that was never encrypted must end in
        // BadPaddingException rather than return text.
        for (String[] faux : new String[][]{{chiffre, "87654321"}, {"0;0000;admin;cleouverture", "12345678"}}) {
            try {
                cryptLib.decryptSimple(faux[0], faux[1], "0000000000000000");
                throw new AssertionError("déchiffré avec " + faux[1]);
            } catch (BadPaddingException attendu) {
                // mauvaise clé ou texte qui n'est pas un chiffré
            }
        }
    }
}
