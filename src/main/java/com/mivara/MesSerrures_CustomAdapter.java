/*
 * Shows the saved locks as list rows and lets the user act on each one. For each row, the adapter
 * shows the name, the MAC and an icon for the stored right. It also adds or removes the lock from
 * the home-screen widget, opens a settings dialog that depends on the right, and deletes locks.
 * Lock data lives in the "devismes" shared preferences under keys made of the MAC plus a suffix
 * ("droit", "mdp", "nom", ...). The preferences also hold two semicolon-terminated MAC lists,
 * "messerrures" and "widget". Changes go back to the host through OnDataChangeListener, and to the
 * widget through an update broadcast.
 */
package com.mivara;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Every row gets its own view type, so a recycled view only comes back for the same position, and
 * the ViewHolder tag is reused only there.
 */
public class MesSerrures_CustomAdapter extends BaseAdapter{

	/**
	 * Assigned only inside the widget and settings click handlers, not in the constructor; the
	 * settings dialogs read these fields, so they depend on the settings click having set them
	 * first.
	 */
	private SharedPreferences sharedpreferences;
	/**
	 * Editor taken from sharedpreferences at the same moment; each change is written with
	 * commit().
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	/**
	 * Static, so each new adapter replaces the list seen by every instance; getCount, getView and
	 * all click handlers read it by position.
	 */
	public static ArrayList<MesSerrures_objet> modelArrayList;
	/**
	 * Stays null until setOnDataChangeListener is called; both notify helpers do nothing while it
	 * is null.
	 */
	private OnDataChangeListener mOnDataChangeListener = null; 

	public MesSerrures_CustomAdapter(Context context, ArrayList<MesSerrures_objet> modelArrayList) {

		this.context = context;
		MesSerrures_CustomAdapter.modelArrayList = modelArrayList;

	}

	/**
	 * Callback to the host: option 0 asks it to reload the list (size is always 0), option 1
	 * reports a connect click with the row position in size.
	 */
	public interface OnDataChangeListener{
		public void onDataChanged(int option, int size);
	}

	public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
		mOnDataChangeListener = onDataChangeListener;
	}

	/**
	 * Sent after a lock is deleted from any of the three settings dialogs, so the host can rebuild
	 * the list from preferences.
	 */
	private void Rafraichir_liste(){
		if (mOnDataChangeListener != null) {
			mOnDataChangeListener.onDataChanged(0, 0);
		}
	}

	/**
	 * Sent after the connect button has already started LocSettingsActivity, so the host learns
	 * which row was chosen.
	 */
	private void Connect(int position){
		if (mOnDataChangeListener != null) {
			mOnDataChangeListener.onDataChanged(1, position);
		}
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(getCount(), 1); // ListView refuse moins d'un type de vue
	}

	/**
	 * Returns the position itself, which stays in range because getViewTypeCount returns at least
	 * getCount().
	 */
	@Override
	public int getItemViewType(int position) {
		return position;

	}

	@Override
	public int getCount() {
		return modelArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return modelArrayList.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the row's child views in the inflated view's tag, so findViewById runs only when a
	 * row is first inflated.
	 */
	private class ViewHolder {
		private TextView nom; 
		private TextView mac; 
		private ImageButton parametres;
		private Button connect;
		private ImageView droit;
		protected CheckBox widget;
	} 

	/**
	 * Binds one row and sets up its three click listeners. Each listener captures the final
	 * position and reads modelArrayList again when clicked, so it acts on whatever object is at
	 * that index then.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null; 

		if(convertView==null){
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.messerrures_item, null, true);

			holder.nom = (TextView) convertView.findViewById(R.id.nom);
			holder.mac = (TextView) convertView.findViewById(R.id.mac);
			holder.widget = (CheckBox) convertView.findViewById(R.id.widget);
			holder.parametres = (ImageButton) convertView.findViewById(R.id.parametres);
			holder.connect = (Button) convertView.findViewById(R.id.connect);
			holder.droit = (ImageView) convertView.findViewById(R.id.droit);
			convertView.setTag(holder);

		} else {
			holder=(ViewHolder) convertView.getTag();
		}

		// Text and checkbox come from the model object, not from preferences; the click handlers
		// keep both in step.
		holder.nom.setText(modelArrayList.get(position).getNom());
		holder.mac.setText(modelArrayList.get(position).getMac());
		holder.widget.setChecked(modelArrayList.get(position).getWidget());

		// Right 0 dims and disables the widget checkbox, so a lock with an unknown right cannot be
		// added to the widget. Any value other than 0, 1 or 2 leaves the icon as the layout or a
		// recycled view set it.
		switch (modelArrayList.get(position).getDroit()) {
		case 0 : holder.droit.setImageResource(R.drawable.inconnu);	
		holder.widget.setEnabled(false);
		holder.widget.setAlpha(.5f);
		break;
		case 1 : holder.droit.setImageResource(R.drawable.admin);	break;
		case 2 : holder.droit.setImageResource(R.drawable.user); break;
		}

		holder.connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(),LocSettingsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				v.getContext().startActivity(i);
				Connect(position);
			}
		});

		// Toggles widget membership. The "widget" preference is a string of MACs, each followed by
		// ";". Adding lock Y to "X;" gives "X;Y;", and removing X later gives "Y;".
		holder.widget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharedpreferences = context.getSharedPreferences("devismes", Context.MODE_PRIVATE);
				editor = sharedpreferences.edit();

				// Removal path: the replace assumes "widget" was written when the box was checked.
				// update() then makes the home-screen widget drop the lock.
				if(modelArrayList.get(position).getWidget() == true){
					modelArrayList.get(position).setWidget(false);
					String widget = sharedpreferences.getString("widget", null);
					widget = widget.replace(modelArrayList.get(position).getMac() + ";", "");
					editor.putString("widget", widget);
					editor.commit();
					update();
				}else{
					// Right 1 (admin) needs a stored PIN under MAC+"mdp". If the PIN is present
					// and non-empty, the lock is added at once; otherwise a PIN dialog asks for
					// one first.
					if(sharedpreferences.getInt(modelArrayList.get(position).getMac()+"droit", 0) == 1){
						if((sharedpreferences.getString(modelArrayList.get(position).getMac()+"mdp", null) != null) && (!sharedpreferences.getString(modelArrayList.get(position).getMac()+"mdp", null).equals(""))){
							modelArrayList.get(position).setWidget(true);
							if(sharedpreferences.getString("widget", null) != null){
								String widget = sharedpreferences.getString("widget", null);
								editor.putString("widget", widget + modelArrayList.get(position).getMac() + ";");
							}else{
								editor.putString("widget", modelArrayList.get(position).getMac() + ";");
							}
							editor.commit();
							update();
						}else{
							// The checkbox's remember option is hidden here, because entering a
							// PIN for the widget always stores it under MAC+"mdp".
							final Dialog dialog_code_pin_serrure = new Dialog(context);
							dialog_code_pin_serrure.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog_code_pin_serrure.setContentView(R.layout.dialog_code_pin);

							final Button valider = (Button) dialog_code_pin_serrure.findViewById(R.id.btnLogin);
							Button annuler = (Button) dialog_code_pin_serrure.findViewById(R.id.btnCancel);

							final EditText txtPassword = (EditText) dialog_code_pin_serrure.findViewById(R.id.txtPassword);
							txtPassword.requestFocus();
							dialog_code_pin_serrure.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

							CheckBox memoriser = (CheckBox) dialog_code_pin_serrure.findViewById(R.id.memoriser);
							memoriser.setVisibility(View.INVISIBLE);

							annuler.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									notifyDataSetChanged(); // la case reprend l'état du modèle (widget non coché)
									dialog_code_pin_serrure.dismiss();                        	
								}
							});

							valider.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Only the trimmed length is checked: exactly 4 characters, so
									// "12 34" passes and "123" clears the field with a toast. The
									// digits themselves are not checked.
									if(txtPassword.getText().toString().trim().length() != 4){
										Toast.makeText(context, "Erreur: Nombre de caractères incorrect", Toast.LENGTH_SHORT).show();
										txtPassword.setText("");
									}else{
										// The PIN is committed before the widget list changes, so
										// the widget finds it once update() broadcasts.
										editor.putString(modelArrayList.get(position).getMac()+"mdp", txtPassword.getText().toString());
										editor.commit();
										modelArrayList.get(position).setWidget(true);

										if(sharedpreferences.getString("widget", null) != null){
											String widget = sharedpreferences.getString("widget", null);
											editor.putString("widget", widget + modelArrayList.get(position).getMac() + ";");
										}else{
											editor.putString("widget", modelArrayList.get(position).getMac() + ";");
										}
										editor.commit();
										update();

										dialog_code_pin_serrure.dismiss();
									}
								}
							});
							dialog_code_pin_serrure.show();
						}

					}
					// Separate check, not else-if, but the stored right cannot be both 1 and 2, so
					// at most one branch runs. Right 2 (user) needs no PIN. Any other right adds
					// nothing.
					if(sharedpreferences.getInt(modelArrayList.get(position).getMac()+"droit", 0) == 2){
						modelArrayList.get(position).setWidget(true);
						if(sharedpreferences.getString("widget", null) != null){
							String widget = sharedpreferences.getString("widget", null);
							editor.putString("widget", widget + modelArrayList.get(position).getMac() + ";");
						}else{
							editor.putString("widget", modelArrayList.get(position).getMac() + ";");
						}
						editor.commit();
						update();
					}
				}
			}
		});

		// Picks the settings dialog by the right stored in preferences, not the model's getDroit.
		// Assigning sharedpreferences and editor here is what the dialog handlers later rely on.
		holder.parametres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharedpreferences = context.getSharedPreferences("devismes", Context.MODE_PRIVATE);
				editor = sharedpreferences.edit();

				if(sharedpreferences.getInt(modelArrayList.get(position).getMac()+"droit", 0) == 1){
					load_dialog_admin(position ,modelArrayList.get(position).getMac());
				}else if(sharedpreferences.getInt(modelArrayList.get(position).getMac()+"droit", 0) == 2){
					load_dialog_user(position ,modelArrayList.get(position).getMac());
				}else{
					load_dialog_null(position ,modelArrayList.get(position).getMac());
				}
			}
		});

		return convertView;
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE to StackWidgetProvider with the ids of all its placed widgets,
	 * so they redraw from the new "widget" preference.
	 */
	private void update(){
		Intent intent = new Intent(context, StackWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, StackWidgetProvider.class);
		int[] ids = mgr.getAppWidgetIds(cn);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}

	/**
	 * Admin settings: share by QR code or email, forget the stored PIN, or delete the lock after a
	 * confirmation dialog.
	 */
	private void load_dialog_admin(final int position, final String mac){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_messerrures_param_admin);

		// Only the QR-code screen gets the MAC, as extra "ADRESSE_MAC"; the email screen is
		// started with no extras.
		Button partage_qrcode = (Button) dialog.findViewById(R.id.partage_qrcode);
		partage_qrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, QRCode_Generation_Plage_Validite.class);
				intent.putExtra("ADRESSE_MAC", mac);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});

		Button partage_email = (Button) dialog.findViewById(R.id.partage_email);
		partage_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, Email_Generation_Admin.class);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});

		// Removes only MAC+"mdp", so the next time this admin lock is added to the widget, the PIN
		// dialog appears again.
		Button memoriser = (Button) dialog.findViewById(R.id.memoriser);
		memoriser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.remove(mac + "mdp");
				editor.commit();
				Toast.makeText(context, "Le code PIN n'est plus enregistré !", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});

		Button supprimer = (Button) dialog.findViewById(R.id.supprimer);
		supprimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog_suppr = new Dialog(context);
				dialog_suppr.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_suppr.setContentView(R.layout.dialog_messerrures_param_suppr);

				Button valider = (Button) dialog_suppr.findViewById(R.id.valider);
				Button annuler = (Button) dialog_suppr.findViewById(R.id.annuler);

				// Deleting an admin lock drops its MAC from "messerrures" and removes its name,
				// key ("cleouverture"), right and PIN. It drops the MAC from "widget" only when
				// that list is non-empty. Then it closes both dialogs and asks the host to reload.
				valider.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String messerrures = sharedpreferences.getString("messerrures", null);
						messerrures = messerrures.replace(mac + ";", "");
						editor.putString("messerrures", messerrures);
						editor.remove(mac+"nom");
						editor.remove(mac+"cleouverture");
						editor.remove(mac+"droit");
						editor.remove(mac+"mdp");

						// The widget is not sent an update here, unlike the checkbox path, so a
						// deleted lock stays on the home-screen widget until the next widget
						// refresh.
						if(sharedpreferences.getString("widget", null) != null && !sharedpreferences.getString("widget", null).equals("")){
							String widget = sharedpreferences.getString("widget", null);
							widget = widget.replace(mac + ";", "");
							editor.putString("widget", widget);
						}
						editor.commit();
						dialog_suppr.dismiss();
						dialog.dismiss();
						Rafraichir_liste();
					}
				});
				annuler.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_suppr.dismiss();
						dialog.dismiss();
					}
				});
				dialog_suppr.show();    
			}
		});
		dialog.show();   
	}

	/**
	 * User settings: view the validity period of the temporary key, or delete the lock.
	 */
	private void load_dialog_user(final int position, final String mac){     
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_messerrures_param_user);

		Button plage = (Button) dialog.findViewById(R.id.plage);
		plage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Nothing happens on click when MAC+"cle_temporaire" is missing or empty.
				if((sharedpreferences.getString(mac+"cle_temporaire", null) != null) && (!sharedpreferences.getString(mac+"cle_temporaire", null).equals(""))){
					try {
						String plainText = sharedpreferences.getString(mac+"cle_temporaire", null);
						String adressemacuser = sharedpreferences.getString("mac", null);
						// The key is the first 16 characters of the "mac" preference, so that
						// value must be at least 16 characters long.
						String key = adressemacuser.substring(0, 16);
						String iv = "0000000000000000" ;

						CryptLib cryptLib = new CryptLib();
						String cle_temp_dechiffre = cryptLib.decryptSimple(plainText,key,iv);

						// The decrypted key is split on "!". Field 2 is the mode, fields 3 and 5
						// are start and end times as HHMM, and fields 4 and 6 are start and end
						// dates as 8 digits.
						String[] cle_temporaire_split =  cle_temp_dechiffre.split("!");
						String mode = cle_temporaire_split[2];
						String jours = "00";
						String heure_debut;
						String date_debut;
						String heure_fin;
						String date_fin;

						// Only mode "00" has field 7 with the days. Every other mode keeps jours
						// "00", so no day gets highlighted.
						if(mode.equals("00")){
							heure_debut = cle_temporaire_split[3];
							date_debut = cle_temporaire_split[4];
							heure_fin = cle_temporaire_split[5];
							date_fin = cle_temporaire_split[6];
							jours = cle_temporaire_split[7];
						}else{
							heure_debut = cle_temporaire_split[3];
							date_debut = cle_temporaire_split[4];
							heure_fin = cle_temporaire_split[5];
							date_fin = cle_temporaire_split[6];
						}


						final Dialog dialog_plage_validite = new Dialog(context);
						dialog_plage_validite.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_plage_validite.setContentView(R.layout.dialog_messerrures_plage_validite);

						TextView heuredebut = (TextView) dialog_plage_validite.findViewById(R.id.heuredebut);
						TextView heurefin = (TextView) dialog_plage_validite.findViewById(R.id.heurefin);
						TextView datedebut = (TextView) dialog_plage_validite.findViewById(R.id.datedebut);
						TextView datefin = (TextView) dialog_plage_validite.findViewById(R.id.datefin);

						// Time "0930" is shown as "09:30". Dates are cut 2/2/4 and joined with
						// "/".
						heuredebut.setText(heure_debut.substring(0, 2)+":"+heure_debut.substring(2, 4));
						heurefin.setText(heure_fin.substring(0, 2)+":"+heure_fin.substring(2, 4));

						datedebut.setText(date_debut.substring(0, 2)+"/"+date_debut.substring(2, 4)+"/"+date_debut.substring(4, 8));
						datefin.setText(date_fin.substring(0, 2)+"/"+date_fin.substring(2, 4)+"/"+date_fin.substring(4, 8));

						TextView lundi = (TextView) dialog_plage_validite.findViewById(R.id.lundi);
						TextView mardi = (TextView) dialog_plage_validite.findViewById(R.id.mardi);
						TextView mercredi = (TextView) dialog_plage_validite.findViewById(R.id.mercredi);
						TextView jeudi = (TextView) dialog_plage_validite.findViewById(R.id.jeudi);
						TextView vendredi = (TextView) dialog_plage_validite.findViewById(R.id.vendredi);
						TextView samedi = (TextView) dialog_plage_validite.findViewById(R.id.samedi);
						TextView dimanche = (TextView) dialog_plage_validite.findViewById(R.id.dimanche);

						TextView texteMode = (TextView) dialog_plage_validite.findViewById(R.id.Mode);

						// Mode "01" hides the weekday row and its title. Any other mode, including
						// "00", is labelled recurrent.
						if(mode.equals("01")){
							texteMode.setText("Mode Ponctuel");
							RelativeLayout joursemaine = (RelativeLayout) dialog_plage_validite.findViewById(R.id.joursemaine);
							joursemaine.setVisibility(RelativeLayout.GONE);
							TextView recurrence = (TextView) dialog_plage_validite.findViewById(R.id.RecurrenceTitle);
							recurrence.setVisibility(TextView.GONE);
						}else{
							texteMode.setText("Mode Récurrent");
						}

						//Bits des jours, du poids fort au poids faible : Dimanche, Samedi, Vendredi, Jeudi, Mercredi, Mardi, Lundi

						int jours_int = Integer.parseInt(jours, 16);

						// jours is parsed as hex and read one bit at a time from the highest. For
						// example, "45" is 69 = 64 + 4 + 1, which marks Sunday, Wednesday and
						// Monday in red. A value of 128 or more would still mark only Sunday,
						// because just 64 is subtracted.
						if (jours_int >= 64){
							dimanche.setBackgroundColor(0xFFFF0000);
							jours_int -= 64;
						}
						if (jours_int >= 32){
							samedi.setBackgroundColor(0xFFFF0000);
							jours_int -= 32;
						}
						if (jours_int >= 16){
							vendredi.setBackgroundColor(0xFFFF0000);
							jours_int -= 16;
						}
						if (jours_int >= 8){
							jeudi.setBackgroundColor(0xFFFF0000);
							jours_int -= 8;
						}
						if (jours_int >= 4){
							mercredi.setBackgroundColor(0xFFFF0000);
							jours_int -= 4;
						}
						if (jours_int >= 2){
							mardi.setBackgroundColor(0xFFFF0000);
							jours_int -= 2;
						}
						if (jours_int >= 1){
							lundi.setBackgroundColor(0xFFFF0000);
							jours_int -= 1;
						}

						// Confirming closes the period dialog and the settings dialog behind it.
						Button valider = (Button) dialog_plage_validite.findViewById(R.id.valider);
						valider.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog_plage_validite.dismiss();
								dialog.dismiss();
							}
						});

						dialog_plage_validite.show(); 

					} catch (NoSuchAlgorithmException e) {e.printStackTrace();
					} catch (NoSuchPaddingException e) {e.printStackTrace();
					} catch (InvalidKeyException e) {e.printStackTrace();
					} catch (UnsupportedEncodingException e) {e.printStackTrace();
					} catch (InvalidAlgorithmParameterException e) {e.printStackTrace();
					} catch (IllegalBlockSizeException e) {e.printStackTrace();
					} catch (BadPaddingException e) {e.printStackTrace();
						// Only a BadPaddingException reaches this toast; the other caught
						// exceptions are only printed. In every caught case decryption failed
						// before the dialog was built, so nothing is shown.
						Toast.makeText(context, "La clé de cette serrure est illisible.", Toast.LENGTH_SHORT).show();}

				}
			}
		});

		Button supprimer = (Button) dialog.findViewById(R.id.supprimer);
		supprimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog_suppr = new Dialog(context);
				dialog_suppr.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_suppr.setContentView(R.layout.dialog_messerrures_param_suppr);

				Button valider = (Button) dialog_suppr.findViewById(R.id.valider);
				Button annuler = (Button) dialog_suppr.findViewById(R.id.annuler);

				// Deleting a user lock drops its MAC from "messerrures" and removes its name,
				// temporary key and right. It drops the MAC from "widget" when that list is
				// non-empty, then asks the host to reload. No PIN key is touched.
				valider.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String messerrures = sharedpreferences.getString("messerrures", null);
						messerrures = messerrures.replace(mac + ";", "");
						editor.putString("messerrures", messerrures);
						editor.remove(mac+"nom");
						editor.remove(mac+"cle_temporaire");
						editor.remove(mac+"droit");
						if(sharedpreferences.getString("widget", null) != null && !sharedpreferences.getString("widget", null).equals("")){
							String widget = sharedpreferences.getString("widget", null);
							widget = widget.replace(mac + ";", "");
							editor.putString("widget", widget);
						}
						editor.commit();
						dialog_suppr.dismiss();
						dialog.dismiss();
						Rafraichir_liste();
					}
				});
				annuler.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_suppr.dismiss();
						dialog.dismiss();
					}
				});
				dialog_suppr.show();    
			}
		});
		dialog.show();   
	}

	/**
	 * Dialog for a lock whose stored right is neither 1 nor 2: its only action is deletion, with
	 * no confirmation step.
	 */
	private void load_dialog_null(final int position, final String mac){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_messerrures_param_null);
		Button supprimer = (Button) dialog.findViewById(R.id.supprimer);
		supprimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes just the MAC from "messerrures" and its name. The right and widget
				// entries are left as they are, since this right never adds a lock to the widget.
				String messerrures = sharedpreferences.getString("messerrures", null);
				messerrures = messerrures.replace(mac + ";","");
				editor.putString("messerrures", messerrures);
				editor.remove(mac+"nom");	
				editor.commit();
				dialog.dismiss();
				Rafraichir_liste();
			}});
		dialog.show();  
	}
}
