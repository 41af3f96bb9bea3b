/*
 * Lists one stop as a section: row 0 is a bold header with the stop's name, and each following row
 * shows one Departure with its route icon, route name, destination and next two times. Before
 * showing times, bindView removes stamps from the front of the departure's time list that lie too
 * far before the snapshot taken by resetRows, so the owner calls resetRows before asking the list
 * to redraw. The two row kinds are reported as separate view types, so recycling never hands a
 * header view to a departure row.
 */
package com.eldevel.itransit.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataFormatter;
import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Departure;
import com.eldevel.itransit.common.data.Route;
import com.eldevel.itransit.common.data.Stop;

import java.util.Calendar;
import java.util.Date;

/**
 * An adapter that shows the name of a stop followed by its departures.
 */
class DepartureAdapter extends BaseAdapter implements android.widget.ListAdapter {
    private final boolean[] rowValid;
    private final LayoutInflater inflater;
    private final Stop stop;
    private final DataProvider dataProvider;
    private final Context context;
    private Calendar now;
    /**
     * Reused by bindView for each time comparison instead of a new Calendar per stamp.
     */
    private Calendar departureTime = Calendar.getInstance();

    public DepartureAdapter(DataProvider dataProvider, Context context, Stop stop) {
        this.dataProvider = dataProvider;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.stop = stop;

        // One slot per row, the header included.
        rowValid = new boolean[stop.departures.size() + 1];
        resetRows();
    }

    @Override
    public String toString() {
        return "Adapter@" + stop.toString();
    }

    /** Marks all rows valid and takes the current time. */
    public final void resetRows() {
        for (int i = 0; i < rowValid.length; i++) {
            rowValid[i] = true;
        }
        // All binds until the next reset compare against this one instant.
        now = Calendar.getInstance();
    }

    @Override
    public int getCount() {
        // The extra row is the stop header.
        return stop.departures.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 yields the Stop itself; position p yields departure p - 1.
        return position == 0 ? stop : stop.departures.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            TextView textView;
            // A recycled header arrives as a TextView and is reused as is; anything else gets a
            // freshly styled one.
            if (convertView instanceof TextView) {
                textView = (TextView) convertView;
            } else {
                textView = new TextView(context);
                textView.setTextSize(16);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setTextColor(Color.BLACK);
                textView.setPadding(4, 0, 0, 0);
                textView.setBackgroundResource(R.drawable.c);
                convertView = textView;
            }
            rowValid[0] = true;
            bindView(0, convertView);
        } else {
            // A departure row's inflated root is expected to be a LinearLayout; only a new
            // inflation gets a fresh holder.
            if (!(convertView instanceof LinearLayout)) {
                rowValid[position] = true;
                convertView = inflater.inflate(R.layout.d, null);
                DepartureHolder holder = new DepartureHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.ao);
                holder.routeName = (TextView) convertView.findViewById(R.id.R);
                holder.destinationName = (TextView) convertView.findViewById(R.id.Q);
                holder.firstTime = (TextView) convertView.findViewById(R.id.f);
                holder.secondTime = (TextView) convertView.findViewById(R.id.g);
                convertView.setTag(holder);
            }
            bindView(position, convertView);
        }

        return convertView;
    }

    /**
     * Binds the data to a row. The row has to be created.
     *
     * @param position the position of the row to be populated.
     * @param view     the view created.
     */
    private void bindView(int position, View view) {
        if (position == 0) {
            if (view instanceof TextView) {
                ((TextView) view).setText(stop.getName());
            }
        } else {
            Departure departure = stop.departures.get(position - 1);
            Route route = departure.route;
            DepartureHolder holder = (DepartureHolder) view.getTag();
            // A view without a holder is logged and left unbound instead of failing.
            if (holder != null) {
                holder.icon.setImageBitmap(ImageProvider.getIcon(route.lineType));
                holder.routeName.setText(route.name);
                holder.destinationName.setText(dataProvider.getString(R.string.g) + departure.destination.name);
                holder.destinationName.setSelected(true);

                // Filter out old stamps
                while (departure.times.size() > 0) {
                    Date stamp = departure.times.get(0);
                    departureTime.setTime(stamp);
                    // A minutesBetween result of -4 drops the stamp and -3 keeps it; the loop
                    // stops at the first stamp kept, so only leading stamps are checked.
                    if (DataFormatter.minutesBetween(now, departureTime) < -3) {
                        // Removes from departure.times itself, so a dropped stamp is gone for
                        // every later bind.
                        departure.times.remove(0);
                    } else {
                        break;
                    }
                }

                // Fewer than two remaining stamps leave the missing time fields empty.
                String time1 = departure.times.size() > 0
                        ? dataProvider.formatter.formatDeparture(departure.times.get(0))
                        : "";
                String time2 = departure.times.size() > 1
                        ? dataProvider.formatter.formatDeparture(departure.times.get(1))
                        : "";
                holder.firstTime.setText(time1);
                holder.secondTime.setText(time2);
            } else {
                Log.e("iTransit", "Holder is null for " + stop + " " + position + " " + view);
            }

        }
    }

    /**
     * Caches the departure row's child views in the row tag.
     */
    static class DepartureHolder {
        ImageView icon;
        TextView routeName;
        TextView destinationName;
        TextView firstTime;
        TextView secondTime;
    }
}
