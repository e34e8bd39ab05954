package fr.syverio.amicare_s;

/**
 * Recherche du lit par beacons : LitPatActivity sans extras id_lit / id_site.
 */
public class BeaconFinderActivity extends LitPatActivity {
}
