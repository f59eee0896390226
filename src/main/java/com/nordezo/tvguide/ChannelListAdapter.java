/*
 * Shows one channel's guide events as list rows and turns a tap or long-press on a row into
 * lookup, calendar and notification actions. Each row shows the start time, title and description,
 * a coloured bar that marks the event airing now, and a symbol for any notification set on it. A
 * tap or long-press stores the row's position in clickPosition, and the context menu, the tap
 * dialog and onItemSelected all read the event back from that field. So the position has to be
 * stored before any of them run. onItemSelected also reads the channel from the application's data
 * through the static bouquet and channelPos indexes.
 */
package com.nordezo.tvguide;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> {
    /**
     * Events in display order; a row position indexes straight into this list, and getItemCount
     * reads its size, so it has to be assigned before the list is laid out.
     */
    public List<EPGEvent> channelEvents;
    /**
     * Static, so shared by every adapter instance; together with channelPos it picks the channel
     * in the application's epgMultiData, and it is read only by onItemSelected.
     */
    public static int bouquet;
    public static int channelPos;
    /**
     * Adapter position of the row last tapped or long-pressed.
     */
    private int clickPosition;


    public int getClickPosition() {
        return clickPosition;
    }

    public void setClickPosition(int clickPosition) {
        this.clickPosition = clickPosition;
    }

    // Holds the views of one event row
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle, mDescription, mTime, mMark;
        public View mLine;

        public ViewHolder(RelativeLayout v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
            mDescription = v.findViewById(R.id.description);
            mTime = v.findViewById(R.id.time);
            mMark = v.findViewById(R.id.mark);
            mLine = v.findViewById(R.id.line);
        }
    }

    /**
     * The inflated view is cast to RelativeLayout for the holder, so the root of channel_list_item
     * must be a RelativeLayout or this throws ClassCastException; it is inflated unattached
     * because the RecyclerView attaches rows itself.
     */
    @Override
    public ChannelListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_list_item, parent, false);
        return new ViewHolder((RelativeLayout) v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final EPGEvent event = channelEvents.get(position);

        holder.mTitle.setText(event.getTitle());
        holder.mDescription.setText(event.getDescription());
        // "H:mm" gives no leading zero (9:05), unlike the dialog title's "HH:mm" (09:05); both
        // format in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("H:mm");
        final String time = format.format(new Date(event.getStart()));
        holder.mTime.setText(time);
        // Holders are recycled, so the mark is cleared first; without this a row would keep the
        // symbol of the event it showed before.
        holder.mMark.setText("");

        long now = System.currentTimeMillis();
        // Both bounds are strict: an event that starts exactly at now gets the primary colour, not
        // the accent.
        if (event.getStart()< now && event.getEnd()>now) {
            holder.mLine.setBackgroundColor(ContextCompat.getColor(holder.mLine.getContext(), R.color.colorAccent));
        }
        else {
            holder.mLine.setBackgroundColor(ContextCompat.getColor(holder.mLine.getContext(), R.color.colorPrimary));
        }

        // A one-time notification shows its symbol only while the event is still in the future,
        // and marked values other than the three notification constants leave the mark blank.
        if (event.getMarked() > 0 ) {
            if (event.getMarked() == UtilitiesHelper.cNotificationOnce && event.getStart() > now)
                holder.mMark.setText("\u25EF");
            else if (event.getMarked() == UtilitiesHelper.cNotificationDaily)
                holder.mMark.setText(R.string.sDailyAlarm);
            else if (event.getMarked() == UtilitiesHelper.cNotificationWeekly)
                holder.mMark.setText(R.string.sWeeklyAlarm);
        }

        // The menu reads clickPosition rather than the bound position, so it relies on the
        // long-click listener having already stored the row's position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                EPGEvent event = channelEvents.get(clickPosition);
                menu.setHeaderTitle(event.getTitle());
                menu.add(0, MainActivity.m_GoogleLookup, 0, R.string.mGoogleLookup);
                menu.add(0, MainActivity.m_ImdbLookup, 0, R.string.mImdbLookup);
                menu.add(0, MainActivity.m_YoutubeLookup, 0, R.string.mYoutubeLookup);
                menu.add(0, MainActivity.m_WikipediaLookup, 0, R.string.mWikipediaLookup);
                menu.add(0, MainActivity.m_SetEvent, 0, R.string.mSetEvent);
                if (event.getMarked()>0) menu.add(0, MainActivity.m_SetNotification, 0, R.string.mEditNotification);
                else menu.add(0, MainActivity.m_SetNotification, 0, R.string.mSetNotification);
            }});


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is read at click time instead of the position
                // captured at bind, since rows can move after binding.
                final int position = holder.getAdapterPosition();
                setClickPosition(position);
                showAlertDialog(v.getContext(), v);

            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d("programa", "longClick "+ holder.getAdapterPosition());
                final int position = holder.getAdapterPosition();
                setClickPosition(position);
                // Returning false leaves the long-press unhandled, so the view goes on to build
                // the context menu set above, after clickPosition is already stored.
                return false;
            }
        });
    }

    /**
     * Builds a list dialog of six action rows followed by the event description, and passes the
     * index of the tapped row unchanged to onItemSelected as its item id.
     */
    private void showAlertDialog(final Context context, final View view) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // the last row holds the description, shown greyed out
                if (position == 6)
                    textView.setTextColor(Color.GRAY);
                else
                    textView.setTextColor(Color.BLACK);
                return view;
            }
        };

        EPGEvent event = channelEvents.get(clickPosition);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        arrayAdapter.add(context.getResources().getString(R.string.mGoogleLookup));
        arrayAdapter.add(context.getResources().getString(R.string.mImdbLookup));
        arrayAdapter.add(context.getResources().getString(R.string.mYoutubeLookup));
        arrayAdapter.add(context.getResources().getString(R.string.mWikipediaLookup));
        arrayAdapter.add(context.getResources().getString(R.string.mSetEvent));
        // The sixth label depends on whether the event already carries a notification, which
        // matches the context menu.
        if (event.getMarked()>0) arrayAdapter.add(context.getResources().getString(R.string.mEditNotification));
        else arrayAdapter.add(context.getResources().getString(R.string.mSetNotification));
        arrayAdapter.add(event.getDescription());

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        final String time = format.format(new Date(event.getStart()));
        // For an event starting at 9:05 titled "News" the title reads "[09:05] News".
        builder.setTitle("[" + time + "] " + event.getTitle())
            .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onItemSelected(which, context, view);
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Compares itemId with the MainActivity menu constants and runs the matching lookup or action
     * on the event at clickPosition; it returns true whether or not anything matched.
     */
    public boolean onItemSelected(int itemId, Context context, View v) {

        // The channel comes from application-wide data via the static indexes, not from
        // channelEvents; its id and name are used only by the notification dialog.
        EPGChannel currChannel = ((MyApplication) context.getApplicationContext()).epgMultiData.get(bouquet).getChannel(channelPos);
        String channelID = currChannel.getChannelID();
        String name = currChannel.getName();

        EPGEvent event = channelEvents.get(clickPosition);

        if (itemId == MainActivity.m_GoogleLookup) {
            Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, event.getTitle());
            // If no activity handles a web search, the exception is swallowed and the tap does
            // nothing.
            try {
                context.startActivity(searchIntent);
            } catch (ActivityNotFoundException e) {
                // no web search app available
            }
        } else if (itemId == MainActivity.m_ImdbLookup) {
            // The title is URI-encoded so spaces and symbols survive the imdb: query.
            Uri uri = Uri.parse("imdb:///find/?q=" + Uri.encode(event.getTitle()));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager manager = context.getPackageManager();
            // resolveActivity returns null when no installed app handles the imdb: URI; in that
            // case it falls back to a web search limited to imdb.com.
            if (manager.resolveActivity(i, 0) != null)
                    context.startActivity(i);
            else {
                Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                searchIntent.putExtra(SearchManager.QUERY, "site:imdb.com " + event.getTitle());
                context.startActivity(searchIntent);
            }
        } else if (itemId == MainActivity.m_YoutubeLookup) {
            Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
            // setPackage limits the search to the YouTube app; if that app can't resolve it, a
            // site-limited web search is used instead.
            searchIntent.setPackage("com.google.android.youtube");
            searchIntent.putExtra(SearchManager.QUERY, event.getTitle());
            searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager manager = context.getPackageManager();
            if (manager.resolveActivity(searchIntent, 0) != null)
                    context.startActivity(searchIntent);
                else
                {
                    searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                    searchIntent.putExtra(SearchManager.QUERY, "site:youtube.com " + event.getTitle());
                    context.startActivity(searchIntent);
                }
        } else if (itemId == MainActivity.m_WikipediaLookup) {
            Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, "site:wikipedia.com " + event.getTitle());
            context.startActivity(searchIntent);
        } else if (itemId == MainActivity.m_SetEvent) {
            // The calendar entry gets the event's title and times with an empty description.
            UtilitiesHelper.addEventToCalendar(event.getTitle(), "", event.getStart(), event.getEnd(), context);
        } else if (itemId == MainActivity.m_SetNotification) {
            // This adapter is passed in along with the event and channel details; the
            // notification-type dialog receives the adapter itself.
            UtilitiesHelper.SelectNotificationTypeDialog(context, v, null, this, event, bouquet, channelID, name);
        }
        return true;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return channelEvents.size();
    }
}
