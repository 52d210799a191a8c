/*
 * Dialog that lists comma-separated phone numbers and reports the tapped one to the host fragment
 * through OnPhoneNumberSelectedListener, then closes. The fragment is cast to the listener in the
 * constructor, and the trimmed numbers are kept in a field so a tapped position maps back to its
 * string.
 */
package com.bribeno.farmacopedialib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.fragments.FarmacopediaFragment;

public class PhoneListDialog extends FarmacopediaDialog {

    public interface OnPhoneNumberSelectedListener
    {
        void onPhoneNumberSelected(String phone_number);
    }

    ListView lvPhones;

    OnPhoneNumberSelectedListener mCallback;

    /**
     * Trimmed numbers in display order; the adapter and the click handler both index this array.
     */
    String[] values;    // value for select
    private String phoneNumbers;

    private Context context;

    public PhoneListDialog(Context context, FarmacopediaFragment fragment, String phoneNumbers) {
        super(context);

        this.context = context;

        // A fragment without the interface fails here at construction, not on the first tap, with
        // its own description in the message.
        try {
            // Instantiate the OnPhoneNumberSelectedListener so we can send events to the host
            mCallback = (OnPhoneNumberSelectedListener) fragment;
        } catch (ClassCastException e) {
            // The fragment doesn't implement the interface, throw exception
            throw new ClassCastException(fragment.toString()
                    + " must implement OnPhoneNumberSelectedListener");
        }

        this.phoneNumbers = phoneNumbers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone_call);

        setTitle(R.string.call_to);

        getViews();

        setListViewEvents();

        displayList();
    }

    private void getViews()
    {
        lvPhones = findViewById(R.id.lvPhones);
    }

    private void displayList()
    {
        // "555 1234, 555 9876" gives two entries, the second without its leading space; a string
        // with no comma gives one entry.
        values = phoneNumbers.split(",");
        for (int i=0; i<values.length; i++)
        {
            values[i] = values[i].trim();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1 , android.R.id.text1, values);
        lvPhones.setAdapter(adapter);
    }

    private void setListViewEvents()
    {
        lvPhones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes values directly because the adapter was built from the same
                // array.
                mCallback.onPhoneNumberSelected ( values[ position ]);

                dismiss();
            }
        });
    }

}
