/*
 * Shows the form types stored in the local file "form_type.json" as a list, and opens
 * FormPatActivity with the chosen entry's "sfo_ser" as the "formtype" extra. onCreate sets up the
 * toolbar and list view, then calls affiche_form_types, which parses the array, binds it through
 * FormAdapter and installs the click listener. When the array holds exactly one entry, the choice
 * is skipped: the form opens at once and this activity finishes. A JSON failure is printed and
 * leaves the list as it was.
 */
package fr.syverio.amicare_s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Sync;

public class ListeFormTypeActivity extends AppCompatActivity {

    private ListView listView;

    private Sync sync;

    /**
     * First entry of the parsed array, set in affiche_form_types and read only by the single-entry
     * shortcut.
     */
    private JSONObject form_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sync = new Sync();

        listView = findViewById(R.id.list_form);
        affiche_form_types();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fixe le pays suivant les préférences utilisateurs
        Constants.fixe_pays(this);
    }


    public void affiche_form_types(){

        try {
            // The file must hold a JSON array; any other content throws here and is caught at the
            // end of the method, so nothing is shown.
            JSONArray l_form = new JSONArray(Data.lire("form_type.json", this));

            // An empty array sets no adapter and no click listener, so the screen stays blank.
            if (l_form.length()>0) {

                // ArrayAdapter needs a List, so the entries are copied in array order; row
                // positions therefore match indexes in l_form.
                List<JSONObject> liste_form = new ArrayList<>();
                for (int i = 0; i < l_form.length(); i++) {
                    liste_form.add(l_form.getJSONObject(i));
                }

                form_type = l_form.getJSONObject(0);

                FormAdapter adapter = new FormAdapter(this, R.layout.cust_liste_layout_1, liste_form);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                        try {
                            // Position indexes l_form directly, which works only because
                            // liste_form was copied in the same order with nothing filtered out.
                            JSONObject form = (JSONObject) l_form.get(position);
                            if (form != null) {
                                Intent intent = new Intent(ListeFormTypeActivity.this, FormPatActivity.class);
                                // getInt throws if "sfo_ser" is missing or not numeric; the catch
                                // below prints it and no form opens.
                                intent.putExtra("formtype", form.getInt("sfo_ser"));
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Un seul type de formulaire : ouverture directe
                if (liste_form.size() == 1) {

                    // With one entry, l_form.get(0) and form_type are the same object, so either
                    // supplies the serial.
                    JSONObject form = (JSONObject) l_form.get(0);
                    if (form != null) {
                        Intent intent = new Intent(ListeFormTypeActivity.this, FormPatActivity.class);
                        // If "sfo_ser" is missing here, the JSONException skips finish(), and the
                        // one-row list stays on screen.
                        intent.putExtra("formtype", form_type.getInt("sfo_ser"));
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so going back from
                        // the form skips the one-row list.
                        finish();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alertes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // FLAG_ACTIVITY_CLEAR_TOP reuses the MainActivity already in the task and closes the
        // screens above it; finish() also ends this one.
        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each form type's "sfo_nom" into the tv_l1_titre view of the given row layout.
     */
    private class FormAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        public FormAdapter(Context context, int layoutResourceId, List<JSONObject> listeForm) {
            super(context, layoutResourceId, listeForm);
            this.context = context;
            this.id_layout = layoutResourceId;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            JSONObject form_t = getItem(position);
            View row = convertView;

            // A recycled row is reused as is; a new one is inflated only when the list has none to
            // give.
            if(row==null)
            {
                LayoutInflater inflater = ((AppCompatActivity)context).getLayoutInflater();
                row = inflater.inflate(id_layout, parent, false);
            }

            // Only entries with a non-null "sfo_ser" get their "sfo_nom" written. Other rows are
            // left empty, whatever a reused view held.
            if(!form_t.isNull("sfo_ser")) {

                try {
                    TextView tv_titre = row.findViewById(R.id.tv_l1_titre);
                    // If "sfo_nom" is missing, the exception is printed and the title keeps
                    // whatever text the row held before.
                    tv_titre.setText(form_t.getString("sfo_nom"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else ((TextView) row.findViewById(R.id.tv_l1_titre)).setText("");
            return row;
        }
    }
}
