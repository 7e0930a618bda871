/*
 * Robolectric tests of connecting to a simulated lock registered as administrator. The connect
 * button on row 0 of the MainActivity list first starts LocSettingsActivity, and the lock's
 * advertisements then lead to Accueil. Tests cover the connected screen and lock state, one
 * Accueil for duplicate advertisements, the location prompt, each closing setting reaching the
 * lock and showing again after a tab switch, and the error messages for an absent or busy lock.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnexionTest {

    private final SerrureSimulee serrure = Outils.porte();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TelephoneSimule.preparer(true);
        Outils.telephone(Outils.MAC_TELEPHONE);
        Outils.serrureAdmin(serrure);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Each connection first launches LocSettingsActivity; that intent is consumed here so later
     * getNextStartedActivity calls see what follows it.
     */
    private void connecter() {
        ListView liste = main.findViewById(R.id.lv);
        Outils.ligne(liste, 0).findViewById(R.id.connect).performClick();
        Intent localisation = shadowOf(main).getNextStartedActivity();
        assertEquals(LocSettingsActivity.class.getName(), localisation.getComponent().getClassName());
    }

    @Test
    public void connexionOuvreAccueilEtFermetureMontreLEtatDeLaSerrure() {
        serrure.allumer();
        connecter();
        Outils.laisser(300);
        Accueil accueil = Outils.suivante(main, Accueil.class);
        // Accueil is waited on until its action bar has four tabs and the buzzer switch shows on.
        Outils.attendre(() -> accueil.getActionBar().getTabCount() == 4);
        Switch buzzer = accueil.findViewById(R.id.buzzerswitch);
        Outils.attendre(() -> buzzer.isChecked());
        for (int vue : new int[]{R.id.textviewfermeture, R.id.numberPicker, R.id.valider, R.id.tvvalider}) {
            assertEquals(View.GONE, accueil.findViewById(vue).getVisibility()); // serrure en fermeture manuelle
        }
        // Manual closing on the lock is typeFermeture 0, which matches the hidden delay controls.
        assertEquals(0, serrure.typeFermeture);
    }

    @Test
    public void deuxAnnoncesAvantLArretDuScanOuvrentUnSeulAccueil() throws Exception {
        connecter();
        // The lock is not powered on here; its advertisement is fed twice to the app's scan
        // callback from a separate thread, and exactly one Accueil start must follow, with nothing
        // after it.
        BluetoothAdapter.LeScanCallback scan = shadowOf(SerrureSimulee.adaptateur()).getLeScanCallbacks().iterator().next();
        BluetoothDevice device = SerrureSimulee.adaptateur().getRemoteDevice(serrure.mac);
        Thread pileBluetooth = new Thread(() -> {
            scan.onLeScan(device, -50, serrure.annonce());
            scan.onLeScan(device, -50, serrure.annonce());
        });
        pileBluetooth.start();
        pileBluetooth.join();
        Outils.laisser(0);
        assertEquals(Accueil.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void localisationDemandeeSeulementSiEteinte() {
        // With location on, LocSettingsActivity finishes at once without asking.
        assertTrue(Robolectric.buildActivity(LocSettingsActivity.class).setup().get().isFinishing());
        // With location off, its dialog's positive button opens the system location settings and
        // the activity finishes.
        TelephoneSimule.preparer(false);
        LocSettingsActivity demande = Robolectric.buildActivity(LocSettingsActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Outils.laisser(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(demande).getNextStartedActivity().getAction());
        assertTrue(demande.isFinishing());
    }

    @Test
    public void chaqueReglageDeFermetureChangeLaSerrure() throws Exception {
        serrure.allumer();
        Accueil accueil = Outils.accueil(serrure);
        Switch type = accueil.findViewById(R.id.switchtypefermeture);
        Outils.attendre(() -> ((Switch) accueil.findViewById(R.id.buzzerswitch)).isChecked());

        type.performClick();
        Outils.laisser(0);
        assertEquals(1, serrure.typeFermeture);
        assertEquals(View.VISIBLE, accueil.findViewById(R.id.valider).getVisibility());
        NumberPicker duree = accueil.findViewById(R.id.numberPicker);
        // NumberPicker.setValue does not notify listeners, so the private setValueInternal is
        // called through reflection with notify true, as a user scroll would.
        Method valeur = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        valeur.setAccessible(true);
        valeur.invoke(duree, 5, true);
        accueil.findViewById(R.id.valider).performClick();
        accueil.findViewById(R.id.buzzerswitch).performClick();
        accueil.findViewById(R.id.surveirrouillageauto).performClick();
        accueil.findViewById(R.id.alarmeswitch).performClick();
        Outils.laisser(0);
        ((SeekBar) accueil.findViewById(R.id.seekbar_sensibilite)).setProgress(4);
        accueil.findViewById(R.id.valider_sensibilite).performClick();
        Outils.laisser(0);
        // Picker value 5 reaches the lock as delai 6, so the stored delay is one more than the
        // shown value.
        assertEquals(6, serrure.delai);
        assertEquals(0, serrure.buzzer);
        // The alarm switch sets alarme to 0x11 and the surveirrouillageauto click sets pene to 1.
        assertEquals(0x11, serrure.alarme);
        assertEquals(1, serrure.pene);
        assertEquals(4, serrure.sensibilite);

        // After switching to tab 1 and back, every control on tab 0 must show the values written
        // above.
        Outils.onglet(accueil, 1);
        Outils.onglet(accueil, 0);
        Outils.attendre(() -> ((Switch) accueil.findViewById(R.id.alarmeswitch)).isChecked());
        assertTrue(((Switch) accueil.findViewById(R.id.switchtypefermeture)).isChecked());
        assertEquals(5, ((NumberPicker) accueil.findViewById(R.id.numberPicker)).getValue());
        // The auto-lock switch shows checked when pene is 0, the inverse of the stored value.
        assertEquals(serrure.pene == 0, ((Switch) accueil.findViewById(R.id.surveirrouillageauto)).isChecked());
        assertFalse(((Switch) accueil.findViewById(R.id.buzzerswitch)).isChecked());
        assertEquals(4, ((SeekBar) accueil.findViewById(R.id.seekbar_sensibilite)).getProgress());

        ((Switch) accueil.findViewById(R.id.switchtypefermeture)).performClick();
        Outils.laisser(0);
        // Clicking the closing-type switch again returns the lock to manual mode 0.
        assertEquals(0, serrure.typeFermeture);
    }

    @Test
    public void serrureAbsenteOuOccupeeDonneSonMessage() {
        connecter();
        // The lock is not powered on, so no advertisement arrives; the distance error dialog is
        // read after Outils.laisser(5100).
        Outils.laisser(5100);
        TextView texte = Outils.dialogue().findViewById(R.id.text_erreur);
        assertTrue(texte.getText().toString().startsWith("La connexion a échouée !\n\nVous devez être à une distance"));
        Outils.cliquer(Outils.dialogue(), R.id.valider);

        // With another user marked connected, the lock is found but the other-user message is
        // shown and Accueil is never started.
        serrure.utilisateurConnecte = true;
        serrure.allumer();
        connecter();
        Outils.laisser(5100);
        texte = Outils.dialogue().findViewById(R.id.text_erreur);
        assertTrue(texte.getText().toString().contains("un autre utilisateur est déjà connecté"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
