/*
 * Creates a patient account on the server from an optional first and last name and returns the
 * server's reply. doInBackground posts a form built by Misc.prep_post_param to the patient service
 * and reads the body only on a 200 response. onPostExecute hands that body, or null, to delegate
 * on the UI thread.
 */
package task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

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

public class CreerCompteTask extends AsyncTask<URL, Integer, String> {

	public String nom;
	public String pnom;
	public Context cont;
	/**
	 * Must be set before execute, because onPostExecute calls it unconditionally.
	 */
	public CreerCompteResponse delegate = null;

	
	public interface CreerCompteResponse {
		void finish_creerCompteResponse(String retour);
	}
	
	@Override
	protected String doInBackground(URL... params) {
		String ret = null;
			try {

				URL url = new URL(Constants.HOST+"/services/patient");

				HttpURLConnection client = (HttpURLConnection) url.openConnection();

				client.setRequestProperty("Authorization", Sync.creer_auth(cont));
				client.setRequestMethod("POST");
				client.setDoInput(true);
				client.setDoOutput(true);

				client.connect();
				
				ContentValues params2 = new ContentValues();
				params2.put("mail", Constants.def_mail_pat);
				// A null or empty name is left out of the form rather than sent as a blank value,
				// while mail, tel and prov are sent every time.
				if(nom != null && !nom.isEmpty()) {
					params2.put("nom", nom);
				}
				if(pnom != null && !pnom.isEmpty()) {
					params2.put("pnom", pnom);
				}
				params2.put("tel", Constants.def_tel_pat);
				params2.put("prov", "S");
				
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
						
						// readLine drops line breaks, so a multi-line reply is joined into one
						// string with no separators.
						while ((line = bufferedReader.readLine()) != null) {
							result.append(line);
						}
						
						
						// Any other status, or a failed read, leaves ret null, and the delegate
						// receives that null.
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
		delegate.finish_creerCompteResponse(jsonResponse);
	}

}
