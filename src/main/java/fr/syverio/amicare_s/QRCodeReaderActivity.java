package fr.syverio.amicare_s;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lecture d'un QR code. Le texte du code est un objet JSON dont les clés sont les extras de
 * l'écran qu'il ouvre :
 * un lit {"id_lit","id_site"} -> LitPatActivity,
 * un bracelet {"id_ambu","id_site"} -> BraceletPatActivity,
 * un patient {"pat"} -> FormulairesActivity (avec le "formtype" reçu, 0 sinon).
 * Un code inconnu affiche TR_QRCODE_1 et la lecture continue.
 * PhotoIDActivity et PhotoDPActivity changent seulement l'écran ouvert (cible).
 */
public class QRCodeReaderActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final int CAMERA_PERM = 1;

    protected ZXingScannerView scanner_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scanner_view = new ZXingScannerView(this);
        ((FrameLayout) findViewById(R.id.fl_scanner)).addView(scanner_view);

        // La caméra démarre dans onResume, qui revient après la demande de permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner_view.setResultHandler(this);
        scanner_view.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner_view.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent intent = null;
        try {
            intent = cible(result.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (intent != null) {
            startActivity(intent);
            // LitPatActivity et BraceletPatActivity relancent le lecteur pour un autre code
            finish();
        } else {
            Toast.makeText(this, R.string.TR_QRCODE_1, Toast.LENGTH_LONG).show();
            scanner_view.resumeCameraPreview(this);
        }
    }

    /**
     * L'écran que le texte lu ouvre, ou null si le code ne désigne rien de connu.
     */
    protected Intent cible(String texte) throws JSONException {
        JSONObject json = new JSONObject(texte);
        Intent intent = null;

        if (json.has("id_lit")) {
            intent = new Intent(this, LitPatActivity.class);
            intent.putExtra("id_lit", json.getInt("id_lit"));
            intent.putExtra("id_site", json.getInt("id_site"));
        } else if (json.has("id_ambu")) {
            intent = new Intent(this, BraceletPatActivity.class);
            intent.putExtra("id_ambu", json.getInt("id_ambu"));
            intent.putExtra("id_site", json.getInt("id_site"));
        } else if (json.has("pat")) {
            // comme les chemins de FormPatActivity : "pat" et "formtype"
            intent = new Intent(this, FormulairesActivity.class);
            intent.putExtra("pat", json.getString("pat"));
            intent.putExtra("formtype", getIntent().getIntExtra("formtype", 0));
        }
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
