/*
 * Lets the user choose the patient for a form, then opens FormulairesActivity with the patient id
 * in "pat" and the "formtype" received by this activity. The QR code button hands the choice to
 * QRCodeReaderActivity. The manual button opens PatDialog when Misc.verifie_reseau reports a
 * network, and PatHLDialog otherwise. PatDialog checks the id on the server through RecupPatTask;
 * for an unconfirmed patient it chains CreerCompteTask and then CreerPatTask before opening the
 * form. The activity fields id_pat, charge_dial, et_pat_dn and the d_ date are shared with these
 * dialogs and with the date picker callback.
 */
package fr.syverio.amicare_s;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import task.CreerCompteTask;
import task.CreerPatTask;

import tools.Constants;
import tools.Cust_Dial;
import tools.Misc;
import tools.Sync;

public class FormPatActivity extends AppCompatActivity {

	/**
	 * Request code that is passed to showDialog and matched in onCreateDialog to build the birth
	 * date picker.
	 */
	static final private int DATE_DIALOG_ID = 999;

	// le code de la forme à remplir
	private int formtype;

	// l'id du patient entré
	protected String id_pat;

	// les éléments du formulaire
	private EditText et_pat_dn;

	// la date de naissance rentrée grâce à la boîte de dialogue
	private int d_year;
	/**
	 * Month as DatePicker counts it, from 0 for January to 11 for December.
	 */
	private int d_month;
	private int d_day;

	// les dialogues d'attente
	protected ProgressDialog charge_dial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_pat);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((Button) findViewById(R.id.bt_pat_qrcode)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(FormPatActivity.this, QRCodeReaderActivity.class);
				intent.putExtra("formtype", formtype);
				FormPatActivity.this.startActivity(intent);

			}
		});

		((Button) findViewById(R.id.bt_pat_beacon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		((Button) findViewById(R.id.bt_pat_manuel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				aff_popup();
			}
		});

		// The birth date fields start at today's date, so the first picker opens on it.
		final Calendar cal = Calendar.getInstance();
		d_year = cal.get(Calendar.YEAR);
		d_month = cal.get(Calendar.MONTH);
		d_day = cal.get(Calendar.DAY_OF_MONTH);

		// récupération du type de formulaire à envoyer
		if (getIntent().hasExtra("formtype"))
			formtype = getIntent().getIntExtra("formtype", 0);
	}

	/**
	 * Online, the id can be checked and the patient created on the server; offline, PatHLDialog
	 * only takes the id and opens the form with it.
	 */
	private void aff_popup() {
		if (Misc.verifie_reseau(this)) {
			PatDialog popup_pat_id = new PatDialog(this);
			popup_pat_id.show();
		} else {
			PatHLDialog popup_pat_id = new PatHLDialog(this);
			popup_pat_id.show();
		}
	}

	/**
	 * Called when the user confirms a date; it keeps that date so a later picker starts on it, and
	 * writes it, formatted, into et_pat_dn, which PatDialog must have set beforehand.
	 */
	private final DatePickerDialog.OnDateSetListener sel_date_dial = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Date temp_date;
			String s_date;

			d_year = year;
			d_month = month;
			d_day = day;

			// This Date constructor takes the year minus 1900 and the 0-based month, so 5 March
			// 1980 arrives as 1980, 2, 5 and becomes new Date(80, 2, 5); the text then follows the
			// device's short date format.
			temp_date = new Date(d_year - 1900, d_month, d_day);
			s_date = DateFormat.getDateInstance(DateFormat.SHORT).format(temp_date);
			et_pat_dn.setText(s_date);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only the first time showDialog gets a given id and reuses that dialog
		// afterwards, so d_year, d_month and d_day set the picker's starting date only once.
		switch (id) {
			case DATE_DIALOG_ID:
				final DatePickerDialog dial = new DatePickerDialog(this, sel_date_dial, d_year, d_month, d_day);
				dial.getDatePicker().setMaxDate(new Date().getTime() - 1000);  // pour empêcher toutes dates posterieures à aujourd'hui
				return dial;
		}
		return null;
	}

	/**
	 * Online patient entry: the id can be checked on the server, and a validation without a
	 * confirmed existing patient creates an account and then a patient record before the form
	 * opens. Both creation tasks report back through the delegate callbacks below.
	 */
	public class PatDialog extends Dialog implements CreerCompteTask.CreerCompteResponse, CreerPatTask.CreerPatResponse {

		private Context mContext;

		// les éléments du formulaire
		private EditText et_pat_id;
		private EditText et_pat_nom;
		private EditText et_pat_pnom;
		private RadioGroup rg_pat_genre;

		// si l'id a déjà été rentré et vérifié
		private boolean id_valide;

		// si le patient existe, ses infos sont stocké dans patient
		private JSONObject patient;

		public PatDialog(Context context) {
			super(context);
			mContext = context;

			// Nothing counts as confirmed until a verification finds the patient, so until then
			// valid_click takes the creation path.
			id_valide = false;
			patient = null;
		}

		@SuppressLint("InflateParams")
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FormPatActivity.this.setTheme(R.style.AppTheme);
			setContentView(LayoutInflater.from(mContext).inflate(R.layout.pat_id_dialog, null));

			((Button) findViewById(R.id.b_valid)).setOnClickListener(valid_click);
			((Button) findViewById(R.id.b_verif)).setOnClickListener(verif_click);

			et_pat_id = findViewById(R.id.et_pat_id);
			et_pat_nom = findViewById(R.id.et_pat_nom);
			et_pat_pnom = findViewById(R.id.et_pat_pnom);
			// The birth date field is stored on the activity so the activity's date listener can
			// fill it; it stays null until this dialog is created.
			et_pat_dn = findViewById(R.id.et_pat_dn);
			et_pat_dn.setOnClickListener(sel_date_click);
			rg_pat_genre = findViewById(R.id.rg_pat_sex);
		}

		/**
		 * Opens the form directly only when a verification found the patient and the id field
		 * still holds the verified id; editing the id afterwards, for example from 12 to 13, falls
		 * back to creation. The loading dialog shown on the creation path is closed by
		 * finish_creerCompteResponse on failure or by finish_creerPatResponse.
		 */
		private final View.OnClickListener valid_click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// on regarde si le patient existe déjà (l'id vérifié, s'il n'a pas été changé depuis)
				if (id_valide && et_pat_id.getText().toString().equals(id_pat)) {
					Intent intent = new Intent(FormPatActivity.this, FormulairesActivity.class);
					intent.putExtra("pat", et_pat_id.getText().toString());
					intent.putExtra("formtype", formtype);
					FormPatActivity.this.startActivity(intent);
					dismiss();
				} else {
					// envoi du patient au serveur
					FormPatActivity.this.charge_dial = ProgressDialog.show(FormPatActivity.this, "", FormPatActivity.this.getResources().getString(R.string.TR_FORMS_21));

					// creation du compte lié au patient
					CreerCompteTask task_creer_compte = new CreerCompteTask();
					task_creer_compte.delegate = PatDialog.this;
					task_creer_compte.cont = mContext;
					// When any of the id, last name, first name or birth date is empty, the
					// account gets placeholder names built from the id, so id 123 gives XX_123 for
					// both.
					if (verif_champs_rempl()) {
						task_creer_compte.nom = et_pat_nom.getText().toString();
						task_creer_compte.pnom = et_pat_pnom.getText().toString();
					} else {
						task_creer_compte.nom = "XX_" + et_pat_id.getText().toString();
						task_creer_compte.pnom = "XX_" + et_pat_id.getText().toString();
					}

					// From Honeycomb on, the thread pool executor runs this task alongside other
					// AsyncTasks instead of queuing it behind them on the default serial executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task_creer_compte.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else
						task_creer_compte.execute();
				}
			}
		};

		private final View.OnClickListener sel_date_click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		};

		private final View.OnClickListener verif_click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed id is kept in the activity's id_pat, which valid_click later compares
				// with the field to tell whether the verification still applies.
				id_pat = et_pat_id.getText().toString();
				// An empty id does nothing and shows no message.
				if (id_pat.length() > 0) {
					charge_dial = ProgressDialog.show(FormPatActivity.this, "", FormPatActivity.this.getResources().getString(R.string.TR_FORMS_4));
					RecupPatTask task_recup_pat = new RecupPatTask();
					// The id is read as an int, so it must contain only digits and fit an int:
					// another one is refused, as the creation refuses it.
					try {
						task_recup_pat.id_pat = Integer.valueOf(id_pat);
					} catch (NumberFormatException nfe) {
						charge_dial.dismiss();
						new Cust_Dial().aff_dial(FormPatActivity.this, R.string.TR_ERREUR, R.string.TR_FORMS_5, R.string.TR_OK);
						return;
					}
					task_recup_pat.context = mContext;
					task_recup_pat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		};

		/**
		 * Receives the account creation result, which must be the new account id as decimal text.
		 * A null or non-numeric result, or an id field that does not parse as an int, throws and
		 * ends in the error dialog after the loading dialog closes. On success the patient is
		 * created from the same fields with the same XX_ fallback, using XX as the birth date.
		 */
		@Override
		public void finish_creerCompteResponse(String result) {
			try {
				// creation du patient
				int id_compte = Integer.parseInt(result);

				// le compte a été créé
				Log.i("AMICARE", "CREATION DU COMPTE OK");

				// on envoi la création du patient au serveur
				CreerPatTask task_creer_pat = new CreerPatTask();
				task_creer_pat.delegate = this;
				task_creer_pat.cont = mContext;
				if (verif_champs_rempl()) {
					task_creer_pat.nom = et_pat_nom.getText().toString();
					task_creer_pat.pnom = et_pat_pnom.getText().toString();
					task_creer_pat.dn = FormPatActivity.this.et_pat_dn.getText().toString();
				} else {
					task_creer_pat.nom = "XX_" + et_pat_id.getText().toString();
					task_creer_pat.pnom = "XX_" + et_pat_id.getText().toString();
					task_creer_pat.dn = "XX";
				}
				task_creer_pat.id_compte = id_compte;
				task_creer_pat.id_interface = Integer.parseInt(et_pat_id.getText().toString());
				// Only the second radio button gives F; the other button, or no choice at all,
				// gives M.
				if (rg_pat_genre.getCheckedRadioButtonId() == R.id.rb_pat_sex_2) {
					task_creer_pat.genre = "F";
				} else {
					task_creer_pat.genre = "M";
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task_creer_pat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else
					task_creer_pat.execute();
			} catch (Exception e) {
				charge_dial.dismiss();
				Cust_Dial dialog = new Cust_Dial();
				dialog.aff_dial(FormPatActivity.this, R.string.TR_ERREUR, R.string.TR_FORMS_22, R.string.TR_OK);
			}
		}

		@Override
		public void finish_creerPatResponse(String result) {
			// The loading dialog opened in valid_click closes here whatever the outcome.
			charge_dial.dismiss();
			// Only the text "true", after trimming, counts as a created patient. Anything else,
			// no answer (null) included, shows the error dialog.
			if (result != null && result.trim().contentEquals("true")) {

				// le patient a été créé
				id_pat = et_pat_id.getText().toString();

				// on lance le formulaire
				Intent intent = new Intent(FormPatActivity.this, FormulairesActivity.class);
				intent.putExtra("pat", id_pat);
				intent.putExtra("formtype", formtype);
				FormPatActivity.this.startActivity(intent);
				dismiss();
			} else {
				// on a pas reussi a creer le patient
				Cust_Dial dialog = new Cust_Dial();
				dialog.aff_dial(FormPatActivity.this, R.string.TR_ERREUR, R.string.TR_FORMS_22, R.string.TR_OK);
			}
		}

		/**
		 * True only when all four fields hold at least one character; their content is not
		 * checked.
		 */
		private boolean verif_champs_rempl() {
			return et_pat_id.getText().length() > 0 && et_pat_nom.getText().length() > 0 && et_pat_pnom.getText().length() > 0 && et_pat_dn
					.getText()
					.length() > 0;
		}

		/**
		 * Fetches the patient record for an id with an authenticated GET, then switches the dialog
		 * to show either the existing patient or the creation fields. Its findViewById calls
		 * resolve to PatDialog's views.
		 */
		class RecupPatTask extends AsyncTask<URL, Integer, String> {

			public int id_pat;

			public Context context;

			AlertDialog.Builder builder;
			/**
			 * Stays null unless the server answers 200, and onPostExecute treats null as an
			 * unknown patient.
			 */
			String contentString = null;

			@Override
			protected String doInBackground(URL... params) {
				HttpsURLConnection connection = null;
				String line;

				try {
					// appel à la version https
					URL url = new URL(Constants.HOST + String.format("/services/patient/fiche/ihm/%d", id_pat));
					connection = (HttpsURLConnection) url.openConnection();
					connection.setRequestProperty("Authorization", Sync.creer_auth(FormPatActivity.this));
					connection.setRequestMethod("GET");
					connection.connect();

					// A 200 body is joined line by line without its line breaks. Any other code
					// shows the creation fields at once on the UI thread, and onPostExecute shows
					// them again.
					if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
						contentString = "";
						try (BufferedReader buff = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
							while ((line = buff.readLine()) != null) {
								contentString += line;
							}
						}
					} else {
						// on permet la création du patient
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView tv_unknown = findViewById(R.id.tv_pat_unknown);
								tv_unknown.setVisibility(View.VISIBLE);
								((LinearLayout) findViewById(R.id.ll_pat_id)).setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// After a failure the result is the empty string, which is neither null nor
					// false, so onPostExecute tries to parse it, fails, and shows the creation
					// fields.
					contentString = "";
				} finally {
					if (connection != null) connection.disconnect();
				}
				return contentString;
			}

			@Override
			protected void onPostExecute(String json) {
				// on enlève le dialogue de chargement
				charge_dial.dismiss();

				TextView tv_exist = findViewById(R.id.tv_pat_exist);
				TextView tv_unknown = findViewById(R.id.tv_pat_unknown);
				LinearLayout ll_id = findViewById(R.id.ll_pat_id);
				Button b_valid = findViewById(R.id.b_valid);

				// Every view and id_valide are reset first, so a repeated verification never keeps
				// the state of the previous one.
				tv_unknown.setVisibility(View.GONE);
				tv_exist.setVisibility(View.GONE);
				ll_id.setVisibility(View.GONE);
				et_pat_nom.setText("");
				et_pat_pnom.setText("");
				et_pat_nom.setEnabled(true);
				et_pat_pnom.setEnabled(true);
				et_pat_dn.setVisibility(View.VISIBLE);
				rg_pat_genre.setVisibility(View.VISIBLE);
				b_valid.setVisibility(View.VISIBLE);
				id_valide = false;

				// The word false, in any case and with surrounding spaces, means the server has no
				// patient for this id.
				if (json == null || json.trim().equalsIgnoreCase("false")) {
					// on permet la création du patient
					tv_unknown.setVisibility(View.VISIBLE);
					ll_id.setVisibility(View.VISIBLE);
				} else {
					JSONObject contentJSON;
					try {
						contentJSON = new JSONObject(json);

						// Only a JSON object with a pai_ser key counts as an existing patient. Its
						// pai_nom and pai_pnom fill the locked name fields, and birth date and
						// gender are hidden because no creation will follow. A missing name key
						// throws and falls to the catch, which shows the creation fields.
						if (contentJSON.has("pai_ser")) {
							// le patient existe déjà
							patient = contentJSON;
							patient.put("pai_interface", et_pat_id.getText().toString());

							tv_exist.setVisibility(View.VISIBLE);
							et_pat_nom.setText(contentJSON.getString("pai_nom"));
							et_pat_pnom.setText(contentJSON.getString("pai_pnom"));
							et_pat_nom.setEnabled(false);
							et_pat_pnom.setEnabled(false);
							et_pat_dn.setVisibility(View.GONE);
							rg_pat_genre.setVisibility(View.GONE);
							ll_id.setVisibility(View.VISIBLE);
							id_valide = true;
						} else {
							// on permet la création du patient
							tv_unknown.setVisibility(View.VISIBLE);
							ll_id.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						// on permet la création du patient
						tv_unknown.setVisibility(View.VISIBLE);
						ll_id.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Offline entry: it only takes an id and opens the form with it, with no server check and no
	 * creation.
	 */
	public class PatHLDialog extends Dialog {

		private Context mContext;

		// les éléments du formulaire
		private EditText et_pat_id;

		public PatHLDialog(Context context) {
			super(context);
			mContext = context;
		}

		@SuppressLint("InflateParams")
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FormPatActivity.this.setTheme(R.style.AppTheme);
			setContentView(LayoutInflater.from(mContext).inflate(R.layout.pat_id_hl_dialog, null));

			((Button) findViewById(R.id.b_valid)).setOnClickListener(valid_click);

			et_pat_id = findViewById(R.id.et_pat_id);
		}

		private final View.OnClickListener valid_click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// on lance le formulaire
				Intent intent = new Intent(FormPatActivity.this, FormulairesActivity.class);
				// The id is passed as typed and not checked, so an empty field opens the form with
				// an empty pat.
				intent.putExtra("pat", et_pat_id.getText().toString());
				intent.putExtra("formtype", formtype);
				FormPatActivity.this.startActivity(intent);
				dismiss();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_alertes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// With FLAG_ACTIVITY_CLEAR_TOP, a MainActivity already in the task is brought forward and
		// the activities above it are closed; this one also finishes.
		if (id == R.id.menu_accueil) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			finish();
			return true;
		}

		// The toolbar's up arrow, enabled in onCreate, just closes this activity.
		if (id==android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
