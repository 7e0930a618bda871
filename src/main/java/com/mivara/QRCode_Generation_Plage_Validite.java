package com.mivara;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Screen that collects a validity window for one lock. All user choices live in the fields below
 * until valider turns them into frames.
 */
public class QRCode_Generation_Plage_Validite extends Activity {

    /**
     * Intent extra key under which the caller passes the lock address. That address is then used
     * as the prefix of every per-lock preference key read here: "nom", "version", "cleouverture"
     * and "mdp".
     */
    public static final String ADRESSE_SERRURE = "ADRESSE_MAC";

    /**
     * Lock address taken from the launching intent. It is concatenated in front of each preference
     * key, so one preference file can hold data for several locks.
     */
    private String adresseserrure;

    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    /**
     * Set to this activity in onCreate so that anonymous listeners can build toasts, dialogs and
     * intents.
     */
    private Context context;

    private TextView sous_titre; //sous-titre
    private DatePickerDialog datePickerDialog;
    /**
     * Start date (d prefix) and end date (f prefix). The month is kept 1-based (1 to 12), while
     * DatePicker uses 0-based months, hence the +1 and -1 conversions around the dialogs.
     */
    private int djour;
    private int dmois;
    private int dannee;
    private int fjour;
    private int fmois;
    private int fannee;
    private TextView datedebut; //date de debut
    private TextView datefin; //date de fin
    /**
     * Weekday flags, Monday through Sunday. By default Monday to Friday are on and the weekend is
     * off, matching the red and dark grey buttons set in onCreate. valider maps them to bits 0 to
     * 6 of the weekday mask.
     */
    private boolean blundi = true;
    private boolean bmardi = true;
    private boolean bmercredi = true;
    private boolean bjeudi = true;
    private boolean bvendredi = true;
    private boolean bsamedi = false;
    private boolean bdimanche = false;
    /**
     * Daily start and end time, hours 0 to 23 and minutes 0 to 59. They mirror the four number
     * pickers, but they must also be assigned by hand whenever a picker value is set from code.
     */
    private int dheure;
    private int dminute;
    private int fheure;
    private int fminute;
    private Button lundi; //Bouton de selection du jour
    private Button mardi; //Bouton de selection du jour
    private Button mercredi; //Bouton de selection du jour
    private Button jeudi; //Bouton de selection du jour
    private Button vendredi; //Bouton de selection du jour
    private Button samedi; //Bouton de selection du jour
    private Button dimanche; //Bouton de selection du jour
    private RelativeLayout jour;
    private RelativeLayout horaire;
    private CheckBox touslesjours; //checkbox
    private CheckBox toutelajournee; //checkbox
    private NumberPicker npdheure; //picker
    private NumberPicker npdminute; //picker
    private NumberPicker npfheure; //picker
    private NumberPicker npfminute; //picker
    private TextView recurrenceTitre;
    private Switch switchMode;
    /**
     * Weekday bitmask. It is reset to zero and rebuilt on every click of valider.
     */
    private int joursdelasemaine;

    private static final String TAG = "QRCode_Generation_Plage";

    /**
     * Values ready to send. They are fields, not locals, because on the PIN dialog path
     * ouvrirqrcodegenerate runs later from another listener and reads them from here.
     */
    private String tramedateheuredebut = new String("");
    private String tramedateheurefin = new String("");
    private String tramejoursdelasemaine = new String("");
    private String tramecleouverture = new String("");
    private String tramemotdepasse = new String("");

    /**
     * PIN prompt state, created anew by each call to load_dialog_code_pin.
     */
    private Dialog dialog_code_pin;
    private EditText code_pin;
    private CheckBox memoriser;

    /**
     * Builds the whole screen. It finds each view, installs its listener, and finally seeds dates
     * and times. Listeners that touch views found later in this method only fire after onCreate
     * has returned, so those views are set by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_generation_plage_validite);

        // The default title is hidden and replaced by a custom action bar view that holds a title
        // text and a back arrow.
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.menu_scan_actionbar, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        mTitleTextView.setText("Partage par QRCode");
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

        ImageView retour = (ImageView) mCustomView.findViewById(R.id.retour);
        retour.setImageResource(R.mipmap.ic_retour);
        // The back arrow acts like the system back key and returns to the caller without sending
        // anything.
        retour.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recurrenceTitre = (TextView) findViewById(R.id.RecurrenceTitre);
        Intent i = getIntent();
        adresseserrure = i.getStringExtra(ADRESSE_SERRURE);

        context = this;

        sharedpreferences = getSharedPreferences("devismes", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        sous_titre = (TextView) findViewById(R.id.sous_titre);
        // The subtitle shows the lock's display name, stored under the address followed by "nom".
        sous_titre.setText("Choisissez la plage de validité de la serrure \"" + sharedpreferences.getString(adresseserrure + "nom", null) + "\"");

        switchMode = (Switch) findViewById(R.id.switchMode);
        // When checked, the switch hides the recurrence controls: the weekday row, both checkboxes
        // and their title. The weekday flags are left as they were. ouvrirqrcodegenerate reads the
        // switch again to choose the mode extra "01" or "00".
        switchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    jour.setVisibility(View.GONE);
                    touslesjours.setVisibility(View.GONE);
                    toutelajournee.setVisibility(View.GONE);
                    recurrenceTitre.setVisibility(View.GONE);
                } else {
                    jour.setVisibility(View.VISIBLE);
                    toutelajournee.setVisibility(View.VISIBLE);
                    touslesjours.setVisibility(View.VISIBLE);
                    recurrenceTitre.setVisibility(View.VISIBLE);
                }
            }
        });
        Log.i(TAG, "pre version : " + adresseserrure);
        // The switch stays visible only when a version is stored for this lock and that version is
        // not exactly "01.01". With no stored version, or with "01.01", it is hidden and the mode
        // sent is always "00".
        String version = sharedpreferences.getString(adresseserrure + "version", null);
        Log.i(TAG, "version : " + version);
        if (version != null) {
            if (version.equals("01.01"))
                switchMode.setVisibility(View.GONE);
        } else {
            switchMode.setVisibility(View.GONE);
        }

        datedebut = (TextView) findViewById(R.id.datedebut);
        datedebut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current start date. The month is lowered by one because
                // DatePickerDialog counts months from 0.
                int mYear = dannee;
                int mMonth = dmois - 1;
                int mDay = djour;

                // date picker dialog
                    Log.i(TAG,"******************************test date 0");
                datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Log.i(TAG,"******************************test date");
                        // Dates are compared as yyyymmdd integers. For example, day 5 of month 3
                        // in year Y gives Y*10000+305, which sorts below day 10 of the same month,
                        // Y*10000+310. A start on or before the end only changes the start. A
                        // later start also moves the end date to the same day and says so in a
                        // toast, so that start ≤ end still holds.
                        if((year*10000)+((monthOfYear+1)*100)+(dayOfMonth)<=
                        ((fannee)*10000)+((fmois)*100)+(fjour)){
                        // The text shown is dd/MM/yyyy with day and month padded to two digits,
                        // and the fields store the 1-based month.
                        datedebut.setText(String.format("%02d",dayOfMonth) + "/" + String.format("%02d",monthOfYear + 1) + "/" + year);
                        djour = dayOfMonth;
                        dmois = monthOfYear + 1;
                        dannee = year;
                        }
                        else
                        {
                            datedebut.setText(String.format("%02d",dayOfMonth) + "/" + String.format("%02d",monthOfYear + 1) + "/" + year);
                            djour = dayOfMonth;
                            dmois = monthOfYear + 1;
                            dannee = year;
                            Toast.makeText(context, "La date de fin a été changée", Toast.LENGTH_LONG).show();
                            datefin.setText(String.format("%02d",dayOfMonth) + "/" + String.format("%02d",monthOfYear + 1) + "/" + year);
                            fjour = dayOfMonth;
                            fmois = monthOfYear + 1;
                            fannee = year;
                        }
                    }
                }, mYear, mMonth, mDay);
                    Log.i(TAG,"******************************test date 2");
                datePickerDialog.show();
                // The minimum date is set to the current time minus one second, so days before
                // today cannot be picked. The same limit is applied in the end-date dialog.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);;
            }
        });

        datefin = (TextView) findViewById(R.id.datefin);
        datefin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                // The dialog opens on the current end date, again with the month turned to
                // 0-based.
                int mYear = fannee;
                int mMonth = fmois - 1;
                int mDay = fjour;

                // date picker dialog
                datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // An end earlier than the start is refused with a toast, and the fields
                        // and text stay unchanged. An end equal to the start is accepted, since
                        // the test is strictly less than.
                        if ((year * 10000) + ((monthOfYear + 1) * 100) + (dayOfMonth) < ((dannee) * 10000) + ((dmois) * 100) + (djour)) { //si la date de fin < date de debut
                            Toast.makeText(context, "Erreur: La date de fin est inférieure à la date de début", Toast.LENGTH_LONG).show();
                        } else {
                            datefin.setText(String.format("%02d",dayOfMonth) + "/" + String.format("%02d",monthOfYear + 1) + "/" + year);
                            fjour = dayOfMonth;
                            fmois = monthOfYear + 1;
                            fannee = year;
                        }
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);;
            }
        });

        lundi = (Button) findViewById(R.id.lundi);
        mardi = (Button) findViewById(R.id.mardi);
        mercredi = (Button) findViewById(R.id.mercredi);
        jeudi = (Button) findViewById(R.id.jeudi);
        vendredi = (Button) findViewById(R.id.vendredi);
        samedi = (Button) findViewById(R.id.samedi);
        dimanche = (Button) findViewById(R.id.dimanche);

        // Red means the day is selected and dark grey means it is not. These colors must stay
        // consistent with the boolean flags set just below.
        lundi.setBackgroundColor(Color.RED);
        mardi.setBackgroundColor(Color.RED);
        mercredi.setBackgroundColor(Color.RED);
        jeudi.setBackgroundColor(Color.RED);
        vendredi.setBackgroundColor(Color.RED);
        samedi.setBackgroundColor(Color.DKGRAY);
        dimanche.setBackgroundColor(Color.DKGRAY);

        // Flags are set back to the same Monday-to-Friday default as the field initializers,
        // keeping them in step with the colors above.
        blundi = true;
        bmardi = true;
        bmercredi = true;
        bjeudi = true;
        bvendredi = true;
        bsamedi = false;
        bdimanche = false;

        lundi.setTextColor(Color.WHITE);
        mardi.setTextColor(Color.WHITE);
        mercredi.setTextColor(Color.WHITE);
        jeudi.setTextColor(Color.WHITE);
        vendredi.setTextColor(Color.WHITE);
        samedi.setTextColor(Color.WHITE);
        dimanche.setTextColor(Color.WHITE);

        toutelajournee = (CheckBox) findViewById(R.id.toutelajournee);
        touslesjours = (CheckBox) findViewById(R.id.touslesjours);

        // Looks up the platform's holo dark checkbox drawable by name. getIdentifier returns 0
        // when no resource matches. The same id is later applied to the all-day checkbox.
        int id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
        CheckBox myCheckBox = (CheckBox) findViewById(R.id.touslesjours);
        myCheckBox.setButtonDrawable(id);

        // Each day button flips its own flag and color. The buttons react only while enabled, that
        // is while "every day" is unchecked.
        lundi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blundi) {
                    lundi.setBackgroundColor(Color.DKGRAY);
                    blundi = false;
                } else {
                    lundi.setBackgroundColor(Color.RED);
                    blundi = true;
                }
            }
        });

        mardi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bmardi) {
                    mardi.setBackgroundColor(Color.DKGRAY);
                    bmardi = false;
                } else {
                    mardi.setBackgroundColor(Color.RED);
                    bmardi = true;
                }
            }
        });

        mercredi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bmercredi) {
                    mercredi.setBackgroundColor(Color.DKGRAY);
                    bmercredi = false;
                } else {
                    mercredi.setBackgroundColor(Color.RED);
                    bmercredi = true;
                }
            }
        });

        jeudi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bjeudi) {
                    jeudi.setBackgroundColor(Color.DKGRAY);
                    bjeudi = false;
                } else {
                    jeudi.setBackgroundColor(Color.RED);
                    bjeudi = true;
                }
            }
        });

        vendredi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bvendredi) {
                    vendredi.setBackgroundColor(Color.DKGRAY);
                    bvendredi = false;
                } else {
                    vendredi.setBackgroundColor(Color.RED);
                    bvendredi = true;
                }
            }
        });


        samedi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bsamedi) {
                    samedi.setBackgroundColor(Color.DKGRAY);
                    bsamedi = false;
                } else {
                    samedi.setBackgroundColor(Color.RED);
                    bsamedi = true;
                }
            }
        });

        dimanche.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bdimanche) {
                    dimanche.setBackgroundColor(Color.DKGRAY);
                    bdimanche = false;
                } else {
                    dimanche.setBackgroundColor(Color.RED);
                    bdimanche = true;
                }
            }
        });

        // Container of the four time pickers, faded while the all-day option is checked.
        horaire = (RelativeLayout) findViewById(R.id.horaire);
        toutelajournee = (CheckBox) findViewById(R.id.toutelajournee);

        myCheckBox = (CheckBox) findViewById(R.id.toutelajournee);
        myCheckBox.setButtonDrawable(id);

        // All day checked: the time block is faded to 0.3 and the pickers are fixed to 00:00–23:59
        // and disabled. Unchecked: recupererhoraire(1) restores 08:00–18:00 without touching the
        // dates. The fields are assigned as well as the pickers, because setValue does not notify
        // the pickers' change listeners.
        toutelajournee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    horaire.setAlpha(1);
                    recupererhoraire(1);
                    npdheure.setEnabled(true);
                    npdminute.setEnabled(true);
                    npfheure.setEnabled(true);
                    npfminute.setEnabled(true);
                } else {
                    horaire.setAlpha((float) 0.3);
                    npdheure.setValue(0);
                    npdminute.setValue(0);
                    npfheure.setValue(23);
                    npfminute.setValue(59);
                    dheure = 0;
                    dminute = 0;
                    fheure = 23;
                    fminute = 59;
                    npdheure.setEnabled(false);
                    npdminute.setEnabled(false);
                    npfheure.setEnabled(false);
                    npfminute.setEnabled(false);
                }
            }
        });

        jour = (RelativeLayout) findViewById(R.id.jour);
        // Every day checked: all seven flags are set true, so the mask becomes 0x7F, and the
        // buttons turn red and disabled. Unchecked: the selection returns to the Monday-to-Friday
        // default, not to whatever the user had chosen before.
        touslesjours.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    jour.setAlpha(1);
                    lundi.setBackgroundColor(Color.RED);
                    mardi.setBackgroundColor(Color.RED);
                    mercredi.setBackgroundColor(Color.RED);
                    jeudi.setBackgroundColor(Color.RED);
                    vendredi.setBackgroundColor(Color.RED);
                    samedi.setBackgroundColor(Color.DKGRAY);
                    dimanche.setBackgroundColor(Color.DKGRAY);

                    blundi = true;
                    bmardi = true;
                    bmercredi = true;
                    bjeudi = true;
                    bvendredi = true;
                    bsamedi = false;
                    bdimanche = false;

                    lundi.setEnabled(true);
                    mardi.setEnabled(true);
                    mercredi.setEnabled(true);
                    jeudi.setEnabled(true);
                    vendredi.setEnabled(true);
                    samedi.setEnabled(true);
                    dimanche.setEnabled(true);
                } else {
                    jour.setAlpha((float) 0.5);
                    blundi = true;
                    bmardi = true;
                    bmercredi = true;
                    bjeudi = true;
                    bvendredi = true;
                    bsamedi = true;
                    bdimanche = true;

                    lundi.setEnabled(false);
                    mardi.setEnabled(false);
                    mercredi.setEnabled(false);
                    jeudi.setEnabled(false);
                    vendredi.setEnabled(false);
                    samedi.setEnabled(false);
                    dimanche.setEnabled(false);

                    lundi.setBackgroundColor(Color.RED);
                    mardi.setBackgroundColor(Color.RED);
                    mercredi.setBackgroundColor(Color.RED);
                    jeudi.setBackgroundColor(Color.RED);
                    vendredi.setBackgroundColor(Color.RED);
                    samedi.setBackgroundColor(Color.RED);
                    dimanche.setBackgroundColor(Color.RED);
                }
            }
        });

        // Start hour picker. Its range is set here, and recupererhoraire later gives it a value
        // inside that range. The listener copies each user change into dheure, and the formatter
        // pads the display to two digits, for example 8 → "08". The three pickers below follow the
        // same pattern.
        npdheure = (NumberPicker) findViewById(R.id.npdheure);
        setNumberPickerTextColor(npdheure, Color.WHITE);
        npdheure.setMinValue(0);
        npdheure.setMaxValue(23);
        npdheure.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dheure = newVal;
            }
        });

        npdheure.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });

        // Start minute picker, 0 to 59, kept in dminute.
        npdminute = (NumberPicker) findViewById(R.id.npdminute);
        setNumberPickerTextColor(npdminute, Color.WHITE);
        npdminute.setMinValue(0);
        npdminute.setMaxValue(59);
        npdminute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dminute = newVal;
            }
        });

        npdminute.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });

        // End hour picker, 0 to 23, kept in fheure.
        npfheure = (NumberPicker) findViewById(R.id.npfheure);
        setNumberPickerTextColor(npfheure, Color.WHITE);
        npfheure.setMinValue(0);
        npfheure.setMaxValue(23);
        npfheure.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fheure = newVal;
            }
        });

        npfheure.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });

        // End minute picker, 0 to 59, kept in fminute.
        npfminute = (NumberPicker) findViewById(R.id.npfminute);
        setNumberPickerTextColor(npfminute, Color.WHITE);
        npfminute.setMinValue(0);
        npfminute.setMaxValue(59);
        npfminute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fminute = newVal;

            }
        });

        npfminute.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });

        // Paints the selection lines of all four pickers red through reflection on a private
        // field.
        setDividerColor(npdheure, Color.RED);
        setDividerColor(npdminute, Color.RED);
        setDividerColor(npfheure, Color.RED);
        setDividerColor(npfminute, Color.RED);

        Button valider = (Button) findViewById(R.id.valider);
        // Validation builds the frames, checks that the ranges are consistent and that the key is
        // readable, then gets the PIN and moves on to QR generation.
        valider.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start frame layout is HHmmddMMyyyy, 12 characters. For example, hour 8, minute
                // 0, day 5, month 3 gives "0800" + "05" + "03" followed by the four-digit year.
                String stringjour = String.format("%02d",djour);
                String stringmois = String.format("%02d",dmois);
                String stringannee = String.format("%04d",dannee);
                String stringheure = String.format("%02d",dheure);
                String stringminute = String.format("%02d",dminute);
                String dateheuredebut = stringheure + stringminute + stringjour + stringmois + stringannee;

                // End frame uses the same 12-character layout, built from the f* fields.
                stringjour = String.format("%02d",fjour);
                stringmois = String.format("%02d",fmois);
                stringannee = String.format("%04d",fannee);
                stringheure = String.format("%02d",fheure);
                stringminute = String.format("%02d",fminute);
                String dateheurefin = stringheure + stringminute + stringjour + stringmois + stringannee;

                String stringjoursdelasemaine;

                // The mask is a field, so it must be cleared before bits are added. Otherwise the
                // bits from an earlier click would accumulate.
                joursdelasemaine = 0;

                // masque des jours : bit 0 = lundi ... bit 6 = dimanche
                if (blundi) joursdelasemaine = joursdelasemaine + 0x01;
                // Each flag adds a distinct bit, so addition acts like bitwise OR here. Monday to
                // Friday sums to 0x1F, which is 31.
                if (bmardi) joursdelasemaine = joursdelasemaine + 0x02;
                if (bmercredi) joursdelasemaine = joursdelasemaine + 0x04;
                if (bjeudi) joursdelasemaine = joursdelasemaine + 0x08;
                if (bvendredi) joursdelasemaine = joursdelasemaine + 0x10;
                if (bsamedi) joursdelasemaine = joursdelasemaine + 0x20;
                if (bdimanche) joursdelasemaine = joursdelasemaine + 0x40;

                // The mask is written in lowercase hex and padded to two characters. Monday alone
                // gives 1 → "01", Monday to Friday gives "1f", and all days give "7f". The largest
                // value is 0x7F, so the result never exceeds two characters.
                stringjoursdelasemaine = Integer.toString(joursdelasemaine, 16);

                if (stringjoursdelasemaine.length() < 2) {
                    stringjoursdelasemaine = "0" + stringjoursdelasemaine;
                }

                // Value stored for this lock under "cleouverture". It is passed to decryptSimple
                // below as the input to decrypt.
                String plainText = sharedpreferences.getString(adresseserrure + "cleouverture", null);

                String adressemacuser = sharedpreferences.getString("mac", null);
                // The decryption key is the first 16 characters of the value stored under "mac",
                // and the IV is a fixed 16-character string.
                String key = adressemacuser.substring(0, 16);
                String iv = "0000000000000000";

                String cleouverture = null;

                CryptLib cryptLib = null;
                // Construction and decryption errors are only printed. When decryption fails,
                // cleouverture stays null and the check below reports the key as unreadable.
                try {
                    cryptLib = new CryptLib();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                }
                try {
                    cleouverture = cryptLib.decryptSimple(plainText, key, iv);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                // Dates are again compared as yyyymmdd and times as HHmm. For example, 08:30 gives
                // 830 and 18:00 gives 1800. The time test ignores the dates, so even for a range
                // of several days the daily start may not be after the daily end.
                int datedeb = (dannee) * 10000 + (dmois) * 100 + djour;
                int datefin = (fannee) * 10000 + (fmois) * 100 + fjour;

                int horairedeb = dheure * 100 + dminute;
                int horairefin = fheure * 100 + fminute;

                // Checks run in order: dates, then times, then key. The first one that fails shows
                // a toast, and nothing is sent.
                if (datedeb > datefin)
                    Toast.makeText(context, "La date de début est supérieure à la date de fin", Toast.LENGTH_SHORT).show();

                else if (horairedeb > horairefin)
                    Toast.makeText(context, "L'heure de début est supérieure à l'heure de fin", Toast.LENGTH_SHORT).show();
                else if (cleouverture == null)
                    Toast.makeText(context, "La clé de cette serrure est illisible.", Toast.LENGTH_SHORT).show();
                else {
                    tramedateheuredebut = dateheuredebut;
                    tramedateheurefin = dateheurefin;
                    tramejoursdelasemaine = stringjoursdelasemaine;
                    // Spaces are removed from the decrypted key before it is sent.
                    tramecleouverture = cleouverture.replaceAll(" ", "");
                    // A PIN already stored for this lock under "mdp" is reused without asking.
                    // Otherwise the PIN dialog collects one, and that dialog then calls
                    // ouvrirqrcodegenerate itself.
                    String memorisemdp = sharedpreferences.getString(adresseserrure + "mdp", null);

                    if (memorisemdp == null) {
                        load_dialog_code_pin();
                    } else {
                        tramemotdepasse = sharedpreferences.getString(adresseserrure + "mdp", null);
                        ouvrirqrcodegenerate();
                    }
                }

            }
        });

        recupererhoraire(0);
    }

    /**
     * Starts QR generation with everything gathered. CLEAR_TOP removes activities above an
     * existing QRCode_Generation instance in the task. The mode is "01" when the switch is checked
     * and "00" otherwise. The EMAIL flag is forwarded from this activity's own intent and defaults
     * to false.
     */
    private void ouvrirqrcodegenerate(){
        Intent intent = new Intent(context, QRCode_Generation.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (switchMode.isChecked())
            intent.putExtra("", "01");
        else
            intent.putExtra("", "00");
        intent.putExtra("ADRESSE_SERRURE", adresseserrure);
        intent.putExtra("DATE_HEURE_DEBUT", tramedateheuredebut);
        intent.putExtra("DATE_HEURE_FIN", tramedateheurefin);
        intent.putExtra("JOURS_DE_LA_SEMAINE", tramejoursdelasemaine);
        intent.putExtra("CLE_OUVERTURE", tramecleouverture);
        intent.putExtra("MOT_DE_PASSE", tramemotdepasse);
        intent.putExtra(QRCode_Generation.EMAIL, getIntent().getBooleanExtra(QRCode_Generation.EMAIL, false));
        startActivity(intent);
    }

    /**
     * Asks for a PIN in a dialog that has no title. The dialog cannot be closed by back or by an
     * outside tap, only by its two buttons. The "remember" box is hidden, so the PIN entered here
     * is not offered for saving. The soft keyboard is requested open.
     */
    private void load_dialog_code_pin(){
        dialog_code_pin = new Dialog(this);
        dialog_code_pin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_code_pin.setContentView(R.layout.dialog_code_pin);
        dialog_code_pin.setCancelable(false);
        Button btnLogin = (Button) dialog_code_pin.findViewById(R.id.btnLogin);
        Button btnCancel = (Button) dialog_code_pin.findViewById(R.id.btnCancel);
        code_pin = (EditText) dialog_code_pin.findViewById(R.id.txtPassword);
        memoriser = (CheckBox) dialog_code_pin.findViewById(R.id.memoriser);
        memoriser.setVisibility(View.GONE);

        dialog_code_pin.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        btnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is checked after trimming, and exactly four characters are needed.
                // The untrimmed text is what gets stored and sent.
                if (code_pin.getText().toString().trim().length() == 4) {

                    tramemotdepasse = code_pin.getText().toString();

                    dialog_code_pin.dismiss();
                    ouvrirqrcodegenerate();
                } else {
                    // On a wrong length the field is cleared and the dialog stays open for another
                    // try.
                    Toast.makeText(context, "Nombre de charactères incorrect", Toast.LENGTH_SHORT).show();
                    code_pin.setText("");
                }
            }

        });

        // Cancel only closes the dialog. Nothing is sent, and the user stays on this screen with
        // all choices kept.
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_code_pin.dismiss();
            }
        });
        dialog_code_pin.show();
    }

    /**
     * Resets the schedule from the system clock with the default locale and time zone. A value of
     * 0, used only by onCreate, also sets both dates to today. Any other value keeps the dates.
     * The times are always reset to 08:00–18:00, both in the fields and in the pickers.
     */
    private void recupererhoraire(int value) {
        //recuperer la date systeme
        Date d = new Date();
        SimpleDateFormat jour = new SimpleDateFormat("dd");
        String sjour = jour.format(d);
        SimpleDateFormat mois = new SimpleDateFormat("MM");
        String smois = mois.format(d);
        SimpleDateFormat annee = new SimpleDateFormat("yyyy");
        String sannee = annee.format(d);
        SimpleDateFormat heure = new SimpleDateFormat("HH");
        heure.format(d);
        SimpleDateFormat minute = new SimpleDateFormat("mm");
        minute.format(d);

        if (value == 0) {
            // The formatted parts are parsed back to numbers, so "05" becomes 5 and "03" becomes
            // 3.
            djour = Integer.parseInt(sjour);
            dmois = Integer.parseInt(smois);
            dannee = Integer.parseInt(sannee);
            fjour = Integer.parseInt(sjour);
            fmois = Integer.parseInt(smois);
            fannee = Integer.parseInt(sannee);

            // The displayed dates reuse the zero-padded strings from the formatters, giving the
            // same dd/MM/yyyy form the date dialogs write.
            datedebut.setText(sjour + "/" + smois + "/" + sannee);
            datefin.setText(sjour + "/" + smois + "/" + sannee);
        }

        dheure = 8;
        dminute = 0;
        fheure = 18;
        fminute = 0;

        // Picker values are set from the fields, because setValue does not trigger the change
        // listeners that normally fill those fields.
        npdheure.setValue(dheure);
        npdminute.setValue(dminute);
        npfheure.setValue(fheure);
        npfminute.setValue(fminute);
    }

    /**
     * Recolors a picker's numbers. It finds the EditText child that shows the current value and
     * changes its text color. Through reflection it also changes the private paint used to draw
     * the wheel's other values. It returns true after the first success, and false when there is
     * no EditText child or every reflective attempt throws, each failure being logged. Callers
     * here ignore the result.
     */
    boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.w("setNumberPickerTextColo", e);
                } catch (IllegalAccessException e) {
                    Log.w("setNumberPickerTextColo", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setNumberPickerTextColo", e);
                }
            }
        }
        return false;
    }

    /**
     * Scans NumberPicker's own declared fields for the one named "mSelectionDivider" and replaces
     * it with a solid ColorDrawable of the given color. The loop stops at the match. If no such
     * field exists, the method does nothing, and errors while setting the field are only printed.
     */
    private void setDividerColor(NumberPicker picker, int color) {

        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
