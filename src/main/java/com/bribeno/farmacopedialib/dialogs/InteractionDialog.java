/*
 * Dialog that shows a title and an HTML detail text, which AccordionParser splits into extra-info
 * text and an expandable list of sections. onCreate loads the layout, binds the views, fills them,
 * expands every group and only then installs the expand listener.
 */
package com.bribeno.farmacopedialib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.ExpandableListAdapter;
import com.bribeno.farmacopedialib.fragments.FarmacopediaFragment;
import com.bribeno.farmacopedialib.utils.AccordionParser;
import com.bribeno.farmacopedialib.utils.CLog;

public class InteractionDialog extends FarmacopediaDialog {
    TextView txtTitle;
    ExpandableListView expListView;
    TextView lblExtraInfo;
    private Context context;

    String title;
    String detail;

    ExpandableListAdapter listAdapter;

    public InteractionDialog(Context context, FarmacopediaFragment fragment, FragmentManager fm, String title, String detail) {
        super(context, fm);

        this.context = context;

        this.title = title;
        this.detail = detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_interaction);

        setTitle(R.string.interaction);

        // Views must be bound before displayInfo, which writes to them and hands expListView to
        // the parser.
        getViews();

        displayInfo();

        expandList();

        // Set after expandList, so opening all groups by default collapses none of them.
        setExpandableListViewEvents();
    }

    /**
     * Each lookup runs only while its field is still null, so repeated calls keep the first bound
     * views.
     */
    private void getViews()
    {
        if (txtTitle == null) {
            txtTitle = findViewById(R.id.txtTitle);
        }

        if (expListView == null) {
            expListView = findViewById(R.id.lvExp);
        }

        if (lblExtraInfo == null) {
            lblExtraInfo = findViewById(R.id.lblExtraInfo);
        }
    }

    private void setExpandableListViewEvents()
    {
        // Collapse the previously expanded group when another one expands
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Kept across events inside this listener; -1 until the first expansion is seen.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup)
                    expListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });
    }

    private void displayInfo()
    {
        if (txtTitle != null)
            txtTitle.setText(title);

        if (detail != null && !detail.equals("")) {
            if (lblExtraInfo != null)
                lblExtraInfo.setText(Html.fromHtml(AccordionParser.getExtraInfo(detail)));

            // The parser builds the adapter for expListView from the detail; an adapter with no
            // groups counts as none, so the list is detached and expandList expands nothing.
            listAdapter = AccordionParser.displayAccordion(context, expListView, detail);

            if (listAdapter == null || listAdapter.getGroupCount() == 0) {
                listAdapter = null;
                expListView.setAdapter(listAdapter);
            }
        } else {
            // For null or empty detail only the no-info message is shown and listAdapter stays
            // null.
            lblExtraInfo.setText(context.getString(R.string.no_info));
        }
    }


    private void expandList() {
        //Expand the list by default
        if (listAdapter != null) {
            // With 3 groups, groups 0, 1 and 2 are opened.
            for (int i = 0; i < listAdapter.getGroupCount(); i++)
                expListView.expandGroup(i);
        } else
            CLog.v(DEBUG_TAG, "ListAdpater null");
    }

}
