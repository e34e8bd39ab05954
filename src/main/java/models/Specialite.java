/*
 * Holds one entry bound from JSON, with its translations in langues; texte picks a text by
 * language number, and format_label_spe joins the texts of many entries into one comma-separated
 * label.
 */
package models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import tools.Misc;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Specialite implements Serializable, Cloneable {

    public int sde_ref;
    public String sde_text;
    public int eea_spe;
    public String spe_code;
    public int smh_spe;
    public int spe_ser;
    public List<Langue> langues;
    public List<Langue> langues_trad;
    public String ssh_urg;
    public String ssh_h2424;
    public int ssh_spe;
    public int ssh_spe_princ = 0;

    /**
     * Same mapping as in Langue: numbers 2 to 5 read langues index n-1, and anything else returns
     * sde_text.
     */
    public String texte(int langue)
    {
        switch (langue)
        {
            case 2: return langues.get(1).sde_text;
            case 3: return langues.get(2).sde_text;
            case 4: return langues.get(3).sde_text;
            case 5: return langues.get(4).sde_text;
            default: return sde_text;
        }
    }

    /**
     * Null entries are skipped without adding a separator, so [A, null, B] gives "A, B"; an empty
     * list gives an empty string.
     */
    static public String format_label_spe(List<Specialite> spes)
    {
        String result = "";
        int i = 0;

        for (Specialite spe : spes)
        {
            if (spe != null) {
                // i counts the entries already shown: each one after the first is preceded by
                // the separator.
                if (i != 0)
                    result += ", ";

                result += spe.texte(Misc.recup_lang());

                i++;
            }
        }

        return result;
    }

    /**
     * This is a shallow copy, so langues and langues_trad stay shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
