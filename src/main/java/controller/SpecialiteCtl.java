/*
 * Loads specialties from the "specialites" entry inside the "data" object of
 * "donnees_amicare.json" into a static cache looked up by spe_ser. MedecinCtl relies on this to
 * fill in doctors' specialties. The comparator reads the shared langue_cour to choose which
 * language's label to sort on, so callers must set langue_cour before sorting.
 */
package controller;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import models.Specialite;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Data;

public class SpecialiteCtl {
    public static List<Specialite> specialites;
    /**
     * 0 selects the base label sde_text, 1 to 5 select an entry of langues, and any other value
     * falls back to sde_text.
     */
    public static int langue_cour = 0;

    public static void charge_specialites(Context ctx)
    {
        try {
            if (!Data.existe("donnees_amicare.json", ctx)) {
                specialites = new ArrayList<Specialite>();
                return;
            }

            JSONObject json = new JSONObject(Data.lire("donnees_amicare.json", ctx));
            JSONObject data = json.getJSONObject("data");
            ObjectMapper mapper = new ObjectMapper();
            specialites = Arrays.asList(mapper.readValue(data.getString("specialites"), Specialite[].class));
        } catch (JSONException | IOException ioe) {
            ioe.printStackTrace();
            specialites = new ArrayList<Specialite>();
        }
    }

    /**
     * Loads the cache on the first call and returns the first entry whose spe_ser matches, or null
     * if none does.
     */
    public static Specialite recup_par_id(int id, Context ctx)
    {
        if (specialites == null)
            charge_specialites(ctx);

        for(Specialite spe: specialites) {
            if (spe.spe_ser == id)
                return spe;
        }
        return null;
    }

    static public class AlphaComparator implements Comparator<Specialite>
    {
        public int compare(Specialite lhs, Specialite rhs) {
            if (langue_cour == 0)
                return lhs.sde_text.compareTo(rhs.sde_text);

            // A value n picks langues index n - 1; for example, 3 compares
            // langues.get(2).sde_text. Each specialty must therefore hold at least n entries in
            // langues, or get throws.
            switch(langue_cour)
            {
                case 1:
                    return lhs.langues.get(0).sde_text.compareTo(rhs.langues.get(0).sde_text);
                case 2:
                    return lhs.langues.get(1).sde_text.compareTo(rhs.langues.get(1).sde_text);
                case 3:
                    return lhs.langues.get(2).sde_text.compareTo(rhs.langues.get(2).sde_text);
                case 4:
                    return lhs.langues.get(3).sde_text.compareTo(rhs.langues.get(3).sde_text);
                case 5:
                    return lhs.langues.get(4).sde_text.compareTo(rhs.langues.get(4).sde_text);
            }
            // Reached only for negative values or values above 5.
            return lhs.sde_text.compareTo(rhs.sde_text);
        }
    }
}
