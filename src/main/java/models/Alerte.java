/*
 * Holds one alert record as public serializable fields, with a comparator that orders alerts by
 * sly_nom.
 */
package models;

import java.io.Serializable;
import java.util.Comparator;

public class Alerte implements Serializable {

    public String sly_nom;
    public int sly_ser;
    public int sly_hosp;
    public String sly_comm;
    public int sly_cd_nb_jour;
    public int sly_cd_nb_alt;
    public String sly_cd_mail;

    // Comparator pour trier la liste par ordre alphabétique
    public static class AlphaComparator implements Comparator<Alerte>
    {
        /**
         * String.compareTo orders by character code, so uppercase sorts before lowercase, and a
         * null sly_nom on a1 throws.
         */
        public int compare(Alerte a1, Alerte a2)
        {
            return a1.sly_nom.compareTo(a2.sly_nom);
        }

    }

}
