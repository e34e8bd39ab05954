/*
 * Carries one message record as public serializable fields filled from JSON by Jackson, which
 * ignores any property without a matching field; the class has no behaviour of its own.
 */
package models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {

    public int smg_ser;
    public String smg_type_exp;
    public int smg_ref_exp;
    public String smg_prov;
    public String smg_type_dest;
    public String smg_titre;
    public String smg_msg;
    public String smg_date;
    public String smg_date_lu;
    public String smg_arch;
    public String smg_date_arch;
    public int smg_ref_dest;
    public String smg_exp;
    public String smg_lu;
    public String smg_interf;

}
