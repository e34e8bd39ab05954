package fr.syverio.amicare_s;

import android.content.Intent;

/**
 * Lit le QR code d'une photo ID et passe son texte, en extra "data", à PID_DonneesActivity.
 */
public class PhotoIDActivity extends QRCodeReaderActivity {

    @Override
    protected Intent cible(String texte) {
        return new Intent(this, PID_DonneesActivity.class).putExtra("data", texte);
    }
}
