/*
 * ListPreference that builds its dialog body as a new ListView backed by an ArrayAdapter with the
 * platform single-choice row layout, and re-applies its own entries and entry values while doing
 * so. It also holds a DialogFragment that builds a message dialog with OK and Cancel buttons whose
 * handlers do nothing, so either button only closes it.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

class PWListPreference extends ListPreference {
    /**
     * Context from the constructor, kept alongside getContext, which is what the methods here use.
     */
    Context mContext;

    public PWListPreference(Context context)
    {
        super(context);
        mContext = context;
    }

    public PWListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected View onCreateDialogView()
    {
        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter());
        this.setEntries(entries());
        this.setEntryValues(entryValues());

        return listView;
    }

    private ListAdapter adapter() {
        return new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);
    }

    private CharSequence[] entries() {
        return this.getEntries();
    }

    private CharSequence[] entryValues() {
        return this.getEntryValues();
    }


    public static class PasswordDialogFragment extends DialogFragment {
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message and button labels come from string resources. An AlertDialog button
            // closes the dialog after its listener runs, so both choices simply dismiss it.
            builder.setMessage(R.string.opt_calendar_password_title)
                    .setPositiveButton(R.string.def_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(R.string.def_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
