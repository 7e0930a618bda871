/*
 * Robolectric test of sharing a lock's key by e-mail between two phone states. The receiver's
 * screen shows two codes, the administrator's phone generates the e-mail text with those codes,
 * and the receiver pastes it back. setUp captures each phone's preferences with Outils.etat, and
 * Outils.restaurer switches between them, so one test plays both sides in order.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    private final SerrureSimulee serrure = Outils.porte();
    private Map<String, ?> receveur;
    private Map<String, ?> admin;

    @Before
    public void setUp() throws Exception {
        TelephoneSimule.preparer(true);
        Outils.telephone("7A:7B:7C:7D:7E:7F");
        receveur = Outils.etat();
        Outils.telephone(Outils.MAC_TELEPHONE);
        Outils.serrureAdmin(serrure);
        // A saved PIN "4321" is added to the administrator's state before it is captured.
        Outils.preferences().edit().putString(serrure.mac + "mdp", "4321").commit();
        admin = Outils.etat();
    }

    /** Le téléphone de l'administrateur envoie la clé par e-mail avec les codes donnés ; rend le texte de l'e-mail. */
    private String email(String code1, String code2) {
        // Walks settings, e-mail share, lock choice, validity range and code entry, taking each
        // screen from the intent the previous one started.
        MainActivity main = Outils.reglages();
        Outils.cliquer(Outils.dialogue(), R.id.partage_email);
        Email_Generation_Admin choix = Outils.suivante(main, Email_Generation_Admin.class);
        ListView serrures = Outils.dialogue().findViewById(R.id.listeserrures);
        Outils.ligne(serrures, 0);
        serrures.performItemClick(serrures.getChildAt(0), 0, 0);
        QRCode_Generation_Plage_Validite plage = Outils.suivante(choix, QRCode_Generation_Plage_Validite.class);
        plage.findViewById(R.id.valider).performClick();
        QRCode_Generation generation = Outils.suivante(plage, QRCode_Generation.class);
        ((EditText) generation.findViewById(R.id.code1)).setText(code1);
        ((EditText) generation.findViewById(R.id.code2)).setText(code2);
        generation.findViewById(R.id.generer).performClick();
        // Generating starts a plain-text ACTION_SEND intent whose EXTRA_TEXT is the message body
        // returned to the caller.
        Intent envoi = shadowOf(generation).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals("text/plain", envoi.getType());
        return envoi.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Pastes the text into the first child of content_frame, presses scanner and returns the
     * status text shown afterwards.
     */
    private static String recevoir(Email_Generation_Utilisateur reception, String texte) {
        ((EditText) ((android.view.ViewGroup) reception.findViewById(R.id.content_frame)).getChildAt(0)).setText(texte);
        reception.findViewById(R.id.scanner).performClick();
        return ((TextView) reception.findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void partageEtReceptionParEmail() {
        Outils.restaurer(receveur);
        Email_Generation_Utilisateur reception = Robolectric.buildActivity(Email_Generation_Utilisateur.class).setup().get();
        // The receiver's two codes are read first because the administrator must type them when
        // generating the e-mail.
        String code1 = ((TextView) reception.findViewById(R.id.tvcode1)).getText().toString();
        String code2 = ((TextView) reception.findViewById(R.id.tvcode2)).getText().toString();
        // Pasting empty text shows only a prompt toast.
        recevoir(reception, "");
        assertEquals("Veuillez coller le texte reçu par e-mail", ShadowToast.getTextOfLatestToast());

        Outils.restaurer(admin);
        String texte = email(code1, code2);

        Outils.restaurer(receveur);
        // On the receiver's state, the pasted e-mail grants right 2, the user level.
        assertTrue(recevoir(reception, texte).startsWith("Vous venez de recevoir la clé d'ouverture"));
        assertEquals(2, Outils.preferences().getInt(serrure.mac + "droit", 0));

        MainActivity main = Outils.reglages();
        Outils.cliquer(Outils.dialogue(), R.id.plage);
        Dialog vue = Outils.dialogue();
        // The validity range submitted unchanged on the administrator's side arrives as 08:00 to
        // 18:00.
        assertEquals("08:00", ((TextView) vue.findViewById(R.id.heuredebut)).getText().toString());
        assertEquals("18:00", ((TextView) vue.findViewById(R.id.heurefin)).getText().toString());
    }
}
