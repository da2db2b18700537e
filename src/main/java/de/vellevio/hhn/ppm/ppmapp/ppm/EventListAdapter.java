/*
 * Binds a list of calendar events to row views. Each row shows the summary, start date, time
 * range, location and description. It also hands the date and times to the row's EventCellView so
 * it can draw the current-time marker. The events are copied into an array at construction, and
 * recycled row views passed in by the list are refilled instead of being inflated again.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.vellevio.hhn.ppm.ppmapp.R;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class EventListAdapter extends ArrayAdapter<iCalEvent> {

    Typeface typeface;
    int layoutResourceId;
    Context context;
    iCalEvent[] data = null;
    DateFormat dfDate = new java.text.SimpleDateFormat("dd.MM.yyyy");
    DateFormat dfTime = new java.text.SimpleDateFormat("HH:mm");
    private LayoutInflater inflater;

    public EventListAdapter(Context context, int resource, List<iCalEvent> objects) {
        super(context, resource, objects);

        this.layoutResourceId = resource;
        this.context = context;
        // getView reads only this snapshot, so events added to the list afterwards are not seen
        // here.
        this.data = objects.toArray(new iCalEvent[objects.size()]);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // This cast requires the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            try {
                view = inflater.inflate(layoutResourceId, parent, false);
                // The tag is set only on newly inflated rows, so a recycled row keeps the stamp of
                // the event it was first created for.
                view.setTag(data[position].dtstamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String summary = data[position].summary;
        TextView textView = view.findViewById(R.id.txtICALTitle);
        textView.setText(summary);
        TextView txtDt = view.findViewById(R.id.txtICALDate);
        TextView txtTm = view.findViewById(R.id.txtICALTime);
        EventCellView evt = view.findViewById(R.id.cellViewSurface);

        txtDt.setText(dfDate.format(data[position].dtstart));
        // For example, a start at 09:30 and an end at 11:00 show "09:30 bis 11:00".
        txtTm.setText(dfTime.format(data[position].dtstart) + " bis " + dfTime.format(data[position].dtend));

        // These strings use the same dd.MM.yyyy and HH:mm patterns that EventCellView parses, and
        // invalidate forces the reused cell to redraw with them.
        evt.dateStr = dfDate.format(data[position].dtstart);
        evt.fromStr = dfTime.format(data[position].dtstart);
        evt.toStr = dfTime.format(data[position].dtend);
        evt.invalidate();

        TextView textDesc = view.findViewById(R.id.txtICALDescription);
        textDesc.setTypeface(null, Typeface.BOLD_ITALIC);
        // The location comes first, followed by one line per description part, each ending in a
        // newline.
        String descDta = data[position].location + "\n";
        // description contains escaped "\n" sequences as line separators
        for (String line : data[position].description.split("\\\\n")) {
            descDta += line + "\n";
        }
        textDesc.setText(descDta);
        return view;
    }
}
