/*
 * Builds and shows two styled dialogs from layout resources: a progress dialog with a title, and a
 * message dialog with a title, a message and one button that cancels it. Each method returns the
 * already-shown Dialog so the caller can dismiss it. The resource-id form of aff_dial resolves its
 * texts and delegates to the text form.
 */
package tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.syverio.amicare_s.R;

/**
 * Custom dialog
 */

public class Cust_Dial {

    /**
     * resid must be a string resource id, which setText(int) resolves.
     */
    public Dialog aff_prog_dial(Context context, int resid) {

        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.cust_prog_dial);
        ((TextView) dialog.findViewById(R.id.progress_dialog_title)).setText(resid);

        dialog.show();

        return dialog;
    }

    /**
     * resid1 and resid2 are resolved with getText, which keeps any styling in the string
     * resources.
     */
    public Dialog aff_dial(Context context, int resid1, int resid2, int resid3) {
        return aff_dial(context, context.getText(resid1), context.getText(resid2), resid3);
    }

    /**
     * The same dialog, its title and message given as text.
     */
    public Dialog aff_dial(Context context, CharSequence titre, CharSequence message, int resid3) {

        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.cust_dial);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(titre);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        Button db = (Button) dialog.findViewById(R.id.dialog_button);
        // resid3 is a string resource id for the button label.
        db.setText(resid3);
        db.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

        return dialog;
    }
}
