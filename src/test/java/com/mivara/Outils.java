/*
 * Test helpers shared by the test classes: they prepare a phone's preferences, register an admin
 * lock with its encrypted key, and switch between phones by taking and restoring preference
 * snapshots. attendre and laisser run the main looper, so work posted by the app's threads gets
 * through. Other helpers open activities (MainActivity settings, Accueil, the next activity the
 * app started), click inside dialogs and lay out list rows. The call order matters: telephone must
 * run before serrureAdmin, and detruire only accepts activities started through suivante.
 */
package com.mivara;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.mivara.simulation.SerrureSimulee;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Aides des tests : préférences d'un téléphone, attente des fils de l'application, écrans. */
final class Outils {
    /**
     * Stored by telephone(). serrureAdmin uses its first 16 characters as the encryption key.
     */
    static final String MAC_TELEPHONE = "1A:2B:3C:4D:5E:6F";

    private Outils() {
    }

    /**
     * The app and the tests use the same preferences file, so assertions can read what the app
     * stored.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("devismes", Context.MODE_PRIVATE);
    }

    /** La serrure des tests, avec sa clé de 20 octets. */
    static SerrureSimulee porte() {
        // ProtocoleTest repeats this key and decrypts with its first 16 bytes, so the two values
        // must stay equal.
        return new SerrureSimulee("C1:D2:E3:F4:05:16", "Porte", BluetoothLeService.hexStringToByteArray("00112233445566778899AABBCCDDEEFF01234567"));
    }

    /** Mes serrures, puis les réglages de la première serrure de la liste. */
    static MainActivity reglages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ligne lays out the list first, because row 0 does not exist until then.
        ligne((ListView) main.findViewById(R.id.lv), 0).findViewById(R.id.parametres).performClick();
        return main;
    }

    static void telephone(String mac) {
        // clear() wipes every earlier key. commit() writes at once, so the app sees the new
        // identity right away.
        preferences().edit().clear().putString("mac", mac).putString("nomutilisateur", "Alice").commit();
        // Granting these permissions up front keeps the app from asking for them during tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    }

    /**
     * Precondition: telephone has already stored a "mac" of at least 16 characters, otherwise this
     * throws. The lock is appended to the ";"-terminated list with right 1, and its key is
     * encrypted with CryptLib using that key and a fixed IV string.
     */
    static void serrureAdmin(SerrureSimulee serrure) throws Exception {
        String messerrures = preferences().getString("messerrures", "");
        String key = preferences().getString("mac", null).substring(0, 16);
        preferences().edit().putString("messerrures", messerrures + serrure.mac + ";")
                .putString(serrure.mac + "nom", serrure.nom).putInt(serrure.mac + "droit", 1)
                .putString(serrure.mac + "cleouverture", new CryptLib().encryptSimple(serrure.cleTexte(), key, "0000000000000000"))
                .commit();
    }

    /** L'état d'un téléphone (ses préférences), pour passer d'un téléphone à l'autre dans le même processus. */
    static java.util.Map<String, ?> etat() {
        // The copy keeps the snapshot fixed when the preferences change later.
        return new java.util.HashMap<>(preferences().getAll());
    }

    /**
     * Only Integer and String values come back. Any other stored type fails on the String cast
     * with ClassCastException.
     */
    static void restaurer(java.util.Map<String, ?> etat) {
        SharedPreferences.Editor editor = preferences().edit().clear();
        for (java.util.Map.Entry<String, ?> valeur : etat.entrySet()) {
            if (valeur.getValue() instanceof Integer) {
                editor.putInt(valeur.getKey(), (Integer) valeur.getValue());
            } else {
                editor.putString(valeur.getKey(), (String) valeur.getValue());
            }
        }
        editor.commit();
    }

    /** Fait tourner la boucle principale (et laisse travailler les fils de l'application) jusqu'à la condition. */
    static void attendre(BooleanSupplier condition) {
        // Gives up after 10 seconds of wall-clock time with an AssertionError.
        long fin = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("condition jamais atteinte");
            }
            // Each round advances the main looper by 50 ms of looper time, then sleeps 5 ms of
            // real time so the app's background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * With 0 this runs only the tasks already due on the main looper.
     */
    static void laisser(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Dialog dialogue() {
        return ShadowDialog.getLatestDialog();
    }

    static void cliquer(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs what the click posted, so its effect can be seen as soon as this returns.
        laisser(0);
    }

    /** Démarre l'activité que l'application vient de demander. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T suivante(Activity depuis, Class<T> classe) {
        // Skips intents started from this activity that target another class. If none match, it
        // falls back to activities started from the application context.
        Intent intent = shadowOf(depuis).getNextStartedActivity();
        while (intent != null && !classe.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(depuis).getNextStartedActivity();
        }
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ActivityController<T> controleur = Robolectric.buildActivity(classe, intent).setup();
        // Stored so that detruire can later drive this activity's lifecycle.
        controleurs.put(controleur.get(), controleur);
        return controleur.get();
    }

    /**
     * Holds only activities created by suivante. detruire on any other activity finds null and
     * throws.
     */
    private static final java.util.Map<Activity, ActivityController<?>> controleurs = new java.util.HashMap<>();

    /** Ce qu'Android fait d'une activité qui s'est terminée. */
    static void detruire(Activity activite) {
        // The calls follow Android's own shutdown order.
        controleurs.remove(activite).pause().stop().destroy();
        laisser(0);
    }

    /** Accueil ouvert sur la serrure comme le fait "Mes serrures", une fois ses onglets affichés. */
    static Accueil accueil(SerrureSimulee serrure) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Accueil.class)
                .putExtra("DEVICE_NAME", serrure.nom).putExtra("DEVICE_ADDRESS", serrure.mac);
        Accueil accueil = Robolectric.buildActivity(Accueil.class, intent).setup().get();
        // The four tabs appear asynchronously, so their count is polled.
        attendre(() -> accueil.getActionBar().getTabCount() == 4);
        // l'onglet Fermeture demande l'état (D1) : sa réponse arrive avant qu'un autre onglet ne s'ouvre
        attendre(() -> BluetoothLeService.compteurnonce == 1);
        // Gives the state reply another 100 ms of looper time to be shown before the caller acts.
        laisser(100);
        return accueil;
    }

    static void onglet(Accueil accueil, int position) {
        // Changing the selection fires the tab listener; laisser(0) then runs the fragment work it
        // posted.
        accueil.getActionBar().setSelectedNavigationItem(position);
        laisser(0);
    }

    static View ligne(ListView liste, int position) {
        // A ListView has no child views until it is measured and laid out. The fixed 1000x2000
        // size makes the first rows exist, and getChildAt returns null beyond them.
        liste.measure(0, 0);
        liste.layout(0, 0, 1000, 2000);
        return liste.getChildAt(position);
    }
}
