/*
 * Orders JSON objects by the string value of one field, ascending when sens equals
 * Constants.SENS_ASC and descending otherwise; a missing or non-string field makes the pair
 * compare as equal.
 */
package tools;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONComparator implements Comparator<JSONObject> {
    String champ;
    int sens;

    // sens == 1 si ordre croissant
    // sens == 2 si ordre décroissant
    public JSONComparator(String champ, int sens) {
        this.champ = champ;
        this.sens = sens;
    }

    @Override
    public int compare(JSONObject j1, JSONObject j2) {
        int comp;
        try {
            comp = j1.getString(champ).compareTo(j2.getString(champ));
            if (comp == 0) {
                return comp;
            }
            // Any direction other than SENS_ASC, not only 2, reverses the order.
            if (sens == Constants.SENS_ASC) {
                return comp;
            } else {
                return -comp;
            }
        } catch (JSONException e) {
            return 0;
        }
    }
}
