/*
 * Renders chat messages for a room as one styled text line each, taken from a list held by
 * reference. A message whose user name is the marker "*#*" is shown as system text: its first
 * bracket pair is removed and the text it enclosed becomes a coloured link. Any other message is
 * shown as "name: text", with the name clickable and "name: " coloured. Tapping a link opens the
 * user-info screen for that message's user id through IntentUtil.
 */
package com.melnotra.melnotra_zh.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.model.socket.PlayLineSocketModel;
import com.melnotra.melnotra_zh.utils.IntentUtil;

import java.util.List;

public class LineRoomMessageAdapter extends RecyclerView.Adapter<LineRoomMessageAdapter.ViewHolder> {
    private Context mContext;
    private List<PlayLineSocketModel> mMessages;

    public LineRoomMessageAdapter(Context context, List<PlayLineSocketModel> messages) {
        mContext = context;
        mMessages = messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_line_room_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The user id is a string parsed with Integer.valueOf. A non-numeric id throws
        // NumberFormatException, which is caught and printed, so the tap does nothing.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    IntentUtil.startUserInfoActivity(mContext, Integer.valueOf(mMessages.get(position).getUserId()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        // System message: the text between "[" and "]" becomes the clickable, highlighted part
        if ("*#*".equals(mMessages.get(position).getUserName())) {
            String message = mMessages.get(position).getMessage();
            // Worked example for "Hi [Bob] joined": the "[" is at index 3, res is "Hi Bob]
            // joined", the "]" is at index 6, res2 is "Hi Bob joined", and the span 3 to 6 covers
            // "Bob".
            int startPosition = message.indexOf("[");
            String res = message.replace("[", "");
            int endPosition = res.indexOf("]");
            String res2 = res.replace("]", "");
            SpannableString spannableString = new SpannableString(res2);
            // With no "[" the start is -1, and with no "]" the end is -1, below the start. In
            // either case the stripped text is shown with no styling.
            if (startPosition >= 0 && endPosition >= startPosition && endPosition <= res2.length()) {
                spannableString.setSpan(clickableSpan, startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Paints the range in the link colour with underlining turned off, over the same
                // range as the clickable span.
                spannableString.setSpan(new NoUnderlineSpan(), startPosition, endPosition, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_style_color)),
                        startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            holder.mTxtMessage.setMovementMethod(LinkMovementMethod.getInstance());
            holder.mTxtMessage.setText(spannableString);
        } else {
            SpannableString spannableString = new SpannableString(mMessages.get(position).getUserName() + ": " + mMessages.get(position).getMessage());
            // Only the name is clickable, but the colour covers two more characters so that ": "
            // matches. For the name "Ann", the click range is 0 to 3 and the colour range is 0 to
            // 5.
            spannableString.setSpan(clickableSpan, 0, mMessages.get(position).getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new NoUnderlineSpan(), 0, mMessages.get(position).getUserName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_style_color)),
                    0, mMessages.get(position).getUserName().length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.mTxtMessage.setMovementMethod(LinkMovementMethod.getInstance());
            holder.mTxtMessage.setText(spannableString);
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTxtMessage;

        public ViewHolder(View itemView) {
            super(itemView);

            mTxtMessage = itemView.findViewById(R.id.item_line_room_txt_message);
        }
    }


    /**
     * Overrides the underline style so that the paint takes the link colour and draws no
     * underline.
     */
    class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
}
