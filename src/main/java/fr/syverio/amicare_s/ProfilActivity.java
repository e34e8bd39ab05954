package fr.syverio.amicare_s;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;

/**
 * Profil de l'utilisateur connecté : le "compte" de util_infos.json (cnu_nom, cnu_pnom), le mail
 * et le téléphone de sa "fiche" (mae_mail_pro, mae_tel_pro) quand elle les porte, et son
 * identifiant de chat (prefs_cnx "id_chat"), celui que les autres saisissent pour l'ajouter.
 */
public class ProfilActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.TR_PROFIL_0);
        }

        aff_profil();
    }

    //affichage du profil
    private void aff_profil() {
        SharedPreferences prefs = getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.tv_id_chat)).setText(prefs.getString("id_chat", ""));

        // Sans fichier (synchro pas encore faite), les champs restent vides.
        if (Data.existe(Constants.FILE_UTIL_INFOS, this)) {
            try {
                JSONObject obj = new JSONObject(Data.lire(Constants.FILE_UTIL_INFOS, this));
                JSONObject o_compte = obj.getJSONObject("compte");
                ((TextView) findViewById(R.id.tv_nom)).setText(valeur(o_compte, "cnu_nom"));
                ((TextView) findViewById(R.id.tv_pnom)).setText(valeur(o_compte, "cnu_pnom"));

                JSONObject o_fiche = obj.optJSONObject("fiche");
                if (o_fiche != null) {
                    ((TextView) findViewById(R.id.tv_mail)).setText(valeur(o_fiche, "mae_mail_pro"));
                    ((TextView) findViewById(R.id.tv_tel)).setText(valeur(o_fiche, "mae_tel_pro"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Une clé absente ou un null JSON donnent "" (optString rendrait le texte "null").
    private String valeur(JSONObject obj, String cle) {
        return obj.isNull(cle) ? "" : obj.optString(cle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_type_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
