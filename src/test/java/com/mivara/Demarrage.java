/*
 * Runs one full first launch under Robolectric with native graphics: the name dialog on first
 * start, pairing the nearby simulated lock through the scan screen, the resulting list, and
 * connecting to Accueil. At four steps ecran draws the activity window, plus the dialog when one
 * is given, into a PNG under target/ and prints the visible texts. The test has no assertions; it
 * fails only if a step throws or a wait never ends.
 */
package com.mivara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivara.simulation.SerrureSimulee;
import com.mivara.simulation.TelephoneSimule;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Démarrage de l'application dans Robolectric (voir README) : premier lancement sur "Mes serrures",
 * puis ajout de la serrure simulée qui s'annonce à côté et connexion à cette serrure. Chaque écran est enregistré en PNG dans
 * target/ et ses textes sont affichés.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        TelephoneSimule.preparer(true);
        SerrureSimulee serrure = new SerrureSimulee("C1:D2:E3:F4:05:16", "Serrure 1", BluetoothLeService.hexStringToByteArray("00112233445566778899AABBCCDDEEFF01234567"));
        // The lock's button is pressed beforehand, since pairing is refused without it.
        serrure.bouton = true;
        serrure.allumer();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On first launch MainActivity shows the user-name dialog, captured before it is filled
        // and confirmed.
        Dialog nom = ShadowDialog.getLatestDialog();
        ecran("premier-demarrage", main, nom);
        ((EditText) nom.findViewById(R.id.txtUser)).setText("Alice");
        nom.findViewById(R.id.btnLogin).performClick();

        main.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ajouter).performClick();
        // The controller is kept so the scan screen can be destroyed after pairing closes it.
        ActivityController<Scan_serrures> controleur = Robolectric.buildActivity(Scan_serrures.class, shadowOf(main).getNextStartedActivity()).setup();
        Scan_serrures scan = controleur.get();
        Outils.laisser(500);
        ecran("serrures-a-proximite", scan, null);
        ((ListView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        AlertDialog nomSerrure = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nomSerrure).getView()).setText("Entrée");
        nomSerrure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Outils.laisser(100);
        controleur.pause().stop().destroy(); // l'écran s'est fermé

        // A new MainActivity is built so its list is loaded again and includes the newly paired
        // lock.
        MainActivity liste = Robolectric.buildActivity(MainActivity.class).setup().get();
        ecran("mes-serrures", liste, null);

        Outils.ligne((ListView) liste.findViewById(R.id.lv), 0).findViewById(R.id.connect).performClick();
        // The first started intent is the location check and is discarded; the next one opens
        // Accueil.
        shadowOf(liste).getNextStartedActivity();
        Outils.laisser(300);
        Accueil accueil = Robolectric.buildActivity(Accueil.class, shadowOf(liste).getNextStartedActivity()).setup().get();
        // The screenshot is taken only once BluetoothLeService.compteurnonce reaches 1.
        Outils.attendre(() -> BluetoothLeService.compteurnonce == 1);
        ecran("accueil", accueil, null);
    }

    /**
     * Draws the activity's decor view into a bitmap of the same size; a dialog is drawn over it,
     * centred by translating the canvas by half the size difference, e.g. a 1080-wide window and a
     * 900-wide dialog shift it by 90. FileOutputStream throws if target/ does not exist, and PNG
     * ignores the quality value of 100.
     */
    private static void ecran(String nom, Activity activite, Dialog dialog) throws Exception {
        Outils.laisser(100);
        View decor = activite.getWindow().getDecorView();
        Bitmap image = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        decor.draw(canvas);
        System.out.println("=== " + nom + " (target/" + nom + ".png)");
        textes(decor);
        if (dialog != null) {
            View fenetre = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - fenetre.getWidth()) / 2f, (decor.getHeight() - fenetre.getHeight()) / 2f);
            fenetre.draw(canvas);
            textes(fenetre);
        }
        try (FileOutputStream sortie = new FileOutputStream("target/" + nom + ".png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
    }

    /**
     * Prints the text of each visible non-empty TextView depth-first, including buttons and
     * fields, which are TextViews; a view that is not VISIBLE stops the walk for its whole
     * subtree.
     */
    private static void textes(View vue) {
        if (vue.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vue instanceof TextView && ((TextView) vue).getText().length() > 0) {
            System.out.println(((TextView) vue).getText());
        }
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                textes(((ViewGroup) vue).getChildAt(i));
            }
        }
    }
}
