/*
 * Carries one document record as public serializable fields; Jackson maps JSON properties onto
 * them by name and skips any JSON property that has no matching field.
 */
package models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Document implements Serializable {

    public int sdp_paiement;
    public int sdp_ser;
    public String sdp_comm;
    public String sdp_date;
    public String sdp_type_dest;
    public String sdp_type_exp;
    public int sdp_ref_dest;
    public int sdp_ref_exp;
    public String sdp_date_maj;
    public String sdp_arch;
    public String sdp_lu;
    public String sdp_doc_nom;
    public String sdp_doc_src;
    public int sdp_pat;
    public int sdp_med;
    public String exp_lib;


}
