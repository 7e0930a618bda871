/*
 * Tests the "Mes serrures" list in MainActivity against three locks written straight into
 * preferences: an administrator with a saved PIN, a user, and one with no right. It checks each
 * row's name, MAC and right icon, then the per-row settings dialog: deleting, forgetting the PIN,
 * and cancelling or confirming a delete.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivara.simulation.TelephoneSimule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MesSerruresTest {

    private ListView liste;

    @Before
    public void setUp() {
        TelephoneSimule.preparer(true);
        Outils.telephone(Outils.MAC_TELEPHONE);
        // Each MAC in "messerrures" ends with ";"; the third lock has no "droit" key and shows the
        // unknown icon.
        Outils.preferences().edit().putString("messerrures", "AA:00:00:00:00:01;AA:00:00:00:00:02;AA:00:00:00:00:03;")
                .putString("AA:00:00:00:00:01nom", "Entrée").putInt("AA:00:00:00:00:01droit", 1).putString("AA:00:00:00:00:01mdp", "1234")
                .putString("AA:00:00:00:00:02nom", "Cave").putInt("AA:00:00:00:00:02droit", 2)
                .putString("AA:00:00:00:00:03nom", "Inconnue").commit();
        liste = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lv);
    }

    private void reglages(int position) {
        Outils.ligne(liste, position).findViewById(R.id.parametres).performClick();
    }

    /**
     * Returns the resource id that the row's right icon was created from, read through
     * Robolectric's shadow of the drawable.
     */
    private static int icone(View ligne) {
        return shadowOf(((ImageView) ligne.findViewById(R.id.droit)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void laListeMontreLesSerruresEtLeursDroits() {
        assertEquals(3, liste.getCount());
        View admin = Outils.ligne(liste, 0);
        View utilisateur = Outils.ligne(liste, 1);
        assertEquals("Entrée", ((TextView) admin.findViewById(R.id.nom)).getText().toString());
        assertEquals("AA:00:00:00:00:02", ((TextView) utilisateur.findViewById(R.id.mac)).getText().toString());
        assertEquals(R.drawable.admin, icone(admin));
        assertEquals(R.drawable.user, icone(utilisateur));
        assertEquals(R.drawable.inconnu, icone(Outils.ligne(liste, 2)));
    }

    @Test
    public void reglagesDesSerrures() {
        reglages(2);
        // The lock with no right is removed straight from the settings dialog, with no
        // confirmation step as row 0 needs below.
        Outils.cliquer(Outils.dialogue(), R.id.supprimer);
        assertEquals("AA:00:00:00:00:01;AA:00:00:00:00:02;", Outils.preferences().getString("messerrures", null));
        assertEquals(2, liste.getCount());

        reglages(0);
        // memoriser on a lock with a stored PIN clears it and reports so.
        Outils.cliquer(Outils.dialogue(), R.id.memoriser);
        assertEquals("Le code PIN n'est plus enregistré !", ShadowToast.getTextOfLatestToast());
        assertNull(Outils.preferences().getString("AA:00:00:00:00:01mdp", null));

        reglages(0);
        Outils.cliquer(Outils.dialogue(), R.id.supprimer);
        // Cancelling the confirmation leaves the list untouched; confirming removes the MAC from
        // "messerrures" together with its "droit" key.
        Outils.cliquer(Outils.dialogue(), R.id.annuler);
        assertEquals(2, liste.getCount());
        reglages(0);
        Outils.cliquer(Outils.dialogue(), R.id.supprimer);
        Outils.cliquer(Outils.dialogue(), R.id.valider);
        assertEquals("AA:00:00:00:00:02;", Outils.preferences().getString("messerrures", null));
        assertFalse(Outils.preferences().contains("AA:00:00:00:00:01droit"));
        assertEquals(1, liste.getCount());
    }
}
