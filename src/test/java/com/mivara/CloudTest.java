/*
 * Robolectric tests of the cloud backup screen Enregistrement_Cloud, reached from the first
 * options-menu item of MainActivity. The first test drives the account dialog through signup
 * errors, signup, login errors, password reset and the unverified-account prompt, then logs in and
 * adds a MAC. The second saves a lock from one phone, switches to a second phone's preferences,
 * logs in with the same account, imports the lock and deletes the cloud entry. FirebaseAuth is
 * signed out before each test so no session carries over.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Outils.porte supplies the lock whose saved cloud entry is later expected to be named
     * "Porte".
     */
    private final SerrureSimulee serrure = Outils.porte();

    @Before
    public void setUp() {
        TelephoneSimule.preparer(true);
        // Signing out makes each test start at the login dialog instead of inheriting the previous
        // test's session.
        FirebaseAuth.getInstance().signOut();
    }

    /** Mes serrures, puis le menu de la barre d'action. */
    private static ActivityController<Enregistrement_Cloud> ouvrirCloud() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        // The options menu is built on a RoboMenu and item 0 is checked by its title before it is
        // selected, so a reordered menu fails here instead of opening another screen.
        main.onCreateOptionsMenu(menu);
        MenuItem cloud = menu.getItem(0);
        assertEquals("Sauvegarde Cloud", cloud.getTitle().toString());
        main.onOptionsItemSelected(cloud);
        // Robolectric records started activities without launching them, so the intent
        // MainActivity started is replayed into a new controller.
        return Robolectric.buildActivity(Enregistrement_Cloud.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Fills the login dialog, clicks the given button and returns the message of the latest alert
     * if it is still showing, else null. Callers dismiss each error alert before the next attempt;
     * otherwise the old showing alert would be returned again.
     */
    private static String connexion(Dialog login, int bouton, String email, String motDePasse) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(motDePasse);
        login.findViewById(bouton).performClick();
        Outils.laisser(0);
        AlertDialog erreur = ShadowAlertDialog.getLatestAlertDialog();
        return erreur == null || !erreur.isShowing() ? null : shadowOf(erreur).getMessage().toString();
    }

    private static void seConnecter(Dialog login, String email) {
        // Every signup in these tests uses the password "secret1", so login reuses it.
        connexion(login, R.id.loginButton, email, "secret1");
        Outils.laisser(1100);
    }

    @Test
    public void compteInscriptionVerificationConnexionEtMotDePasseOublie() {
        Outils.telephone(Outils.MAC_TELEPHONE);
        Enregistrement_Cloud cloud = ouvrirCloud().get();
        Dialog login = ShadowDialog.getLatestDialog();
        // Empty fields on signup give the missing-fields message; a 5-character password is then
        // rejected against the 6-character minimum.
        assertEquals("Veuillez saisir une adresse e-mail et un mot de passe pour créer votre compte.", connexion(login, R.id.signupButton, "", ""));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("Mot de passe invalide. Le mot de passe doit contenir au moins 6 caractères", connexion(login, R.id.signupButton, "alice@exemple.fr", "12345"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        connexion(login, R.id.signupButton, "alice@exemple.fr", "secret1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Votre compte a bien été enregistré"));
        // Signing up the same address a second time reports it as already used.
        assertEquals("Cette adresse e-mail est déjà utilisée.", connexion(login, R.id.signupButton, "alice@exemple.fr", "secret1"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // An unknown address and a wrong password give distinct messages, the latter passed
        // through in English unchanged.
        assertEquals("Cette adresse e-mail n'a pas encore été enregistrée ou a été supprimée.", connexion(login, R.id.loginButton, "bob@exemple.fr", "secret1"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("The password is invalid or the user does not have a password.", connexion(login, R.id.loginButton, "alice@exemple.fr", "autre12"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) login.findViewById(R.id.emailField)).setText("alice@exemple.fr");
        // Password reset reads the address from the email field: a known address gets the
        // instructions toast, an unknown one the does-not-exist toast.
        login.findViewById(R.id.mot_de_passe_oublie).performClick();
        Outils.laisser(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Les instructions de la modification du mot de passe"));
        ((EditText) login.findViewById(R.id.emailField)).setText("bob@exemple.fr");
        login.findViewById(R.id.mot_de_passe_oublie).performClick();
        Outils.laisser(0);
        assertTrue(ShadowToast.showedToast("Cette adresse e-mail n'existe pas"));

        // The first login of the unverified account shows the "Compte non vérifié" toast and an
        // alert whose positive button is pressed; the second login then succeeds and closes the
        // login dialog.
        seConnecter(login, "alice@exemple.fr");
        assertEquals("Compte non vérifié", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Outils.laisser(0);
        seConnecter(login, "alice@exemple.fr");
        assertTrue(!login.isShowing());
        ((android.widget.Button) cloud.findViewById(R.id.add_mac)).performClick();
        Outils.laisser(0);
        // One press of add_mac after login is expected to leave exactly one row in the cloud list.
        assertEquals(1, ((ListView) cloud.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void sauvegardeImportEtSuppressionSurDeuxTelephones() throws Exception {
        // The second phone's state is captured first under another MAC, so the import later runs
        // with a different phone identity and no local locks.
        Outils.telephone("7A:7B:7C:7D:7E:7F");
        Map<String, ?> deuxieme = Outils.etat();
        Outils.telephone(Outils.MAC_TELEPHONE);
        Outils.serrureAdmin(serrure);
        // A second lock with right 2 is appended; the save chooser is expected to offer a single
        // lock, so this right-2 entry is left out of the choices.
        Outils.preferences().edit().putString("messerrures", Outils.preferences().getString("messerrures", null) + "AA:00:00:00:00:09;")
                .putString("AA:00:00:00:00:09nom", "Cave").putInt("AA:00:00:00:00:09droit", 2).commit();

        ActivityController<Enregistrement_Cloud> premier = ouvrirCloud();
        Dialog login = ShadowDialog.getLatestDialog();
        connexion(login, R.id.signupButton, "claire@exemple.fr", "secret1");
        // Verification is sent on the new account before logging in, so this login is not expected
        // to stop at the unverified prompt.
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        seConnecter(login, "claire@exemple.fr");
        premier.get().findViewById(R.id.sauvegarder_serrure).performClick();
        ListView choix = ShadowDialog.getLatestDialog().findViewById(R.id.listeserrures);
        assertEquals(1, choix.getAdapter().getCount());
        choix.performItemClick(null, 0, 0);
        Outils.laisser(0);
        ListView liste = premier.get().findViewById(R.id.listView);
        assertEquals(1, liste.getCount());
        assertEquals("Porte", ((Enregistrement_Cloud.ListItem2) liste.getItemAtPosition(0)).getNomserrure());
        premier.pause().stop().destroy();

        // Restoring the captured state switches to the second phone; the account's cloud list
        // still holds the lock saved above.
        Outils.restaurer(deuxieme);
        ActivityController<Enregistrement_Cloud> deuxieme_cloud = ouvrirCloud();
        Enregistrement_Cloud cloud = deuxieme_cloud.get();
        seConnecter(ShadowDialog.getLatestDialog(), "claire@exemple.fr");
        ListView liste2 = cloud.findViewById(R.id.listView);
        assertEquals(serrure.mac, ((Enregistrement_Cloud.ListItem2) liste2.getItemAtPosition(0)).getAdressemac());
        // Clicking a row opens the recovery dialog with the stored name; import writes right 1 and
        // an encrypted opening key for this phone.
        liste2.performItemClick(Outils.ligne(liste2, 0), 0, 0);
        Dialog recuperation = ShadowDialog.getLatestDialog();
        assertEquals("Porte", ((TextView) recuperation.findViewById(R.id.nom_serrure)).getText().toString());
        Outils.cliquer(recuperation, R.id.importer_cloud);
        assertEquals(1, Outils.preferences().getInt(serrure.mac + "droit", 0));
        String cle = Outils.preferences().getString(serrure.mac + "cleouverture", null);
        // decryptSimple is given the first 16 characters of the second phone's MAC,
        // "7A:7B:7C:7D:7E:7", and a string of sixteen zeros; the stored key must decrypt to the
        // lock's key text.
        assertEquals(serrure.cleTexte(), new CryptLib().decryptSimple(cle, "7A:7B:7C:7D:7E:7F".substring(0, 16), "0000000000000000"));

        // Importing the same lock again is refused with the already-owned toast.
        liste2.performItemClick(Outils.ligne(liste2, 0), 0, 0);
        Outils.cliquer(ShadowDialog.getLatestDialog(), R.id.importer_cloud);
        assertEquals("Vous possédez déjà cette serrure !", ShadowToast.getTextOfLatestToast());

        liste2.performItemClick(Outils.ligne(liste2, 0), 0, 0);
        // Deleting from the recovery dialog removes the cloud entry, leaving the list empty.
        Outils.cliquer(ShadowDialog.getLatestDialog(), R.id.supprimer_cloud);
        Outils.laisser(0);
        assertEquals(0, liste2.getCount());
        deuxieme_cloud.pause().stop().destroy();
    }
}
