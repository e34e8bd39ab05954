/*
 * Creates a patient attached to the account id_compte and returns the server's reply. The caller
 * sets the name, birth date, gender, account and interface fields, plus cont and delegate, and
 * then calls execute. doInBackground posts a form that mixes those values with fixed defaults.
 * onPostExecute gives the body of a 200 response, or null, to delegate and logs it when present.
 */
package task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import tools.Constants;
import tools.Misc;
import tools.Sync;

public class CreerPatTask extends AsyncTask<URL, Integer, String> {

	public String nom;
	public String pnom;
	public String dn;
	public String genre;
	public int id_compte;
	public int id_interface;
	public Context cont;
	public CreerPatResponse delegate = null;

	
	public interface CreerPatResponse {
		void finish_creerPatResponse(String retour);
	}
	
	@Override
	protected String doInBackground(URL... params) {
		String ret = null;
			try {

				// The account id goes into the path, e.g. id_compte 42 posts to HOST followed by
				// /services/patient/42.
				URL url = new URL(Constants.HOST+String.format("/services/patient/%d", id_compte));

				HttpURLConnection client = (HttpURLConnection) url.openConnection();

				client.setRequestProperty("Authorization", Sync.creer_auth(cont));
				client.setRequestMethod("POST");
				client.setDoInput(true);
				client.setDoOutput(true);

				client.connect();
				
				ContentValues params2 = new ContentValues();
				// nom and pnom are optional and skipped when null or empty, but dn and genre are
				// put without any check.
				params2.put("mail", Constants.def_mail_pat);
				if(nom != null && !nom.isEmpty()) {
					params2.put("nom", nom);
				}
				if(pnom != null && !pnom.isEmpty()) {
					params2.put("pnom", pnom);
				}
				params2.put("tel", Constants.def_tel_pat);
				params2.put("prov", "S");
				// The remaining fields are fixed: dossier 1, "zh" for language and nationality,
				// empty medical and identity text, and id_interface from the caller.
				params2.put("id_dossier", 1);
				params2.put("date_naissance", dn);
				params2.put("lang", "zh");
				params2.put("allergies", "");
				params2.put("antecedents", "");
				params2.put("traitements", "");
				params2.put("passport_cni", "");
				params2.put("nat", "zh");
				params2.put("genre", genre);
				params2.put("langues", "['zh']");
				params2.put("id_interface", id_interface);
				
				StringBuilder parametre = Misc.prep_post_param(params2);

				DataOutputStream output = new DataOutputStream(client.getOutputStream());
				output.writeBytes(parametre.toString()); // write all parameters to the connection
				output.flush();
				output.close();
				
				try {
					if (client.getResponseCode() == 200) {
						InputStream inputStream = new BufferedInputStream(client.getInputStream());
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
						StringBuilder result = new StringBuilder();
						String line = null;
						
						// Lines are concatenated without separators, because readLine drops line
						// breaks.
						while ((line = bufferedReader.readLine()) != null) {
							result.append(line);
						}
						
						
						ret = result.toString();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				client.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		return ret;
	}

	@Override
	protected void onPostExecute(String jsonResponse) {
		delegate.finish_creerPatResponse(jsonResponse);
		// The delegate is called first and also receives null; only a non-null reply is logged.
		if (jsonResponse != null) {
			Log.i("test", jsonResponse);
		}
	}

}
