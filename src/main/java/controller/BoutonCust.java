package controller;

/**
 * One configurable home button, as read by tools.Preferences from raw/prefs_btns_*.
 */
public class BoutonCust {

    public String nom;
    public String nom_pref;
    public String image_1;
    public String image_2;
    public String texte;
    public String listener;
    public boolean val_def;
}
