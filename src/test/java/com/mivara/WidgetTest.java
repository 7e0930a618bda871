/*
 * Robolectric tests of the home-screen widget that lists the locks ticked in the main screen's
 * list. setUp seeds the preferences with three locks, places a StackWidgetProvider widget on the
 * shadow home screen and starts MainActivity. Each test clicks a row's widget box and then reads
 * the text the widget shows. The tests check three cases: a lock with droit 2 is added by one
 * click, a lock with droit 1 first asks for a PIN, and a lock with no droit has a disabled box.
 */
package com.mivara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivara.simulation.TelephoneSimule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private ShadowAppWidgetManager ecranAccueil;
    private int widget;
    private ListView liste;

    @Before
    public void setUp() {
        TelephoneSimule.preparer(true);
        Outils.telephone(Outils.MAC_TELEPHONE);
        // messerrures lists the MACs, each followed by ';', the last one too. The third lock has a
        // name but no droit key, which leaveWidget…'s last assertion expects to disable its box.
        Outils.preferences().edit().putString("messerrures", "AA:00:00:00:00:01;AA:00:00:00:00:02;AA:00:00:00:00:03;")
                .putString("AA:00:00:00:00:01nom", "Cave").putInt("AA:00:00:00:00:01droit", 2)
                .putString("AA:00:00:00:00:02nom", "Bureau").putInt("AA:00:00:00:00:02droit", 1)
                .putString("AA:00:00:00:00:03nom", "Inconnue").commit();
        ecranAccueil = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The widget id is kept so that affiche can fetch this widget's view later.
        widget = ecranAccueil.createWidget(StackWidgetProvider.class, R.layout.widget_serrures);
        // The tests take rows 0, 1 and 2 to be Cave, Bureau and Inconnue, the order in which
        // messerrures lists them.
        liste = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lv);
    }

    private View case_widget(int position) {
        return Outils.ligne(liste, position).findViewById(R.id.widget);
    }

    private String affiche() {
        Outils.laisser(0);
        return ((TextView) ecranAccueil.getViewFor(widget).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void leWidgetMontreLesSerruresCochees() {
        case_widget(0).performClick();
        assertEquals("Cave", affiche());
        case_widget(1).performClick();
        Dialog pin = Outils.dialogue();
        ((EditText) pin.findViewById(R.id.txtPassword)).setText("1234");
        Outils.cliquer(pin, R.id.btnLogin);
        // Ticked locks appear one per line, joined by '\n', in list order.
        assertEquals("Cave\nBureau", affiche());
        // The accepted PIN is stored under the lock's MAC followed by "mdp".
        assertEquals("1234", Outils.preferences().getString("AA:00:00:00:00:02mdp", null));
        // A second click on the same box unticks Cave, so only Bureau remains.
        case_widget(0).performClick();
        assertEquals("Bureau", affiche());
        assertFalse(case_widget(2).isEnabled());
    }

    @Test
    public void unCodePINDeMauvaiseLongueurEstRefuse() {
        case_widget(1).performClick();
        Dialog pin = Outils.dialogue();
        ((EditText) pin.findViewById(R.id.txtPassword)).setText("12");
        Outils.cliquer(pin, R.id.btnLogin);
        assertEquals("Erreur: Nombre de caractères incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) pin.findViewById(R.id.txtPassword)).getText().toString());
        // A refused PIN leaves the "widget" preference unset, so the null default comes back.
        assertEquals(null, Outils.preferences().getString("widget", null));
    }
}
