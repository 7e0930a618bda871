/*
 * Lets a user who is signed in with a verified email keep copies of lock opening keys in a
 * Firebase Realtime Database tree under users/<uid>/items, and bring them back into local
 * SharedPreferences. onCreate gets the auth and database handles, then tentative_connexion either
 * shows the login dialog or wires up the cloud list and subscribes to items through
 * listener_firebase. Each items child holds a "MAC" string of addresses, each ending in ";", plus
 * one child per address whose value is an encrypted frame. The listener fills list_serrures,
 * my_cles_ouverture, MACs and my_key, and the upload (CustomAdapter), import and delete
 * (CustomAdapter2) handlers read them. Local keys are encrypted with the first 16 characters of
 * the "mac" preference and cloud frames with the first 16 characters of my_key, so each transfer
 * decrypts with one key and re-encrypts with the other.
 */
package com.mivara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Enregistrement_Cloud extends Activity {

    private Button sauvegarder_serrure,logout;
    private Dialog dialog_choix_sauvegarde_serrure,dialog_login_cloud;
    /**
     * Per-lock entries are stored under the lock address plus a suffix ("nom", "droit",
     * "cleouverture", "mdp"), next to the "messerrures" address list and the "mac" value used as
     * the local cipher key.
     */
    private SharedPreferences sharedpreferences;
    /**
     * One editor is shared by every handler, so a put only reaches storage when a later commit
     * runs on it.
     */
    private SharedPreferences.Editor editor;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseUser mFirebaseUser;
    /**
     * Stays null until tentative_connexion reaches its signed-in branch; onDestroy relies on this
     * to know whether a listener was registered.
     */
    private String mUserId;
    private DatabaseReference mDatabase;
    /**
     * The listener is kept in this field so the same instance can be removed before
     * listener_firebase registers a fresh one.
     */
    private ChildEventListener childEventListener;
    private ListView serrures;
    private CustomAdapter2 adapter2;
    /**
     * This is the same list object that adapter2 holds, so it has to be cleared and filled in
     * place; replacing it would leave the ListView showing the old list.
     */
    private ArrayList<ListItem2> list_serrures;
    private ArrayList<String> my_macs= new ArrayList<>();
    /**
     * Encrypted frames, appended in the same loop step as the list_serrures rows, so index i here
     * belongs to row i of the cloud list; the import handler depends on this.
     */
    private ArrayList<String> my_cles_ouverture= new ArrayList<>();
    /**
     * Key of the items child last delivered to onChildAdded, or the push key made by the first
     * upload; its first 16 characters are the cloud cipher key. The == "" tests only match while
     * the field still holds this initial literal.
     */
    private String my_key="";
    /**
     * Last "MAC" value read from the server, e.g. "AA:..;BB:..;". Uploads, adds and deletes
     * rebuild the whole value from it, so it must be current before any of them writes.
     */
    private String MACs="";
    private String new_mac_address="";
    private String TAG="Enregistrement_Cloud";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enregistrement_cloud);

        sharedpreferences = getSharedPreferences("devismes", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        mFirebaseAuth = FirebaseAuth.getInstance();
        // Read once here; after a login the delayed runnable reads it again before calling
        // tentative_connexion a second time.
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        mDatabase=FirebaseDatabase.getInstance().getReference();

        // Must run after mFirebaseUser and mDatabase are set, because it reads both.
        tentative_connexion();

        sauvegarder_serrure=(Button)findViewById(R.id.sauvegarder_serrure);
        sauvegarder_serrure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                choix_sauvegarde_serrure();

            }
        });

    }

    /**
     * Builds a non-cancelable dialog that lists locks stored on the phone; picking one calls
     * CustomAdapter.onItemClick, which uploads it, and the cancel button is the only other way
     * out.
     */
    private void choix_sauvegarde_serrure() {
        dialog_choix_sauvegarde_serrure = new Dialog(this);
        dialog_choix_sauvegarde_serrure.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_choix_sauvegarde_serrure.setContentView(R.layout.dialog_email_choix_serrure);
        dialog_choix_sauvegarde_serrure.setCancelable(false);

        ListView listeserrures=(ListView)dialog_choix_sauvegarde_serrure.findViewById(R.id.listeserrures);
        ArrayList<ListItem> myList = new ArrayList<ListItem>();
        // The adapter keeps a reference to myList, so rows added by the loop below after
        // setAdapter still appear when the dialog is shown.
        CustomAdapter adapter = new CustomAdapter(this, myList);
        listeserrures.setAdapter(adapter);
        listeserrures.setOnItemClickListener(adapter);

        // "messerrures" holds addresses each followed by ";"; "AA:..;BB:..;" splits into two
        // entries because split drops the trailing empty piece. A missing or empty value skips the
        // loop and leaves the dialog list empty.
        if(sharedpreferences.getString("messerrures", null)!=null){
            if(!sharedpreferences.getString("messerrures", null).equals("")) {
                String[] tab_messerrures = sharedpreferences.getString("messerrures", null).split(";");
                for (int i = 0; i < tab_messerrures.length; i++) {
                    String adressemac = tab_messerrures[i];
                    String nomserrure = sharedpreferences.getString(adressemac+"nom", null);
                    int droit = sharedpreferences.getInt(adressemac+"droit", 0);

                    String cleouverture = sharedpreferences.getString(adressemac+"cleouverture", null);
                    // Only entries with droit 1 and a stored opening key are offered, since the
                    // upload decrypts that key.
                    if(droit==1 && cleouverture!=null) {
                        myList.add(new ListItem(nomserrure, adressemac, droit));
                    }
                }
            }
        }


        Button annuler=(Button)dialog_choix_sauvegarde_serrure.findViewById(R.id.annuler);
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_choix_sauvegarde_serrure.dismiss();
            }
        });

        dialog_choix_sauvegarde_serrure.show();
    }

    /**
     * Acts as the gate for the screen: with no user, or a user whose email is not verified, only
     * the login dialog is shown and none of the list, button or listener setup runs. It is called
     * again from the login success path once a verified user is signed in.
     */
    private void tentative_connexion(){
        if(mFirebaseUser== null){
            Log.i(TAG,"mFirebaseUser == null");
            loadLogInView();
        }
        else if(mFirebaseAuth.getCurrentUser().isEmailVerified()==false){
            Log.i(TAG,"mFirebaseAuth.getCurrentUser().isEmailVerified()");
            loadLogInView();
        }
        else {
            // Set before the list, the button handler and listener_firebase, which all build paths
            // under users/<mUserId>/items.
            mUserId = mFirebaseUser.getUid();
            ///affichage liste mac serrures enregistrés
            serrures=(ListView)findViewById(R.id.listView);
            list_serrures = new ArrayList<ListItem2>();
            adapter2 = new CustomAdapter2(this, list_serrures);
            serrures.setAdapter(adapter2);
            serrures.setOnItemClickListener(adapter2);


            final EditText text=(EditText)findViewById(R.id.todoText);
            Button button=(Button)findViewById(R.id.add_mac);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each click makes a new random address, so repeated clicks add distinct
                    // entries unless two draws collide.
                    new_mac_address = randomMACAddress();
                    // With no known items child, a push key is created and the list starts with
                    // this address. Otherwise the whole "MAC" value is replaced by MACs plus the
                    // new entry, e.g. "AA:..;" becomes "AA:..;3C:..;", which is why MACs has to
                    // match the server.
                    if (my_key == "") {
                        my_key = mDatabase.child("users").child(mUserId).child("items").push().getKey();
                        mDatabase.child("users").child(mUserId).child("items").child(my_key).child("MAC").setValue(new_mac_address + ";");
                    } else {
                        mDatabase.child("users").child(mUserId).child("items").child(my_key).child("MAC").setValue(MACs + new_mac_address + ";");
                    }

                    // Writes under my_key, so it needs the key set in the branch just above.
                    add_data_for_mac(new_mac_address);
                }
            });

            // Registered last, because its callbacks write into list_serrures and adapter2, which
            // are created above.
            listener_firebase();

        }

    }

    /**
     * Registers a ChildEventListener on items and keeps it in childEventListener. Firebase calls
     * onChildAdded once for each existing child right after registration, and again for each child
     * added later. That is why the change, remove and move callbacks just remove the listener and
     * register it again: doing so replays every child and rebuilds the list from the server state.
     */
    private void listener_firebase(){
        mDatabase.child("users").child(mUserId).child("items").addChildEventListener(childEventListener=new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Every onChildAdded starts from empty lists, so when several children arrive the
                // lists, MACs and my_key end up describing only the last child delivered.
                my_macs.clear();
                my_cles_ouverture.clear();
                list_serrures.clear();
                // Notifying right after the clear keeps the ListView in step with the emptied list
                // before it is filled again.
                adapter2.notifyDataSetChanged();

                // Each items child is expected to carry a "MAC" string; the cast and the equals
                // test below both rely on it.
                MACs=(String) dataSnapshot.child("MAC").getValue();
                my_key=dataSnapshot.getKey();

                if(MACs.equals("")==false) {
                    String[] tab_mac = MACs.split(";");
                    for (int i = 0; i < tab_mac.length; i++) {
                        // Addresses listed in "MAC" that have no value child of their own are
                        // skipped, so no row or frame is added for them.
                        if(dataSnapshot.child(tab_mac[i]).getValue()!=null){
                            my_macs.add(dataSnapshot.getKey());
                            // Kept encrypted; the import handler decrypts it again when the row is
                            // used.
                            my_cles_ouverture.add(dataSnapshot.child(tab_mac[i]).getValue().toString());


                            String cle_ouverture_chiffre = dataSnapshot.child(tab_mac[i]).getValue().toString();
                            String cle_ouverture_clair = "";
                            try {
                                // The cipher key is the first 16 characters of the child key;
                                // Firebase push keys are 20 characters, and a key shorter than 16
                                // would throw StringIndexOutOfBoundsException, which none of the
                                // catches below handle.
                                String key = my_key.substring(0, 16);
                                String iv = "0000000000000000";
                                CryptLib cryptLib = new CryptLib();
                                cle_ouverture_clair = cryptLib.decryptSimple(cle_ouverture_chiffre, key, iv);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (NoSuchPaddingException e) {
                                e.printStackTrace();
                            } catch (InvalidKeyException e) {
                                e.printStackTrace();
                            } catch (InvalidAlgorithmParameterException e) {
                                e.printStackTrace();
                            } catch (IllegalBlockSizeException e) {
                                e.printStackTrace();
                            } catch (BadPaddingException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            String nom="";
                            // Frames are written by the upload as an optional password, then the
                            // name, then the key, each ending in ";". "Porte;K1;" gives 2 fields
                            // with the name at 0, and "1234;Porte;K1;" gives 3 fields with the
                            // name at 1. Any other count, for example a name containing ";",
                            // leaves nom empty.
                            String[] trame_splited = cle_ouverture_clair.split(";");
                            if (trame_splited.length == 2) {
                                Log.i(TAG,"2"+trame_splited[0]);
                                nom = trame_splited[0];
                            }
                            if (trame_splited.length == 3) {
                                Log.i(TAG,"3:"+trame_splited[1]);
                                nom = trame_splited[1];
                            }
                            // The row address comes from the "MAC" list, not from the frame, and
                            // cloud rows always carry droit 0.
                            list_serrures.add(new ListItem2(nom,tab_mac[i], 0));
                        }

                    }
                    Log.i(TAG,"AJOUT DE:"+dataSnapshot.child("MAC").getValue());
                }
                // Second notify, so the refilled rows are drawn.
                adapter2.notifyDataSetChanged();

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "VALUE CHANGED: " +  dataSnapshot.child("MAC").getValue());
                mDatabase.child("users").child(mUserId).child("items").removeEventListener(childEventListener);
                listener_firebase();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                mDatabase.child("users").child(mUserId).child("items").removeEventListener(childEventListener);
                listener_firebase();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                mDatabase.child("users").child(mUserId).child("items").removeEventListener(childEventListener);
                listener_firebase();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Removing the listener here leaves nothing registered, so the removal in
                // onDestroy has no listener left to act on.
                mDatabase.child("users").child(mUserId).child("items").removeEventListener(childEventListener);
                Log.i(TAG, "ECOUTE ANNULEE"); // se réabonner serait annulé à nouveau, sans fin
            }
        });
    }


    /**
     * Writes a fixed literal, stored as given without going through CryptLib, as the value child
     * of a newly added address under the current my_key item. my_key must already be set when this
     * runs.
     */
    private void add_data_for_mac(String new_mac_address){
        mDatabase.child("users").child(mUserId).child("items").child(my_key).child(new_mac_address).setValue("0;0000;admin;cleouverture");

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mDatabase!=null && mUserId!=null)
            mDatabase.child("users").child(mUserId).child("items").removeEventListener(childEventListener);
        if(mFirebaseAuth!=null)
            mFirebaseAuth.signOut();

    }


    /**
     * Row model for the cloud list: the name is parsed from the decrypted frame and the address
     * comes from the "MAC" list.
     */
    public class ListItem2 {

        private String nomserrure;
        private String adressemac;
        private int droit;

        public ListItem2(String nomserrure,String adressemac, int droit) {
            this.nomserrure=nomserrure;
            this.adressemac = adressemac;
            this.droit= droit;
        }

        public String getNomserrure() {
            return nomserrure;
        }
        public void setNomserrure(String nomserrure) {
            this.nomserrure = nomserrure;

        }
        public String getAdressemac() {
            return adressemac;
        }
        public void setAdressemac(String adressemac) {
            this.adressemac = adressemac;

        }
        public int getDroit() {
            return droit;
        }
        public void setDroit(int droit) {
            this.droit= droit;
        }


    }


    /**
     * Adapter and click handler for the cloud list. It shares list_serrures by reference, so the
     * listener's clear, add and notifyDataSetChanged calls are what refresh the rows.
     */
    private class CustomAdapter2 extends BaseAdapter implements AdapterView.OnItemClickListener {
        ArrayList<ListItem2> myList = new ArrayList<ListItem2>();
        Context context;

        public CustomAdapter2(Context context, ArrayList<ListItem2> myList) {
            this.myList = myList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public ListItem2 getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf compares with equals, which ListItem2 does not override, so it matches by
            // identity and returns the position for distinct row objects.
            return myList.indexOf(getItem(position));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder mViewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.telecommandes_choix_serrure_liste_item, parent, false);
                mViewHolder = new MyViewHolder();

                mViewHolder.nomserrure = (TextView) convertView.findViewById(R.id.nomserrure);
                mViewHolder.adressemac = (TextView) convertView.findViewById(R.id.adressemac);
                mViewHolder.parametres = (ImageView) convertView.findViewById(R.id.parametres);

                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (MyViewHolder) convertView.getTag();
            }

            ListItem2 currentListData = getItem(position);

            mViewHolder.nomserrure.setText(currentListData.getNomserrure());
            mViewHolder.adressemac.setText(currentListData.getAdressemac());

            return convertView;

        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            final Dialog dialog_cloud_recup_suppr = new Dialog(context);
            dialog_cloud_recup_suppr.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_cloud_recup_suppr.setContentView(R.layout.dialog_cloud_recup_suppr);
            dialog_cloud_recup_suppr.setCancelable(true);

            TextView nom_serrure=(TextView)dialog_cloud_recup_suppr.findViewById(R.id.nom_serrure);
            Button importer_cloud=(Button)dialog_cloud_recup_suppr.findViewById(R.id.importer_cloud);
            Button supprimer_cloud=(Button)dialog_cloud_recup_suppr.findViewById(R.id.supprimer_cloud);

            final String adresse_mac_cloud=getItem(position).getAdressemac();
            final String nom_serrure_cloud=getItem(position).getNomserrure();

            nom_serrure.setText(nom_serrure_cloud);

            importer_cloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG,"RECUP:"+my_cles_ouverture.get(position));
                    Log.i(TAG,"ADRESSE MAC:"+adresse_mac_cloud);
                    if(sharedpreferences.getString("messerrures", null)==null) editor.putString("messerrures", "").commit(); // téléphone sans serrure
                    if(sharedpreferences.getString("messerrures", null)!=null){
                        // Any lock whose address already appears in the local list is refused, so
                        // an import never duplicates an entry.
                        if(sharedpreferences.getString("messerrures", null).contains(adresse_mac_cloud)){
                            Toast.makeText(context, "Vous possédez déjà cette serrure !", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            String cle_ouverture_chiffre = "";
                            try {
                                // Decrypts with the my_key prefix, the same key the upload used to
                                // encrypt frames for this child.
                                String key = my_key.substring(0, 16);
                                String iv = "0000000000000000";
                                CryptLib cryptLib = new CryptLib();
                                cle_ouverture_chiffre = cryptLib.decryptSimple(my_cles_ouverture.get(position), key, iv);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (NoSuchPaddingException e) {
                                e.printStackTrace();
                            } catch (InvalidKeyException e) {
                                e.printStackTrace();
                            } catch (InvalidAlgorithmParameterException e) {
                                e.printStackTrace();
                            } catch (IllegalBlockSizeException e) {
                                e.printStackTrace();
                            } catch (BadPaddingException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            String cle_ouverture="";
                            // Uses the same field counts as the name parse in the listener but
                            // takes the key. "Porte;K1;" gives "K1", and "1234;Porte;K1;" stores
                            // "1234" as this address's "mdp" and takes "K1".
                            String[] trame_splited = cle_ouverture_chiffre.split(";");
                            if (trame_splited.length == 2) {
                                Log.i(TAG,"2:"+trame_splited[0]);
                                cle_ouverture = trame_splited[1];
                            }
                            if (trame_splited.length == 3) {
                                Log.i(TAG,"3:"+trame_splited[1]);
                                // Only staged in the shared editor; it is written by the commit
                                // further down.
                                editor.putString(adresse_mac_cloud+"mdp",trame_splited[0] );
                                cle_ouverture = trame_splited[2];
                            }
                            if (cle_ouverture.isEmpty()) { // clé du cloud indéchiffrable : rien n'est importé
                                Toast.makeText(context, "La clé de cette serrure est illisible.", Toast.LENGTH_SHORT).show();
                                dialog_cloud_recup_suppr.dismiss();
                                return;
                            }
                            // The address is appended with its ";" to keep the format that
                            // choix_sauvegarde_serrure splits. The value is non-null here, because
                            // the handler created it as empty when missing.
                            editor.putString("messerrures", sharedpreferences.getString("messerrures", null)+adresse_mac_cloud + ";");
                            editor.putString(adresse_mac_cloud+"nom", nom_serrure_cloud);
                            // droit 1 makes the imported lock show up in the upload dialog of
                            // choix_sauvegarde_serrure.
                            editor.putInt(adresse_mac_cloud+"droit", 1);

                            String cle_ouverture_rechiffre= "";
                            try {
                                // Re-encrypts with the first 16 characters of the "mac"
                                // preference, the same key the upload path uses to decrypt local
                                // keys. The preference must exist and hold at least 16 characters;
                                // otherwise an unchecked exception is thrown.
                                String key = sharedpreferences.getString("mac",null).substring(0, 16);
                                String iv = "0000000000000000";
                                CryptLib cryptLib = new CryptLib();
                                cle_ouverture_rechiffre = cryptLib.encryptSimple(cle_ouverture, key, iv);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (NoSuchPaddingException e) {
                                e.printStackTrace();
                            } catch (InvalidKeyException e) {
                                e.printStackTrace();
                            } catch (InvalidAlgorithmParameterException e) {
                                e.printStackTrace();
                            } catch (IllegalBlockSizeException e) {
                                e.printStackTrace();
                            } catch (BadPaddingException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            editor.putString(adresse_mac_cloud+"cleouverture",cle_ouverture_rechiffre );
                            // One commit writes the list, name, droit, optional "mdp" and opening
                            // key together.
                            editor.commit();
                            Toast.makeText(context,"L'importation de la serrure "+nom_serrure_cloud+" a été réussie",Toast.LENGTH_SHORT).show();

                        }
                    }

                    // Reached for both the already-owned case and a finished import.
                    dialog_cloud_recup_suppr.dismiss();
                }
            });


            supprimer_cloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mac_a_supprimer=adresse_mac_cloud;
                    // Deletes "addr;" from the list, so "AA:..;BB:..;" minus BB becomes "AA:..;".
                    // Both writes target the my_key child, and each one fires onChildChanged,
                    // which rebuilds the list.
                    String nouvelle_liste_mac=MACs.replace(mac_a_supprimer+";","");

                    mDatabase.child("users").child(mUserId).child("items").child(my_key).child("MAC").setValue(nouvelle_liste_mac);
                    mDatabase.child("users").child(mUserId).child("items").child(my_key).child(mac_a_supprimer).removeValue();
                    dialog_cloud_recup_suppr.dismiss();
                }
            });

            dialog_cloud_recup_suppr.show();

        }

        /**
         * Cached row views, kept in the row's tag by getView.
         */
        private class MyViewHolder {
            TextView nomserrure,adressemac;
            ImageView parametres,duree;


        }

    }







    /**
     * Row model for the upload dialog, built only from local entries that passed the droit and key
     * check.
     */
    public class ListItem {

        private String nomserrure;
        private String adressemac;
        private int droit;

        public ListItem(String nomserrure,String adressemac, int droit) {
            this.nomserrure=nomserrure;
            this.adressemac = adressemac;
            this.droit= droit;
        }

        public String getNomserrure() {
            return nomserrure;
        }
        public void setNomserrure(String nomserrure) {
            this.nomserrure = nomserrure;

        }
        public String getAdressemac() {
            return adressemac;
        }
        public void setAdressemac(String adressemac) {
            this.adressemac = adressemac;

        }
        public int getDroit() {
            return droit;
        }
        public void setDroit(int droit) {
            this.droit= droit;
        }


    }

    /**
     * Adapter and click handler for the upload dialog; a click on a row uploads that lock.
     */
    private class CustomAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        ArrayList<ListItem> myList = new ArrayList<ListItem>();
        Context context;

        public CustomAdapter(Context context, ArrayList<ListItem> myList) {
            this.myList = myList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return myList.size();
        }

        @Override
        public ListItem getItem(int position) {
            return myList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return myList.indexOf(getItem(position));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyViewHolder mViewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.telecommandes_choix_serrure_liste_item, parent, false);
                mViewHolder = new MyViewHolder();

                mViewHolder.nomserrure = (TextView) convertView.findViewById(R.id.nomserrure);
                mViewHolder.adressemac = (TextView) convertView.findViewById(R.id.adressemac);
                mViewHolder.parametres = (ImageView) convertView.findViewById(R.id.parametres);

                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (MyViewHolder) convertView.getTag();
            }

            ListItem currentListData = getItem(position);

            mViewHolder.nomserrure.setText(currentListData.getNomserrure());
            mViewHolder.adressemac.setText(currentListData.getAdressemac());

            return convertView;

        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            dialog_choix_sauvegarde_serrure.dismiss();
            String nomserrure=getItem(position).getNomserrure();
            final String adressemac=getItem(position).getAdressemac();

            // While my_key still holds its initial literal, meaning no items child has been
            // delivered yet, a new push key is made; it starts the list and becomes the cipher key
            // further down.
            if(my_key=="") {
                my_key = mDatabase.child("users").child(mUserId).child("items").push().getKey();
                mDatabase.child("users").child(mUserId).child("items").child(my_key).child("MAC").setValue(adressemac+";");
            }
            else if(MACs.contains(adressemac+";")){
                Toast.makeText(context,"La sauvegarde de la serrure a été mise à jour sur le Cloud",Toast.LENGTH_SHORT).show();
            }
            else {
                mDatabase.child("users").child(mUserId).child("items").child(my_key).child("MAC").setValue(MACs+adressemac+";");
                Toast.makeText(context,"La serrure a été sauvergardée sur le Cloud",Toast.LENGTH_SHORT).show();

            }
            // The frame is an optional "mdp;" followed by "name;key;", e.g. "1234;Porte;K1;" or
            // "Porte;K1;". The listener and the import tell the two forms apart by counting
            // fields.
            String trame="";
            if(sharedpreferences.getString(adressemac+"mdp",null)!=null){
                String MDP=sharedpreferences.getString(adressemac+"mdp",null);
                trame=trame+MDP+";";
            }

            String trame_chiffre="";
            try {
                // The local key is decrypted with the "mac" prefix and re-encrypted with the
                // my_key prefix, so the cloud copy can be read back with my_key alone. The "mac"
                // value must exist and hold at least 16 characters.
                String cle_ouverture=sharedpreferences.getString(adressemac+"cleouverture",null);
                String adressemacuser=sharedpreferences.getString("mac",null);
                String key = adressemacuser.substring(0, 16);
                String iv = "0000000000000000";
                CryptLib cryptLib=new CryptLib();
                String decryptedString=cryptLib.decryptSimple(cle_ouverture,key,iv);
                String cle_ouverture_clair=decryptedString;

                key = my_key.substring(0, 16);
                trame=trame+nomserrure+";"+cle_ouverture_clair+";";
                trame_chiffre = cryptLib.encryptSimple(trame, key, iv);

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            // This is a separate write from the list update above, so the listener rebuilds once
            // for each of them.
            mDatabase.child("users").child(mUserId).child("items").child(my_key).child(adressemac).setValue(trame_chiffre);



        }

        private class MyViewHolder {
            TextView nomserrure,adressemac;
            ImageView parametres,duree;


        }

    }


    /**
     * Shows a non-cancelable dialog for sign-in, sign-up and password reset. Only a successful
     * sign-in with a verified email closes it and moves on, through a delayed tentative_connexion;
     * cancel leaves the screen.
     */
    private void loadLogInView() {
        dialog_login_cloud = new Dialog(this);
        dialog_login_cloud.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_login_cloud.setCancelable(false);
        dialog_login_cloud.setContentView(R.layout.login_cloud);
        // Asks for the soft keyboard to be shown with the dialog, since the email field gets focus
        // just below.
        dialog_login_cloud.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Button signUpButton = (Button) dialog_login_cloud.findViewById(R.id.signupButton);
        final EditText emailEditText = (EditText) dialog_login_cloud.findViewById(R.id.emailField);
        final EditText passwordEditText = (EditText) dialog_login_cloud.findViewById(R.id.passwordField);
        Button logInButton = (Button) dialog_login_cloud.findViewById(R.id.loginButton);
        TextView mot_de_passe_oublie = (TextView) dialog_login_cloud.findViewById(R.id.mot_de_passe_oublie);
        Button annuler_login = (Button) dialog_login_cloud.findViewById(R.id.annuler_login);

        emailEditText.requestFocus();

        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                // Both fields are trimmed, so leading or trailing spaces typed in the password are
                // dropped before sign-in.
                email = email.trim();
                password = password.trim();

                if (!email.isEmpty() && !password.isEmpty()) {

                    mFirebaseAuth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(Enregistrement_Cloud.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        Log.i("LogInActivity","email:"+mFirebaseAuth.getCurrentUser().getEmail()+"   name:"+mFirebaseAuth.getCurrentUser().getDisplayName());
                                        Log.i("LogInActitivy","verified:"+mFirebaseAuth.getCurrentUser().isEmailVerified());
                                        // When the email is verified, the dialog is closed and,
                                        // after 1000 ms on the main looper, the handles are read
                                        // again and the gate is run. When it is not, the login
                                        // dialog stays open and the user is offered a verification
                                        // email.
                                        if(mFirebaseAuth.getCurrentUser().isEmailVerified()==true) {
                                            dialog_login_cloud.dismiss();
                                            final Handler handlerTimer = new Handler(Looper.getMainLooper());
                                            handlerTimer.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The instances are read again so that mFirebaseUser
                                                    // is the user who just signed in, since
                                                    // tentative_connexion tests that field.
                                                    mFirebaseAuth = FirebaseAuth.getInstance();
                                                    mFirebaseUser = mFirebaseAuth.getCurrentUser();
                                                    mDatabase=FirebaseDatabase.getInstance().getReference();
                                                    tentative_connexion();
                                                }
                                            }, 1000);
                                        }
                                        else{
                                            Toast.makeText(Enregistrement_Cloud.this, "Compte non vérifié", Toast.LENGTH_SHORT).show();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Enregistrement_Cloud.this);
                                            builder.setTitle("Vérification du compte");
                                            builder.setMessage("Vous devez vérifier votre adresse E-mail.\nCliquez sur Vérifier pour recevoir l'e-mail de vérification.");
                                            builder.setPositiveButton("Vérifier", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    verification_adresse_email();
                                                }
                                            });
                                            builder.setNegativeButton("Annuler",null);
                                            builder.show();

                                        }
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Enregistrement_Cloud.this);
                                        Log.i("LogInActivity",task.getException().getMessage());
                                        String erreur;
                                        // Error texts are matched against the exact exception
                                        // message; any other message is shown unchanged.
                                        switch (task.getException().getMessage()){
                                            case "There is no user record corresponding to this identifier. The user may have been deleted.":erreur="Cette adresse e-mail n'a pas encore été enregistrée ou a été supprimée.";
                                                break;
                                            default:erreur=task.getException().getMessage();
                                                break;
                                        }
                                        builder.setMessage(erreur)
                                                .setTitle(R.string.login_error_title)
                                                .setPositiveButton(android.R.string.ok, null);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                }
                            });

                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Enregistrement_Cloud.this);
                    builder.setMessage(R.string.login_error_message)
                            .setTitle(R.string.login_error_title)
                            .setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();
                String email = emailEditText.getText().toString();
                password = password.trim();
                email = email.trim();

                if (!password.isEmpty() && !email.isEmpty()) {

                    // A new account does not close the dialog; the user still has to sign in, and
                    // only a verified email gets past the gate.
                    mFirebaseAuth.createUserWithEmailAndPassword(email, password)
                            .addOnCompleteListener(Enregistrement_Cloud.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        Toast.makeText(Enregistrement_Cloud.this, "Votre compte a bien été enregistré, vous pouvez maintenant vous connecter", Toast.LENGTH_SHORT).show();
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Enregistrement_Cloud.this);
                                        Log.i("SignUpActivity",task.getException().getMessage());
                                        String erreur;
                                        // Same exact-text matching as for sign-in; unmatched
                                        // messages are shown as they are.
                                        switch (task.getException().getMessage()){
                                            case "The given password is invalid. [ Password should be at least 6 characters ]": erreur="Mot de passe invalide. Le mot de passe doit contenir au moins 6 caractères";
                                                break;
                                            case "The email address is already in use by another account.": erreur="Cette adresse e-mail est déjà utilisée.";
                                                break;
                                            default:erreur=task.getException().getMessage();
                                                break;
                                        }
                                        builder.setMessage(erreur)
                                                .setTitle(R.string.login_error_title)
                                                .setPositiveButton(android.R.string.ok, null);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                }
                            });
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Enregistrement_Cloud.this);
                    builder.setMessage(R.string.signup_error_message)
                            .setTitle(R.string.signup_error_title)
                            .setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        mot_de_passe_oublie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw untrimmed field text; resetUserPassword does its own checks.
                resetUserPassword(emailEditText.getText().toString());

            }
        });


        annuler_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_login_cloud.dismiss();
                // Cancel both closes the dialog and leaves the screen through back navigation.
                onBackPressed();

            }
        });

        dialog_login_cloud.show();
    }

    /**
     * Sends a reset email only when the address is non-null, non-empty and contains "@"; otherwise
     * it only logs. The progress dialog is dismissed on every outcome.
     */
    public void resetUserPassword(String email) {

        if ((email != null) && ((!email.equals(""))) && (email.contains("@"))) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Vérification en cours...");
            progressDialog.show();

            Log.i("LogInActivity:","E-MAIL:"+email);
            // A failed task reaches both listeners: onComplete runs for any outcome and onFailure
            // for failures, so a failure shows both the "does not exist" toast and the exception
            // text.
            mFirebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Les instructions de la modification du mot de passe ont été envoyés sur votre adresse e-mail.", Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Cette adresse e-mail n'existe pas", Toast.LENGTH_SHORT).show();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Log.i("LogInActivity","E-MAIL NULL");
        }
    }


    /**
     * Sends a verification email to the current user. It is called only from the unverified branch
     * after a successful sign-in, so a current user exists there.
     */
    private void verification_adresse_email(){
        final FirebaseUser user = mFirebaseAuth.getCurrentUser();
        Log.i("SignUpActivity",mFirebaseAuth.getCurrentUser().getEmail()+"   "+mFirebaseAuth.getCurrentUser().getDisplayName());

        user.sendEmailVerification()
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(Enregistrement_Cloud.this, "Verification email sent to " + user.getEmail(),Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e("SignUpActivity", "sendEmailVerification", task.getException());
                            Toast.makeText(Enregistrement_Cloud.this, "Failed to send verification email.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Signs out and leaves the screen.
     */
    private void logout() {
        mFirebaseAuth.signOut();
        onBackPressed();
    }

    /**
     * Makes six random bytes and formats them as uppercase hex pairs joined by ":", giving a
     * 17-character string such as "36:A1:...".
     */
    private String randomMACAddress(){
        Random rand = new Random();
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        // Masking with 254 clears the lowest bit of the first byte, so 0x37 becomes 0x36 and the
        // first pair is always even.
        macAddr[0] = (byte)(macAddr[0] & (byte)254);

        // A capacity of 18 covers the 17 characters produced.
        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            if (sb.length() > 0)
                sb.append(":");

            // Formatter treats a Byte argument as unsigned for %X, so (byte)-1 prints as "FF" and
            // every pair is exactly two digits.
            sb.append(String.format("%02X", b));
        }


        return sb.toString();
    }

}
