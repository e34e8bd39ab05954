package fr.syverio.amicare_s;

import android.content.Intent;

/**
 * Lit le QR code d'une photo DP et passe son texte, en extra "data", à PDP_DonneesActivity.
 */
public class PhotoDPActivity extends QRCodeReaderActivity {

    @Override
    protected Intent cible(String texte) {
        return new Intent(this, PDP_DonneesActivity.class).putExtra("data", texte);
    }
}
