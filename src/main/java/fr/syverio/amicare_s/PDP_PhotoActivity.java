package fr.syverio.amicare_s;

/**
 * La photo DP suit le même chemin que la photo ID : extra "cache", photo, envoi à l'url du cache.
 */
public class PDP_PhotoActivity extends PID_PhotoActivity {
}
