/*
 * Loads the document list from "med_documents.json" into a static cache shared by the app and
 * picks out the unread entries. recup_nonlu fills the cache on first use, so a later reload needs
 * an explicit charge_documents call. A false answer from Data.existe, or any parse error, leaves
 * an empty list rather than null.
 */
package controller;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import models.Document;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Data;

public class DocumentCtl {
    /**
     * Null until the first load. A parsed result comes from Arrays.asList, so it is fixed-size and
     * add or remove throw.
     */
    public static List<Document> documents;

    public static void charge_documents(Context ctx)
    {
        try {
            if (!Data.existe("med_documents.json", ctx)) {
                documents = new ArrayList<Document>();
                return;
            }
            JSONObject json = new JSONObject(Data.lire("med_documents.json", ctx));
            // The "documents" array is written back out as JSON text so Jackson can map it
            // straight onto a Document array.
            JSONArray array = json.getJSONArray("documents");

            ObjectMapper mapper = new ObjectMapper();
            documents = Arrays.asList(mapper.readValue(array.toString(), Document[].class));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            documents = new ArrayList<Document>();
        }
    }

    public static List<Document> recup_nonlu(Context ctx)
    {
        List<Document> retour = new ArrayList<Document>();

        // This lazy load runs only once; later calls reuse whatever the cache holds.
        if (documents == null)
            charge_documents(ctx);

        for(Document doc: documents)
        {
            // Only a non-null flag equal to "N" counts as unread; null or any other value is
            // skipped.
            if (doc.sdp_lu != null && doc.sdp_lu.equals("N"))
                retour.add(doc);
        }
        return retour;
   }

    static public class DateComparator implements Comparator<Document>
    {
        public int compare(Document a, Document b)
        {
            // Sorts ascending by the natural ordering of sdp_date.
            return a.sdp_date.compareTo(b.sdp_date);
        }
    }
}
