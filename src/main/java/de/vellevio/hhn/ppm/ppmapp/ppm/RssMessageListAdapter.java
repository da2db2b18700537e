/*
 * Turns RssMessage objects into list rows with a title and an icon. The items are copied into the
 * array data, which getView reads and RssFragment's click handler indexes by position. A bracketed
 * category prefix in the title picks the icon, and the read flag picks the plain or "new" icon and
 * the typeface.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import de.vellevio.hhn.ppm.ppmapp.R;

import java.util.List;

public class RssMessageListAdapter extends ArrayAdapter<RssMessage> {

	/**
	 * Cast to Activity in getView, so it must be an activity.
	 */
	Context context;
	int layoutResourceId;
	RssMessage data[] = null;
	private LayoutInflater mInflater;
	Typeface typeface;

	public RssMessageListAdapter(Context context, int layoutResourceId,
								 List<RssMessage> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data.toArray(new RssMessage[data.size()]);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A new row is inflated only when no recycled row is offered.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			row.setTag(data[position].link);
		}

		String title = data[position].title;
		String category;

		// titles start with a "[X]" category prefix
		try {
			// "[J] Job offer" gives category "J" and title "Job offer" plus a newline. With no ']'
			// indexOf is -1, substring(1, -1) throws and the category becomes "U", title
			// unchanged; a null title also ends there.
			category = title.substring(1, title.indexOf(']'));
			title = title.substring(title.indexOf(']') + 1).trim() + "\n ";
		} catch (Exception e) {
			category = "U";
		}

		TextView textView = row.findViewById(R.id.textViewForList);
		textView.setText(title);

		ImageView icon = row.findViewById(R.id.imageViewForList);

		// J uses the job icon and T the calendar icon, anything else the news icon; unread items
		// use the _new variants in bold italic.
		if (data[position].read) {
			if (category.equals("J")) {
                icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.job, null));
			} else if (category.equals("T")) {
                icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.cal, null));
			} else {
                icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.news, null));
			}
			textView.setTypeface(null, Typeface.NORMAL);
		} else {
			if (category.equals("J")) {
                icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.job_new, null));
			} else if (category.equals("T")) {
                icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.cal_new, null));
			} else {
                icon.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.news_new, null));
			}
			textView.setTypeface(null, Typeface.BOLD_ITALIC);
		}

		return row;
	}
}
