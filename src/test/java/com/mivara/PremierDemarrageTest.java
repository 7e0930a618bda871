/*
 * Tests the first launch of MainActivity. The app creates a MAC-shaped identifier, asks for a user
 * name, refuses an empty one and stores the one given. A second launch keeps the same identifier,
 * and cancelling the name prompt when no name is stored finishes the activity.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.mivara.simulation.TelephoneSimule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremierDemarrageTest {

    @Before
    public void setUp() {
        TelephoneSimule.preparer(true);
    }

    @Test
    public void premierDemarrageCreeLIdentifiantEtDemandeLeNom() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String mac = Outils.preferences().getString("mac", null);
        // Six uppercase hex pairs separated by colons. The value itself is the failure message.
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));

        Dialog nom = Outils.dialogue();
        // Validating with no name shows a toast and stores nothing.
        Outils.cliquer(nom, R.id.btnLogin);
        assertEquals("Veuillez entrer un nom d'utilisateur", ShadowToast.getTextOfLatestToast());
        assertNull(Outils.preferences().getString("nomutilisateur", null));
        ((EditText) nom.findViewById(R.id.txtUser)).setText("Alice");
        Outils.cliquer(nom, R.id.btnLogin);
        assertEquals("Alice", Outils.preferences().getString("nomutilisateur", null));

        // After the first activity is destroyed, a new launch must reuse the stored identifier
        // instead of making a new one.
        main.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(mac, Outils.preferences().getString("mac", null));

        // Only the name is removed, so the next launch asks for it again while the identifier
        // stays.
        Outils.preferences().edit().remove("nomutilisateur").commit();
        MainActivity sansNom = Robolectric.buildActivity(MainActivity.class).setup().get();
        Outils.cliquer(Outils.dialogue(), R.id.btnCancel);
        // Cancelling the prompt without a name ends the activity.
        assertTrue(sansNom.isFinishing());
    }
}
