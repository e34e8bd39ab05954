/*
 * A spinner that opens a multi-choice dialog instead of a dropdown. A setItems call must come
 * first to provide the labels and the selection array; otherwise performClick fails on null items.
 * performClick builds the dialog over selected, onClick records each toggle, and both OK and
 * dismissal end in onCancel. onCancel joins the checked labels into the single text shown and
 * notifies the listener.
 */
package tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

// déclaration spinner custom qui a les fonctions avec checkbox en étant un spinner à la base
public class SpinnerCust extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {

    private List<String> items;
    private String defaultText;
    private String emptyText;
    private MultiSpinnerListener listener;
    /**
     * One flag per entry of items, in the same order; the dialog indexes it directly.
     */
    private boolean[] selected;

    public SpinnerCust(Context context) {
        super(context);
    }

    public SpinnerCust(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerCust(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean[] getSelected() {
        return selected;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setEmptyText(String text) {
        emptyText = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's index, written into the same array the dialog was built from.
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        StringBuilder spinnerBuffer = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");
            }
        }
        String spinnerText = spinnerBuffer.toString();
        // Each checked label gets ", " appended, so a length above 2 means at least one selection
        // and the trailing separator is cut. For example, "A" and "C" give "A, C, ", which becomes
        // "A, C"; with nothing checked, emptyText is shown.
        if (spinnerText.length() > 2) {
            spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else {
            spinnerText = emptyText;
        }
        // The summary becomes defaultText, so getDefaultText returns what is currently displayed.
        defaultText = spinnerText;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new String[]{spinnerText});
        setAdapter(adapter);
        // l'écouteur est absent si les éléments ont été définis sans lui
        if (listener != null) {
            listener.onItemsSelected(this, selected);
        }
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]),
                selected, this);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK cancels rather than dismisses the dialog, so both OK and Back go
                        // through onCancel.
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(this);
        builder.show();
        // Returning true without calling super keeps the standard dropdown from opening.
        return true;
    }

    public void setItems(List<String> items, String dText,
                         MultiSpinnerListener listener) {
        this.items = items;
        defaultText = dText;
        this.listener = listener;

        // aucun élément sélectionné au départ
        selected = new boolean[items.size()];
        for (int i = 0; i < selected.length; i++)
            selected[i] = false;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new String[]{defaultText});
        setAdapter(adapter);
    }

    public void setItems(List<String> items, String dText,
                         MultiSpinnerListener listener, boolean[] val_def) {
        this.items = items;
        defaultText = dText;
        this.listener = listener;

        if (val_def == null) {
            // aucun élément sélectionné au départ
            selected = new boolean[items.size()];
            for (int i = 0; i < selected.length; i++)
                selected[i] = false;
        } else {
            // val_def is used as is, so the dialog's toggles write into the caller's array; its
            // length must match items, or onClick and onCancel index out of range.
            selected = val_def;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new String[]{defaultText});
        setAdapter(adapter);
    }

    /**
     * This variant leaves listener as set by any earlier call, or null if none was set.
     */
    public void setItems(List<String> items, String dText, boolean[] val_def) {
        this.items = items;
        defaultText = dText;


        if (val_def == null) {
            // aucun élément sélectionné au départ
            selected = new boolean[items.size()];
            for (int i = 0; i < selected.length; i++)
                selected[i] = false;
        } else {
            selected = val_def;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new String[]{defaultText});
        setAdapter(adapter);

    }

    /**
     * Receives the spinner and the live selection array each time the dialog closes.
     */
    public interface MultiSpinnerListener {
        void onItemsSelected(SpinnerCust spinner, boolean[] selected);

    }
}
