/*
 * Holds one record bound from JSON by Jackson, which ignores properties with no matching field,
 * along with its specialites list. clone returns a shallow copy, so the copy and the original
 * share the same specialites list and any other referenced objects.
 */
package models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Medecin implements Serializable, Cloneable {

    public String mae_photo;
    public String mae_nom;
    private String mae_nom_zh;
    public String mae_pnom;
    private String mae_pnom_zh;
    public String mae_coul_interv;
    public String mae_sexe;
    private int mae_titre;
    public int mae_ser;
    public String mae_mail_pro;
    public String mae_descr_fr;
    public String mae_descr_de;
    public String mae_descr_en;
    public String mae_descr_zh;
    public String mae_descr_ja;
    public String mae_interf;
    public String mae_calend_synchro;
    public String tel;
    public int mae_lieu;
    public String mae_tel_pro;
    public String mae_tel_mob;
    public int mae_nat;
    public int smh_med;
    public int smh_hosp;
    public String som_pat_exist;
    public String som_rdv_util;
    public String som_vis;
    public String som_act_externe;
    public String som_act_interne;
    public String som_rdv_pat;
    public String som_on_request;
    public String som_secr_mail;
    public String som_contact_mail;
    public String som_contact_tel;
    /**
     * Can be passed to Specialite.format_label_spe to join each entry's translated text with
     * commas.
     */
    public List<Specialite> specialites;
    public String iah_id_tchat;
    public int mae_compte;

    /**
     * Object.clone copies each field; it succeeds only because the class implements Cloneable,
     * otherwise it would throw CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
