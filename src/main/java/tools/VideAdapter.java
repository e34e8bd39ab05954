package tools;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import fr.syverio.amicare_s.R;

/**
 * Shows a list's placeholder row(s): each text is set in the layout's tv_vide text view.
 */
public class VideAdapter extends ArrayAdapter<String> {

    public VideAdapter(Context context, int layoutResourceId, List<String> liste) {
        super(context, layoutResourceId, R.id.tv_vide, liste);
    }
}
