/*
 * Reports a set of detected beacons to the server and passes the outcome to a listener. The caller
 * fills id_util, type, liste_beacons and context, and sets delegate before calling execute.
 * doInBackground then posts these values as one JSON object to the beacon detection service on a
 * worker thread. onPostExecute hands its result string to delegate on the UI thread.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import models.MyBeacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Sync;

public class BeaconDetecteTask extends AsyncTask<URL, Integer, String> {

	public int id_util;
	public String type;
	public HashSet<MyBeacon> liste_beacons = new HashSet<MyBeacon>();
	public Context context;
	/**
	 * Must be assigned before execute, because onPostExecute calls it with no null check.
	 */
	public BeaconDetecteResponse delegate = null;

	
	public interface BeaconDetecteResponse {
		void finish_beaconDetecteResponse(String retour);
	}
	
	@Override
	protected String doInBackground(URL... params) {
		String ret = null;
		HttpURLConnection client = null;
			try {

				URL url = new URL(Constants.HOST+"/services/beacon/detecte");

				client = (HttpURLConnection) url.openConnection();

				// Sync.creer_auth builds the Authorization header from context, so context must be
				// set before the task runs.
				client.setRequestProperty("Authorization", Sync.creer_auth(context));
				client.setRequestMethod("POST");
				client.setDoInput(true);
				client.setDoOutput(true);
				
				client.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

				client.connect();
				
				JSONObject jsonParam = new JSONObject();
				JSONArray beacons = new JSONArray();
				jsonParam.put("id_util", this.id_util);
				jsonParam.put("type", this.type);
				
				Iterator<MyBeacon> i = liste_beacons.iterator();
				while (i.hasNext())  {  
					JSONObject beacon = new JSONObject();
					MyBeacon mb = i.next();
					// If a beacon's fields fail to serialize, that beacon is left out and the rest
					// are still sent.
					try {
						beacon.put("bei_id_unq", mb.id);
						beacon.put("bei_nom", mb.nom);
						beacon.put("dist", mb.dist);
						beacons.put(beacon);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				jsonParam.put("beacons",beacons);
				
				try (OutputStream os = client.getOutputStream()) {
					os.write(jsonParam.toString().getBytes("UTF-8"));
				}
				
				// ret stays null on a 200 response or when an exception is caught. Any other
				// status is returned as text, e.g. a 500 response gives "500".
				int code = client.getResponseCode();
				if(code == 401) {
					//authentification incorrecte => réinitialiser l'application
					Sync.reinit_app(this.context);
					ret = String.valueOf(code);
				} else if(code != 200) {
					//retour pas normal
					ret = String.valueOf(code);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} finally {
				if (client != null) client.disconnect();
			}
			
		return ret;
	}

	@Override
	protected void onPostExecute(String jsonResponse) {
		delegate.finish_beaconDetecteResponse(jsonResponse);
	}

}
