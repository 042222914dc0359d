/*
 * Adapts a list of MessageInfo, shared with the caller, to ListView rows inflated from
 * feedback_item_message. Sorting happens only inside notifyDataSetChanged. The caller's list is
 * therefore reordered in place, and it shows in its original order until the first notify.
 */
package com.jalrodex.about.feedback;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrodex.about.R;
import com.jalrodex.about.feedback.user.MessageInfo;

import java.util.Collections;
import java.util.List;

/** The feedback history: the user's own messages and the server's replies, newest first; unread replies in bold. */
public class MessageAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<MessageInfo> mList;

    public MessageAdapter(Context context, List<MessageInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts by getTimeLong, newest first. Entries whose time is missing or can't be parsed
        // count as 0 and sink to the end.
        Collections.sort(mList, (a, b) -> Long.compare(b.getTimeLong(), a.getTimeLong()));
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public MessageInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever sorting reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each value that varies from row to row (texts, typeface, gravity)
        // is set again on every call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.feedback_item_message, parent, false);
        MessageInfo mi = getItem(position);
        // Source 0 marks the user's own message; any other value is shown as a reply.
        boolean own = mi.getSource() == 0;
        TextView time = view.findViewById(R.id.feedback_item_time);
        TextView message = view.findViewById(R.id.feedback_item_message);
        time.setText(mContext.getString(own ? R.string.feedback_me : R.string.feedback_reply) + "  " + mi.getTime());
        message.setText(mi.getMessage());
        // The bold or normal style is reset on each call, so a recycled row never keeps the style
        // of its previous message.
        message.setTypeface(null, mi.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        time.setGravity(own ? Gravity.END : Gravity.START);
        message.setGravity(own ? Gravity.END : Gravity.START);
        return view;
    }
}
