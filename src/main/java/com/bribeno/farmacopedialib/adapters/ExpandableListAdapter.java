/*
 * Adapts a list of titles and a map from each title to its texts for an ExpandableListView. Group
 * positions index groupTitles, and each child lookup first finds the title at the group position,
 * then indexes that title's list. Rows are inflated from one group layout and one child layout the
 * first time they are needed. Recycled rows get back their ViewHolder from the view tag, so only
 * setText runs for them. Ids are plain positions and are reported as not stable, and no child can
 * be selected.
 */
package com.bribeno.farmacopedialib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bribeno.farmacopedialib.R;

import java.util.List;
import java.util.Map;

/**
 * Acordeon: cada grupo es un titulo y sus hijos son los textos de ese titulo.
 * Accordion: each group is a title, its children are the texts stored under that title.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    Context context;
    /**
     * The order of this list fixes the group positions.
     */
    List<String> groupTitles;
    /**
     * Every title in groupTitles needs an entry here: for a missing title, get returns null and
     * getChildrenCount or getChild throw NullPointerException.
     */
    Map<String, List<String>> groupChildren;

    /**
     * The list and map are kept as given, not copied, so later edits to them reach the adapter,
     * which does not notify the view by itself.
     */
    public ExpandableListAdapter(Context context, List<String> groupTitles, Map<String, List<String>> groupChildren) {
        this.context = context;
        this.groupTitles = groupTitles;
        this.groupChildren = groupChildren;
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: with titles ["Indicaciones", "Contraindicaciones"], groupPosition 1 looks up
        // "Contraindicaciones" and returns the size of its list.
        return groupChildren.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupChildren.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is just the position, so it changes whenever titles are inserted or removed
        // before it.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups (child 0 of every group has id 0), which fits
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // TextView looked up once.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_expandable_group, null);

            holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.lblListHeader);

            // The holder is stored in the tag so the else branch can skip findViewById on reuse.
            convertView.setTag(holder);

        } else {

            // A recycled view still carries the holder set when it was inflated above.
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast holds because getGroup returns an element of the List<String> of titles.
        holder.text.setText((String) getGroup(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_expandable_item, null);

            holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.lblListItem);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // getChild goes through the same title-then-list lookup as getChildrenCount, so it throws
        // under the same missing-title condition.
        holder.text.setText((String) getChild(groupPosition, childPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // With false, taps on child rows are not treated as selections, so the accordion only
        // expands and collapses.
        return false;
    }


    // La clase ViewHolder guarda la referencia al texto de la fila para reutilizarla.
    // ViewHolder keeps the row's text view so recycled rows skip findViewById.
    static class ViewHolder {

        /**
         * Filled once, when the row is inflated, and read again on every reuse.
         */
        public TextView text;
    }
}
