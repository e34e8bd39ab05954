/*
 * Keeps patient messages from "pat_messages.json" in a static cache that is filled lazily. The
 * cache becomes empty when the file is absent or fails to parse. Unread messages can be filtered
 * out, and a comparator orders messages by date.
 */
package controller;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import models.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Data;

public class MessageCtl {
    /**
     * Null until the first load. A parsed list is fixed-size, so add or remove throw.
     */
    public static List<Message> messages;


    public static void charge_messages(Context ctx)
    {
        try {
            if (!Data.existe("pat_messages.json", ctx)) {
                messages = new ArrayList<Message>();
                return;
            }

            JSONObject json = new JSONObject(Data.lire("pat_messages.json", ctx));
            JSONArray array = json.getJSONArray("messages");

            ObjectMapper mapper = new ObjectMapper();
            messages = Arrays.asList(mapper.readValue(array.toString(), Message[].class));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            messages = new ArrayList<Message>();
        }
    }

    public static List<Message> recup_nonlu(Context ctx)
    {
        List<Message> retour = new ArrayList<Message>();

        // The cache loads only on the first call; later calls reuse it.
        if (messages == null)
            charge_messages(ctx);

        for(Message msg: messages)
        {
            // Only messages whose smg_lu is exactly "N" are returned. equals is called on the
            // field itself, so every message must carry the flag.
            if (msg.smg_lu.equals("N"))
                retour.add(msg);
       }
        return retour;
    }

    static public class DateComparator implements Comparator<Message>
    {
        public int compare(Message a, Message b)
        {
            // Sorts ascending by the natural ordering of smg_date.
            return a.smg_date.compareTo(b.smg_date);
        }
    }
}
