/*
 * Robolectric tests of adding a lock from the scan screen. Two simulated locks are powered on, the
 * add button on the main screen opens Scan_serrures, and each test picks a row from its list.
 * Pairing succeeds only with the lock's button pressed and a non-blank name, storing the MAC in
 * "messerrures" with right 1. A lock already owned is refused with a toast.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AjoutSerrureTest {

    /**
     * Two simulated locks with distinct MACs, names and keys; the tests expect them at scan rows 0
     * and 1 in this order.
     */
    private final SerrureSimulee entree = new SerrureSimulee("C1:D2:E3:F4:05:16", "Serrure 1", BluetoothLeService.hexStringToByteArray("00112233445566778899AABBCCDDEEFF01234567"));
    private final SerrureSimulee garage = new SerrureSimulee("C1:D2:E3:F4:05:17", "Serrure 2", BluetoothLeService.hexStringToByteArray("FFEEDDCCBBAA99887766554433221100F0E1D2C3"));
    private MainActivity main;
    private Scan_serrures scan;
    private ListView liste;

    @Before
    public void setUp() {
        TelephoneSimule.preparer(true);
        Outils.telephone(Outils.MAC_TELEPHONE);
        entree.allumer();
        garage.allumer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        Outils.cliquer(Outils.dialogue(), R.id.ajouter);
        scan = Outils.suivante(main, Scan_serrures.class);
        Outils.laisser(500);
        // The scan screen's list has no id here and is taken as the first child of the content
        // view.
        liste = (ListView) ((android.view.ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Clicks a scan row, types the name into the dialog's EditText and confirms; the caller checks
     * whether pairing actually happened.
     */
    private void appairer(int position, String nom) {
        liste.performItemClick(null, position, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(nom);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Outils.laisser(100);
    }

    @Test
    public void ajoutDUneSerrureProcheCommeAdministrateur() {
        assertEquals(2, liste.getCount());
        assertEquals("Serrure 2\n" + garage.mac, liste.getItemAtPosition(1));
        entree.bouton = true;
        // A name made only of a space is rejected with the empty-name toast, so whitespace counts
        // as no name.
        appairer(0, " ");
        assertEquals("Veuillez entrer un nom de serrure", ShadowToast.getTextOfLatestToast());
        appairer(0, "Entrée");
        assertTrue(scan.isFinishing());
        Outils.detruire(scan);
        // The MAC is stored with a trailing ";" separator, and right 1 is the administrator level
        // the test name refers to.
        assertEquals(entree.mac + ";", Outils.preferences().getString("messerrures", null));
        assertEquals(1, Outils.preferences().getInt(entree.mac + "droit", 0));

        Accueil accueil = Outils.accueil(entree);
        // After connecting through Accueil, BluetoothLeService.SECRET holds the lock's key as hex
        // without spaces.
        assertEquals(entree.cleTexte().replace(" ", ""), BluetoothLeService.SECRET);
        Outils.attendre(() -> ((Switch) accueil.findViewById(R.id.buzzerswitch)).isChecked());
    }

    @Test
    public void sansLeBoutonLaSerrureNEstPasAjoutee() {
        // garage.bouton is left unset, so pairing row 1 shows the press-the-button error dialog
        // and nothing is written to "messerrures".
        appairer(1, "Garage");
        TextView texte = Outils.dialogue().findViewById(R.id.text_erreur);
        assertTrue(texte.getText().toString().contains("Appuyez sur le bouton de la serrure"));
        assertNull(Outils.preferences().getString("messerrures", null));
    }

    @Test
    public void uneSerrureDejaConnueEstRefusee() throws Exception {
        // The garage lock is registered as owned before the click, so the row is refused at once
        // and "messerrures" keeps its single entry.
        Outils.serrureAdmin(garage);
        liste.performItemClick(null, 1, 0);
        assertEquals("Vous possédez déjà cette serrure.", ShadowToast.getTextOfLatestToast());
        assertEquals(garage.mac + ";", Outils.preferences().getString("messerrures", null));
    }
}
