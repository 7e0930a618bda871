/*
 * Robolectric tests that drive the four tabs of Accueil against a simulated lock: the journal (tab
 * 1), the settings (tab 2) and the gateway (tab 3). setUp prepares a simulated phone, registers
 * the lock as an admin lock in preferences, seeds six events and powers the lock on. It then opens
 * Accueil through Outils.accueil, which returns only after the first state exchange. Replies come
 * back on the app's own threads, so each test selects a tab with Outils.onglet and polls the
 * screen with Outils.attendre. Assertions read both the widgets and the simulated lock's fields,
 * which shows what the app actually wrote to it.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OngletsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh lock with its own
     * event list.
     */
    private final SerrureSimulee serrure = Outils.porte();
    private Accueil accueil;

    @Before
    public void setUp() throws Exception {
        // The order matters: serrureAdmin reads the "mac" preference that telephone stores and
        // would fail without it.
        TelephoneSimule.preparer(true);
        Outils.telephone(Outils.MAC_TELEPHONE);
        Outils.serrureAdmin(serrure);
        for (int i = 1; i <= 6; i++) {
            // All six events share the same date and time fields, which match the 14/07/2026 09:05
            // expected for the first row below. Only the last address byte (i, so 01 to 06) and
            // the i % 2 value differ between them.
            serrure.evenements.add(new SerrureSimulee.Evenement("Bob", new byte[]{0x0A, 0x0B, 0x0C, 0x0D, 0x0E, (byte) i}, i % 2, 9, 5, 7, 14, 7, 26));
        }
        // The lock is powered on before Accueil starts, so the activity finds it when it connects.
        serrure.allumer();
        accueil = Outils.accueil(serrure);
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String texte(Object vue) {
        return ((TextView) vue).getText().toString();
    }

    @Test
    public void journalDemandeLeMotDePassePuisListeLesEvenements() throws Exception {
        // Opening the journal tab brings up the password dialog before any event is shown.
        Outils.onglet(accueil, 1);
        Dialog connexion = ShadowDialog.getLatestDialog();
        EditText motDePasse = connexion.findViewById(R.id.password);
        motDePasse.setText("faux");
        Outils.cliquer(connexion, R.id.valider);
        // The verdict arrives as a toast after the app's exchange with the lock, so it is polled
        // rather than asserted at once.
        Outils.attendre(() -> "Mot de passe incorrect".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected password empties the field.
        assertEquals("", motDePasse.getText().toString());

        motDePasse.setText("admin1");
        Outils.cliquer(connexion, R.id.valider);
        ListView logs = accueil.findViewById(R.id.logs);
        // The six seeded events fill the list only after the correct password is accepted.
        Outils.attendre(() -> logs.getAdapter() != null && logs.getAdapter().getCount() == 6);
        assertEquals("Mot de passe correct", ShadowToast.getTextOfLatestToast());
        // Row 0 is the event whose address ends in 01, so the list keeps the order in which the
        // lock stored the events.
        Journal_Fragment.ListItem premier = (Journal_Fragment.ListItem) logs.getAdapter().getItem(0);
        assertEquals("14/07/2026 09:05 Bob 0A:0B:0C:0D:0E:01", premier.getDate() + " " + premier.getHeure() + " " + premier.getNom() + " " + premier.getAdressemac());

        Spinner nombre = accueil.findViewById(R.id.spinnerCustom);
        // The count spinner settles on position 1 first. In this setup, choosing position 0 below
        // leaves five rows and stores 5 under "Nombrelogs".
        Outils.attendre(() -> nombre.getSelectedItemPosition() == 1);
        // Advances the main looper 1500 ms, so tasks already posted with a delay run before the
        // selection changes.
        Outils.laisser(1500);
        nombre.setSelection(0);
        Outils.laisser(50);
        Thread.sleep(400); // le fil du Journal vide la liste qu'affiche la ListView : on le laisse finir avant la mise en page suivante
        Outils.attendre(() -> logs.getAdapter() != null && logs.getAdapter().getCount() == 5);
        assertEquals(5, Outils.preferences().getInt("Nombrelogs", 0));

        // Leaving the journal and coming back must not ask for the password again.
        Outils.onglet(accueil, 0);
        Outils.onglet(accueil, 1);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.password) != null && ShadowDialog.getLatestDialog().isShowing());
        // The list is looked up again after the tab switch rather than reusing the earlier
        // reference.
        ListView logs2 = accueil.findViewById(R.id.logs);
        // The five-row choice survives the tab switch.
        Outils.attendre(() -> logs2.getAdapter() != null && logs2.getAdapter().getCount() == 5);
        // Confirming the delete empties the lock's event store and removes the list adapter.
        accueil.findViewById(R.id.supprimerlogs).performClick();
        Outils.cliquer(ShadowDialog.getLatestDialog(), R.id.valider);
        assertTrue(serrure.evenements.isEmpty());
        assertEquals(null, logs2.getAdapter());
    }

    @Test
    public void parametresMontrentEtReglentLaSerrure() {
        // The settings tab asks the lock for its information. The battery line is awaited as a
        // sign that the reply has been shown.
        Outils.onglet(accueil, 2);
        TextView infos = accueil.findViewById(R.id.informations_logicielles);
        Outils.attendre(() -> texte(infos).contains("Voltage batterie: 3100mV"));
        assertTrue(texte(infos).contains("Version Firmware: 01.02"));
        // The clock text comes from the simulated lock's clock, not from the phone.
        assertEquals("08:30:00\nMercredi 01/01/2025", texte(accueil.findViewById(R.id.textdialogheure)));
        assertEquals("Nombre d'ouvertures/fermetures sur l'année: 500", texte(accueil.findViewById(R.id.ouvertureannee)));

        // Sending the time writes the phone's current time to the lock. The display then starts
        // with the current HH:mm, and horloge[5] holds the two-digit year.
        accueil.findViewById(R.id.envoiheure).performClick();
        Outils.laisser(0);
        String maintenant = new SimpleDateFormat("HH:mm").format(new Date());
        assertTrue(texte(accueil.findViewById(R.id.textdialogheure)).startsWith(maintenant));
        assertEquals(Integer.parseInt(new SimpleDateFormat("yy").format(new Date())), serrure.horloge[5]);

        EditText nom = accueil.findViewById(R.id.editText);
        nom.setText("");
        accueil.findViewById(R.id.envoyernom).performClick();
        // An empty name is refused locally, with a toast.
        assertEquals("Erreur: Le nouveau nom doit contenir au moins un caractère", ShadowToast.getTextOfLatestToast());
        nom.setText("Entrée");
        accueil.findViewById(R.id.envoyernom).performClick();
        assertEquals("Entrée", serrure.nom);
        nom.setText("Porte du jardin et garage"); // la trame porte 14 octets de nom
        accueil.findViewById(R.id.envoyernom).performClick();
        // Worked example: "Porte du jardin et garage" keeps its first 14 characters, "Porte du
        // jardi".
        assertEquals("Porte du jardi", serrure.nom);

        // Statistics are reset through the confirmation dialog. Leaving and reopening the tab
        // reloads the counters, so the day counter reads 0.
        accueil.findViewById(R.id.resetstat).performClick();
        Outils.cliquer(ShadowDialog.getLatestDialog(), R.id.btnLogin);
        Outils.onglet(accueil, 1);
        Outils.onglet(accueil, 2);
        Outils.attendre(() -> texte(accueil.findViewById(R.id.informations_logicielles)).contains("Voltage"));
        assertEquals("Nombre d'ouvertures/fermetures sur la journée: 0", texte(accueil.findViewById(R.id.ouverturejour)));
    }

    @Test
    public void attenteDesParametresLibereeQuandLaSerrureSePerd() {
        // A muted lock never answers, so the waiting dialog stays up until the connection is lost.
        serrure.muette = true;
        Outils.onglet(accueil, 2);
        Outils.attendre(() -> ShadowDialog.getLatestDialog().isShowing());
        Dialog attente = ShadowDialog.getLatestDialog();
        serrure.perdre();
        // Losing the lock must dismiss the waiting dialog, or the screen would stay blocked.
        Outils.attendre(() -> !attente.isShowing());
    }

    @Test
    public void passerelleSeLitSeRegleEtSOublie() {
        Outils.onglet(accueil, 3);
        TextView adresse = accueil.findViewById(R.id.adressepasserelle);
        // The fourth password field is awaited as a sign that the whole gateway reply has been
        // shown.
        Outils.attendre(() -> texte(accueil.findViewById(R.id.motdepassepasserelle4)).equals("DEF0"));
        assertEquals("Non paramétrée", texte(adresse));
        assertEquals("1234", texte(accueil.findViewById(R.id.motdepassepasserelle1)));

        accueil.findViewById(R.id.modifier_passerelle).performClick();
        Dialog mac = ShadowDialog.getLatestDialog();
        int[] champs = {R.id.edit1_mac_passerelle, R.id.edit2_mac_passerelle, R.id.edit3_mac_passerelle,
                R.id.edit4_mac_passerelle, R.id.edit5_mac_passerelle, R.id.edit6_mac_passerelle};
        String[] octets = {"00", "00", "00", "00", "00", "01"};
        // The last field gets "1", a single digit, so the first attempt is refused.
        for (int i = 0; i < 6; i++) {
            ((EditText) mac.findViewById(champs[i])).setText(i == 5 ? "1" : octets[i]);
        }
        Outils.cliquer(mac, R.id.btnLogin);
        assertEquals("Erreur: Adresse MAC incorrecte.", ShadowToast.getTextOfLatestToast());
        ((EditText) mac.findViewById(champs[5])).setText("");
        mac.findViewById(champs[5]).onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("0G", 1); // saisi au clavier : G n'est pas hexadécimal
        Outils.cliquer(mac, R.id.btnLogin);
        assertEquals("Erreur: Adresse MAC incorrecte.", ShadowToast.getTextOfLatestToast());
        ((EditText) mac.findViewById(champs[5])).setText("01");
        Outils.cliquer(mac, R.id.btnLogin);
        Outils.attendre(() -> texte(adresse).equals("00:00:00:00:00:01"));

        // Forgetting the gateway, once confirmed, brings back the unset label.
        accueil.findViewById(R.id.oublie_passerelle).performClick();
        Outils.cliquer(ShadowDialog.getLatestDialog(), R.id.valider);
        Outils.attendre(() -> texte(adresse).equals("Non paramétrée"));

        accueil.findViewById(R.id.genere_nouveau_mdp).performClick();
        Outils.cliquer(ShadowDialog.getLatestDialog(), R.id.btnLogin);
        // The first field shows the lock's first two password bytes in uppercase hex. For example,
        // bytes 0x12 and 0x34 give "1234".
        String attendu = String.format("%02X%02X", serrure.motDePassePasserelle[0], serrure.motDePassePasserelle[1]);
        Outils.attendre(() -> texte(accueil.findViewById(R.id.motdepassepasserelle1)).equals(attendu));
    }
}
