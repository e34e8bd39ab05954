/*
 * Builds the day view's event list from two JSON files in app storage: confirmed appointments
 * under "rdv_conf", and a second, bare array of events, with the user record consulted for
 * colours. get reads each file through Data.lire and parses its compact date-times with the same
 * pattern. It turns each record into an Event with Julian start and end days, minute-of-day times,
 * millis, a colour and a title, then sorts the combined list by start millis. Each file has its
 * own try block, so a failure in one still leaves the events from the other. randomColour supplies
 * the colour whenever a record's own is missing or rejected.
 */
package tools;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;
import android.util.Log;

import com.google.code.yadview.Event;
import com.google.code.yadview.EventResource;
import com.google.code.yadview.Predicate;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgdMockEventResource implements EventResource {
    /**
     * Palette for randomColour; its length bounds the random index.
     */
    int[] colours = {0xFFB467B5,0xFF677DB5,0xFF67B59F};
    /**
     * Context kept from construction and handed to Data.lire on each get call to open app-private
     * files.
     */
    Context cont;
    public AgdMockEventResource(Context cont){
        this.cont = cont;
    }
	@Override
	public List<Event> get(int startDay, int endDay, Predicate pred) {
	    List<Event> returnEvents = Lists.newArrayList();
        // The pattern has no separators or zone, so SimpleDateFormat reads values in the device's
        // default time zone.
        SimpleDateFormat sdf_iso_dat_heure = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);
		try {

		    // lire returns an empty string when the file can't be read, and the JSONObject
		    // constructor then throws JSONException, caught at the end, so no appointments are
		    // added.
		    JSONObject json_resp = new JSONObject(Data.lire(Constants.FILE_RDV_MED, cont));

			// getJSONArray throws if "rdv_conf" is absent, which also ends this block with nothing
			// added.
			JSONArray json_array_rdv_liste = json_resp.getJSONArray("rdv_conf");
            if (json_array_rdv_liste.length() > 0) {
                for (int i = 0; i < json_array_rdv_liste.length(); i++) {
                	JSONObject json_rdv_aff = json_array_rdv_liste.getJSONObject(i);
                    Log.i("test", "rdv " + json_rdv_aff.optInt("rvc_ser"));
                    Event e = new Event();

                    // Both dates are required: a missing key or a value not matching the pattern
                    // throws, and the catch below stops the loop, keeping only the appointments
                    // already added.
                    Date start_paris =sdf_iso_dat_heure.parse(json_rdv_aff.getString("rvc_date_deb"));
                    Date end_paris = sdf_iso_dat_heure.parse(json_rdv_aff.getString("rvc_date_fin"));

                    Time startTime = new Time();

                    Time endTime = new Time();

                    // set(millis) fills in gmtoff for the default zone at that instant, and the
                    // Julian day calls below read it; start and end each get their own Time, so an
                    // offset change between them is taken into account.
                    startTime.set(start_paris.getTime());
                    endTime.set(end_paris.getTime());
                    e.setAllDay(false);

                    // The local zone's offset (gmtoff), as the day view counts its days.
                    e.setEndDay(Time.getJulianDay(end_paris.getTime(),endTime.gmtoff));
                    // getInt throws if rvc_ser is absent or not numeric, which ends the loop just
                    // as a bad date does.
                    e.setId((json_rdv_aff.getInt("rvc_ser")));
                    e.setStartDay(Time.getJulianDay(start_paris.getTime(),startTime.gmtoff));
                    e.setAmicare(true);
                    // The record's colour is used only when present, non-empty and not the literal
                    // text "null"; otherwise, or when Color.parseColor rejects it, a palette
                    // colour is chosen.
                    if(json_rdv_aff.has("sea_coul") && json_rdv_aff.getString("sea_coul").length()>0 && !json_rdv_aff.getString("sea_coul").equals("null"))
                    {try{e.setColor(Color.parseColor(json_rdv_aff.getString("sea_coul")));}catch(IllegalArgumentException iae)
                    {
                        iae.printStackTrace();
                        e.setColor(randomColour());
                        }
                    } else{
                        e.setColor(randomColour());
                    }
                    // Minutes since midnight in the default zone: an end at 17:45 gives 17*60+45 =
                    // 1065.
                    e.setEndTime(end_paris.getHours()*60 + end_paris.getMinutes());
                    e.setStartTime(start_paris.getHours()*60+start_paris.getMinutes());

                    // One Time is reused for both millis values; setJulianDay puts it at the start
                    // of that day, so only hour and minute are written afterwards and the parsed
                    // seconds are dropped.
                    Time time = new Time();
                    // Each millis value is built on its own local day, as the start and end days
                    // above.
                    time.setJulianDay(Time.getJulianDay(start_paris.getTime(),startTime.gmtoff));
                    time.hour = start_paris.getHours();
                    time.minute = start_paris.getMinutes();
                    e.setStartMillis(time.toMillis(false));
                    time.setJulianDay(Time.getJulianDay(end_paris.getTime(),endTime.gmtoff));
                    time.hour = end_paris.getHours();
                    time.minute = end_paris.getMinutes();
                    e.setEndMillis(time.toMillis(false));
                    // Zero-pads to two digits: 9 becomes "09" and 14 stays "14", giving a title
                    // prefix such as "09:05".
                    String hour = start_paris.getHours() < 10 ? "0" + start_paris.getHours() : String.valueOf(start_paris.getHours());
                    String minute = start_paris.getMinutes() < 10 ? "0" + start_paris.getMinutes() : String.valueOf(start_paris.getMinutes());

                    String label = "";
                    // getString throws if pai_pnom is absent; an empty value leaves the label
                    // empty, otherwise it is the first character plus a dot, so a first name
                    // starting with "A" gives "A.".
                    if (json_rdv_aff.getString("pai_pnom") != null && json_rdv_aff.getString("pai_pnom").length() > 0)
                    {
                        label = json_rdv_aff.getString("pai_pnom").charAt(0) + ".";
                    }

                    // Title is the padded time, the pai_nom value and the initial, separated by
                    // spaces; pai_nom is required.
                    e.setTitle(hour + ":" + minute + " " + json_rdv_aff.getString("pai_nom") + " " + label);


                    returnEvents.add(e);
                }

            }

        }catch(JSONException  | ParseException e){
            // The catch covers the whole file, so one bad record drops every record after it.
            e.printStackTrace();
        }


		try {
		    // This source is a top-level JSON array; an unreadable file makes this constructor
		    // throw and skips the whole block.
		    JSONArray json_events = new JSONArray(Data.lire(Constants.FILE_EVENT_MED, cont));
		    // Without the user record only the type "I" colour falls back to the event's own.
		    JSONObject json_user = new JSONObject();
		    try {
		        // A missing or malformed user file, or one with no "fiche" key, is caught here
		        // rather than by the outer catch, so the events still load with the empty object
		        // set above.
		        json_user = new JSONObject(Data.lire(Constants.FILE_UTIL_INFOS, cont)).getJSONObject("fiche");
		    } catch (JSONException je) {
		        je.printStackTrace();
		    }
		    SimpleDateFormat sdf_iso_date = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);
			if(json_events.length()>0){
				for(int i =0; i<json_events.length();i++){

					JSONObject json_event = json_events.getJSONObject(i);
                    Log.i("tt", "event " + json_event.optInt("sid_ser"));
					Event e = new Event();

					// As for appointments, both dates are required and a failure ends the loop
					// through the outer catch.
					Date start_paris =sdf_iso_date.parse(json_event.getString("sid_date_deb"));
					Date end_paris = sdf_iso_date.parse(json_event.getString("sid_date_fin"));

					Time startTime = new Time();

					Time endTime = new Time();

					startTime.set(start_paris.getTime());
					endTime.set(end_paris.getTime());
					e.setAllDay(false);

					e.setEndDay(Time.getJulianDay(end_paris.getTime(),endTime.gmtoff));
					e.setId(json_event.getInt("sid_ser"));

					e.setStartDay(Time.getJulianDay(start_paris.getTime(),startTime.gmtoff));
					// sid_type is required. "I" events take their colour from the user's
					// mae_coul_interv, then the event's shp_coul_interv, then the palette; all
					// other types use presta_coul or the palette.
					if(json_event.getString("sid_type").equals("I"))
					{
                        // The user colour counts only if longer than five characters: "#A1B2C3"
                        // (7) passes, while "#ABC" (4) falls through to the event's colour.
                        if(json_user.has("mae_coul_interv") && json_user.getString("mae_coul_interv").length() > 5)
                        {
                            try
                            {
                                e.setColor(Color.parseColor(json_user.getString("mae_coul_interv")));
                            }
                            catch(IllegalArgumentException iae)
                            {
                                iae.printStackTrace();
                                e.setColor(randomColour());
                            }
                        }
                        else if(json_event.has("shp_coul_interv")){
                            try
                            {
                                e.setColor(Color.parseColor(json_event.getString("shp_coul_interv")));
                            }
                            catch(IllegalArgumentException iae)
                            {
                                iae.printStackTrace();
                                e.setColor(randomColour());
                            }
                        }
                        else{
                            e.setColor(randomColour());
                        }
					}
					else{

                        // An empty presta_coul goes straight to the palette; a non-empty value
                        // that parseColor rejects is caught below.
                        if(json_event.has("presta_coul") && json_event.getString("presta_coul").length() > 0)
                        {
                            try
                            {
                                e.setColor(Color.parseColor(json_event.getString("presta_coul")));
                            }
                            catch(IllegalArgumentException iae)
                            {
                                iae.printStackTrace();
                                e.setColor(randomColour());
                                }
                            }
                            else{
                                e.setColor(randomColour());
                           }

                        }
                        // This part runs for every event type, after the colour branch: times,
                        // millis and the padded hour and minute are computed as for appointments.
                        e.setEndTime(end_paris.getHours()*60 + end_paris.getMinutes());
					    e.setStartTime(start_paris.getHours()*60+start_paris.getMinutes());

						Time time = new Time();
						time.setJulianDay(Time.getJulianDay(start_paris.getTime(),startTime.gmtoff));
						time.hour = start_paris.getHours();
						time.minute = start_paris.getMinutes();
						e.setStartMillis(time.toMillis(false));
						time.setJulianDay(Time.getJulianDay(end_paris.getTime(),endTime.gmtoff));
						time.hour = end_paris.getHours();
						time.minute = end_paris.getMinutes();
						e.setEndMillis(time.toMillis(false));
	                    String hour = start_paris.getHours() < 10 ? "0" + start_paris.getHours() : String.valueOf(start_paris.getHours());
	                    String minute = start_paris.getMinutes() < 10 ? "0" + start_paris.getMinutes() : String.valueOf(start_paris.getMinutes());
	                    // The title starts with the time and a space, e.g. "09:05 ".
	                    String str_libelle = hour + ":" + minute + " ";

						// With sid_nom_pat present, a real name (not blank, not the text "null")
						// is added with a trailing space, otherwise sid_lib stands in; then the
						// first-name initial, and for type "I" also sid_lib. Without sid_nom_pat,
						// only sid_lib follows the time.
						if(json_event.has("sid_nom_pat"))
						{
						    if(json_event.getString("sid_nom_pat").trim().length()>0 && !json_event.getString("sid_nom_pat").equals("null"))
						    {
		                        str_libelle += json_event.getString("sid_nom_pat") + " ";
						    }
                            else{
                                str_libelle =str_libelle + json_event.getString("sid_lib");
                            }
						    // sid_pnom_pat must exist whenever sid_nom_pat does; getString throws
						    // otherwise, ending the loop through the outer catch.
						    if(json_event.getString("sid_pnom_pat").trim().length()>0 && !json_event.getString("sid_pnom_pat").equals("null"))
	                        {
			                    // Adds the initial, a dot and a space, e.g. a first name starting
			                    // with "B" adds "B. ".
			                    str_libelle += json_event.getString("sid_pnom_pat").charAt(0) + ". ";
	                        }
	                        if(json_event.getString("sid_type").equals("I")){
	                            str_libelle += json_event.getString("sid_lib");
	                        }
	                    }
						else{
                        str_libelle += json_event.getString("sid_lib");
						}
						e.setTitle(str_libelle);
						returnEvents.add(e);
					}
				}
		}catch(JSONException  | ParseException e){e.printStackTrace();}

		// Sorts ascending by start millis. The long difference is compared by sign rather than
		// cast to int, which could overflow; because the sort is stable, events with equal starts
		// keep their read order, with appointments first.
		Collections.sort(returnEvents, new Comparator<Event>() {
		   public int compare(Event o1, Event o2) {
			   long diff = o1.getStartMillis()- o2.getStartMillis();
			   if(diff < 0){return -1;}
			   if(diff > 0){return 1;}
			   return 0;
		   }
		 });
		return returnEvents;
	}

    /**
     * Creates a new Random on each call and returns one of the three palette entries with equal
     * chance.
     */
    public int randomColour(){
        Random r = new Random();
        return (colours[r.nextInt(colours.length)]);
    }


	@Override
	public int getEventAccessLevel(Event e) {

		// Returns 1 for every event, whatever its fields.
		return 1;
	}





}
