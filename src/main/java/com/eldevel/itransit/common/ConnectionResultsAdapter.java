/*
 * Turns each suggested Journey into one list row showing the time span, duration, the first riding
 * line, the final station and a strip of mode icons with line names. getView recycles rows through
 * a JourneyHolder kept in the view tag, picks the first and last non-walking parts, and rebuilds
 * the icon strip on every bind. The shared formatter is taken from DataProvider when the adapter
 * is built.
 */
package com.eldevel.itransit.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldevel.itransit.common.data.ApiDeparture;
import com.eldevel.itransit.common.data.DataFormatter;
import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Journey;
import com.eldevel.itransit.common.data.LineType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An adapter containing suggested journeys
 */
public class ConnectionResultsAdapter
        extends BaseAdapter
        implements android.widget.ListAdapter {

    private final LayoutInflater inflater;
    private final List<Journey> journeys;
    private DataFormatter formatter;
    private Context context;

    public ConnectionResultsAdapter(Context context, List<Journey> journeys) {
        this.inflater = LayoutInflater.from(context);
        this.journeys = journeys;
        // Requires DataProvider to be initialized before the adapter is created.
        formatter = DataProvider.getInstance().formatter;
        this.context = context;
    }

    @Override
    public int getCount() {
        return journeys.size();
    }

    @Override
    public Object getItem(int position) {
        return journeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        JourneyHolder holder;
        Journey journey;
        // Only newly inflated rows look up their child views; recycled rows reuse the holder
        // stored as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.j, null);
            holder = new JourneyHolder();

            holder.timeText = (TextView) convertView.findViewById(R.id.H);
            holder.durationText = (TextView) convertView.findViewById(R.id.E);
            holder.lineText = (TextView) convertView.findViewById(R.id.F);
            holder.destinationText = (TextView) convertView.findViewById(R.id.G);
            holder.iconsLayout = (LinearLayout) convertView.findViewById(R.id.I);
            convertView.setTag(holder);
        } else {
            holder = (JourneyHolder) convertView.getTag();
        }
        // Bind data
        journey = journeys.get(position);
        int count = journey.parts.size();
        Journey.Part firstPart;
        Journey.Part lastPart;
        // A one-part journey uses that part for both ends, even if it is a walk.
        if (count == 1) {
            firstPart = lastPart = journey.parts.get(0);
        } else {
            // Skip walking parts at both ends
            int sp = 0;
            // For parts WALK, BUS, TRAM, WALK this yields sp = 1 and ep = 2, so the row starts at
            // the bus and ends at the tram's end station.
            while (sp < count && journey.parts.get(sp).line.type == LineType.WALK) {
                sp++;
            }
            firstPart = journey.parts.get(sp);
            int ep = count - 1;
            while (ep >= 0 && journey.parts.get(ep).line.type == LineType.WALK) {
                ep--;
            }
            lastPart = journey.parts.get(ep);
        }
        // The start time is the first time of the first departure of the first riding part.
        ApiDeparture departure = firstPart.line.departures.get(0);
        Date timeStamp = departure.times.get(0);

        Calendar endTime = Calendar.getInstance();
        endTime.setTime(timeStamp);
        // The end time adds the journey duration in minutes, so a 10:05 start with duration 37
        // shows 10:05 - 10:42.
        endTime.add(Calendar.MINUTE, journey.duration);

        String time = DataFormatter.formatTime(timeStamp) + " - " +
                DataFormatter.formatTime(endTime.getTime());

        holder.timeText.setText(time);
        holder.durationText.setText(formatter.formatDuration(journey.duration));

        holder.lineText.setText(departure.line.name);
        holder.destinationText.setText(lastPart.endStation.name);

        // Cleared first because a recycled row still holds the icons of the journey it showed
        // before.
        holder.iconsLayout.removeAllViews();
        for (Journey.Part part : journey.parts) {
            // Walking parts get an icon only when the journey is a single part; otherwise only
            // riding parts appear.
            if (count == 1 || (part.line.type != LineType.WALK))  {
                LinearLayout root = holder.iconsLayout;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                ImageView icon = new ImageView(context);
                icon.setImageBitmap(ImageProvider.getIcon(part.line.type));
                icon.setAdjustViewBounds(true);

                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

                float density = metrics.density;
                // Caps the icon at 24 dp; at density 1.5 that is 36 pixels.
                icon.setMaxWidth((int)(24.0f * density));
                icon.setMaxHeight((int)(24.0f * density));
                root.addView(icon, params);
                // Walking icons get no name label.
                if (part.line.type != LineType.WALK) {
                    TextView text = new TextView(context);
                    text.setText(part.line.name);
                    text.setTypeface(text.getTypeface(), Typeface.BOLD);
                    text.setPadding(3, 0, 6, 0);
                    root.addView(text, params);
                }
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views so binding skips findViewById.
     */
    static class JourneyHolder {
        TextView timeText;
        TextView durationText;
        TextView lineText;
        TextView destinationText;
        LinearLayout iconsLayout;
    }
}
