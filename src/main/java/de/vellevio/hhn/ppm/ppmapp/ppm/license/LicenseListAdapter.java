/*
 * Supplies list rows from a list of LicenseEntry objects, one row per entry, with the item id
 * equal to its position. getView inflates the row layout only when no view is handed in, and
 * stores the row's two TextViews in a ViewHolder set as the view's tag, so reused rows skip the
 * findViewById lookups. The adapter keeps the caller's list reference rather than a copy.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm.license;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.vellevio.hhn.ppm.ppmapp.R;

import java.util.ArrayList;

public class LicenseListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<LicenseEntry> listData;

    public LicenseListAdapter(Context context, ArrayList<LicenseEntry> listData) {
        this.listData = listData;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A non-null convertView was made by this method earlier and already carries a ViewHolder
        // tag, so only its texts are refilled.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_license_rowlayout, null);
            holder = new ViewHolder();
            holder.headlineView = convertView.findViewById(R.id.title);
            holder.licenseInfoView = convertView.findViewById(R.id.licenseinfo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.headlineView.setText(listData.get(position).getTitle());
        // The license text always gets a fixed "By, " prefix, so an entry with licenseInfo "MIT"
        // shows "By, MIT".
        holder.licenseInfoView.setText("By, " + listData.get(position).getLicenseInfo());

        return convertView;
    }

    static class ViewHolder {
        TextView headlineView;
        TextView licenseInfoView;
    }
}
