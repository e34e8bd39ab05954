/*
 * Holds a translatable text entry; texte picks a translation by language number from the nested
 * langues list or falls back to its own sde_text.
 */
package models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Langue implements Serializable {

    public int sla_ser;
    public int slh_lang;
    public int ssl_lang;
    public String sla_code;
    public int sal_lang;
    public int sde_ref;
    public String sde_text;
    public List<Langue> langues;

    public String texte(int langue)
    {
        // Language n from 2 to 5 reads langues index n-1, so 3 gives get(2); any other number
        // never touches the list.
        switch (langue)
        {
            case 2: return langues.get(1).sde_text;
            case 3: return langues.get(2).sde_text;
            case 4: return langues.get(3).sde_text;
            case 5: return langues.get(4).sde_text;
            default: return sde_text;
        }
    }

}
