/*
 * Supplies reason rows, held as key/label tuples, to a list widget. Items are staged through
 * setNewItems and appear only after refresh copies them into the list that getCount, getItem,
 * getItemId and getView read.
 */
package com.renvarix.encuentra24.ads.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Tuple;

import java.util.ArrayList;
import java.util.List;

public class ReasonAdapter extends BaseAdapter {

    /**
     * The list every read method uses. Only refresh changes it.
     */
    private final List<Tuple<String, String>> items = new ArrayList<>();
    /**
     * Staged list, held by reference, so later changes to the caller's list are picked up at the
     * next refresh.
     */
    private List<Tuple<String, String>> newItems = new ArrayList<>();

    private static class ViewHolder {
        TextView label;
    }

    public ReasonAdapter(Context context) {
    }

    public void setNewItems(List<Tuple<String, String>> newItems) {
        this.newItems = newItems;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getTupleAt(i);
    }

    public Tuple getTupleAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is the hash of the tuple's first element, so tuples with equal keys share an id.
        return items.get(i).getX().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row is reused only when its tag holds a ViewHolder. Otherwise a new row is
        // inflated.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reason, parent, false);
            holder = new ViewHolder();
            holder.label = convertView.findViewById(R.id.tv_item_reason_text);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Tuple<String, String> reason = getTupleAt(position);
        // The row shows the tuple's second element, capitalized.
        holder.label.setText(StringUtils.capitalize(reason.getY()));

        return convertView;
    }

    public void refresh() {
        items.clear();
        items.addAll(newItems);
    }
}
