/*
 * Loads doctors from "med_annuaire.json" into a static cache, then swaps each doctor's specialty
 * stubs for the full records from SpecialiteCtl, which loads itself on demand. The lookups search
 * by mae_ser and return null on a miss. The filters select by specialty, by the som_vis visibility
 * flag and by the som_act_externe flag. A failed load leaves an empty list.
 */
package controller;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import models.Medecin;
import models.Specialite;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Data;

public class MedecinCtl {
    /**
     * Shared static cache, null until charge_medecins runs. A parsed result is a fixed-size
     * Arrays.asList view.
     */
    public static List<Medecin> medecins;

    public static void charge_medecins(Context ctx)
    {
        try {
            if (!Data.existe("med_annuaire.json", ctx)) {
                medecins = new ArrayList<Medecin>();
                return;
            }

            JSONObject json = new JSONObject(Data.lire("med_annuaire.json", ctx));
            ObjectMapper mapper = new ObjectMapper();
            medecins = Arrays.asList(mapper.readValue(json.getString("medecins"), Medecin[].class));

            // recup specialites
            int cp = 0;
            for(Medecin medecin: medecins) {
                List<Specialite> specs1 = medecin.specialites;
                List<Specialite> specs2 = new ArrayList<Specialite>();

                // il peut y avoir plusieurs spé pour 1 médecin...
                for(Specialite spec1 : specs1)
                {
                    // Each stub carries only smh_spe, the specialty id. The lookup returns the
                    // full record, or null for an unknown id, and that null is kept in the list;
                    // recup_par_spe skips such entries.
                    Specialite spec = SpecialiteCtl.recup_par_id(spec1.smh_spe, ctx);
                    specs2.add(spec);
                 }
                medecins.get(cp).specialites = specs2;
                cp++;
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            medecins = new ArrayList<Medecin>();
        }
    }

    public static Medecin recup_par_id(int id, Context ctx)
    {
        if (medecins == null)
            charge_medecins(ctx);

        for(Medecin medecin: medecins) {
            if (medecin.mae_ser == id)
                return medecin;
        }
        return null;
    }

    /**
     * The cache is used only to trigger a load. The search runs over the list the caller passes,
     * so a filtered list can be searched.
     */
    public static Medecin recup_par_id(int id, List<Medecin> mecs, Context ctx)
    {
        if (medecins == null)
            charge_medecins(ctx);

        for(Medecin medecin: mecs) {
            if (medecin.mae_ser == id)
                return medecin;
        }
        return null;
    }

    /**
     * With inclus_externes true this returns the cache itself, not a copy. Otherwise it builds a
     * new list of doctors whose som_act_externe is "N". It never loads the cache, so
     * charge_medecins must have run first.
     */
    public static List<Medecin> recup_tous(boolean inclus_externes)
    {
        List<Medecin> retour = new ArrayList<Medecin>();

        if (inclus_externes)
            retour = medecins;
        else {
            for(Medecin doc: medecins)
            {
                if (doc.som_act_externe.equals("N"))
                    retour.add(doc);
            }
        }
        return retour;
    }

    public static List<Medecin> recup_par_spe(List<Medecin> liste, int spe_ser, boolean inclus_externes)
    {
        List<Medecin> retour = new ArrayList<Medecin>();
        if (liste == null)
            return retour;

        for(Medecin medecin: liste) {
            // A null som_vis counts as visible; only a set value other than "O" hides the doctor.
            if (medecin.som_vis != null && !medecin.som_vis.equals("O"))
                continue;
            boolean trouve = false;
            for(Specialite spec: medecin.specialites)
            {
                // gérer la langue !!!!
                if (spec != null && spec.spe_ser == spe_ser)
                {
                    trouve = true;
                    break;
                }
            }
            if (trouve)
            {
                // For example, a matching doctor whose som_act_externe is "O" is kept only when
                // inclus_externes is true.
                if (inclus_externes)
                    retour.add(medecin);
                else
                if (medecin.som_act_externe.equals("N"))
                    retour.add(medecin);
            }
        }
        return retour;
    }

    static public class AlphaComparator implements Comparator<Medecin>
    {
        public int compare(Medecin lhs, Medecin rhs) {
            // Orders by surname, then first name, by comparing the joined "surname first-name"
            // strings case-sensitively.
            return (lhs.mae_nom + " " + lhs.mae_pnom).compareTo(rhs.mae_nom + " " + rhs.mae_pnom);
        }
    }
}
