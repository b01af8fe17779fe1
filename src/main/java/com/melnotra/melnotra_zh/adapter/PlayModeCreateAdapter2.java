/*
 * Backs a RecyclerView that edits a play-mode sequence kept in a caller-owned list of
 * PlayModeItemModel, with two row kinds chosen by getSingle(): single items (value 1), numbered 1,
 * 2, 3... in list order, and cycle items whose start and end refer to those numbers and which
 * carry a repeat count. Each full bind rebuilds a row's listeners so that its text fields, pickers
 * and delete button write straight back into the model at that position. Deleting goes through
 * removeItem, which calls initData to renumber the singles and pull each cycle's bounds down to
 * the singles that come before it. A payload bind only repaints the error backgrounds and asks
 * mHandler to restore the item background one second later. The product type held by MyApplication
 * decides which extra fields a single row shows.
 */
package com.melnotra.melnotra_zh.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.dialog.CountPickerDialog;
import com.melnotra.melnotra_zh.dialog.NumberPickerDialog;
import com.melnotra.melnotra_zh.model.PlayModeItemModel;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;

import java.util.List;
import java.util.regex.Pattern;

public class PlayModeCreateAdapter2 extends RecyclerView.Adapter<PlayModeCreateAdapter2.ViewHolder> {

    /**
     * Used to inflate rows and to build dialogs; the click handlers cast it to Activity, so it
     * must be one.
     */
    private Context mContext;
    /**
     * Held by reference, not copied: every edit made through the rows lands in the caller's list,
     * and getItemCount reads its size.
     */
    private List<PlayModeItemModel> mList;
    /**
     * Count of singles added through addSingle minus singles removed through removeItem; it
     * supplies the next serial number and the value of getmSerialId.
     */
    private int mSerialId;
    /**
     * May be null; when set, it is told when a removal leaves the list empty.
     */
    private OnDeleteEmptyListener mOnDeleteEmptyListener;

    /**
     * The counter starts at 0 whatever the given list holds, so single items already in the list
     * are not counted.
     */
    public PlayModeCreateAdapter2(Context context, List<PlayModeItemModel> list, OnDeleteEmptyListener listener) {
        mSerialId = 0;
        mContext = context;
        mList = list;
        this.mOnDeleteEmptyListener = listener;
    }

    /**
     * Returns the running single count, which matches the last serial handed out as long as items
     * are added and removed only through this adapter.
     */
    public int getmSerialId() {
        return mSerialId;
    }

    /**
     * Gives the new single the serial one past the counter and appends it; for example, after two
     * singles it gets serial 3. Neither this method nor addCycle notifies the adapter, so the
     * caller has to announce the insertion.
     */
    public void addSingle(PlayModeItemModel model) {
        mSerialId++;
        model.setSerialId(mSerialId);
        mList.add(model);
    }

    /**
     * Appends a cycle item unchanged; its start and end are only checked against the existing
     * serials later, in initData.
     */
    public void addCycle(PlayModeItemModel model) {
        mList.add(model);
    }

    /**
     * Removes one row: lowers the counter if the item was single, removes it, notifies the view,
     * and then lets initData renumber the rest.
     */
    public void removeItem(int index) {
        PlayModeItemModel item = mList.get(index);
        if (item.getSingle() == 1) {
            mSerialId--;
        }
        mList.remove(index);
        notifyItemRemoved(index);
        // Rebinds the rows from index onward. Every listener keeps its bind-time position, so
        // without this the rows below would keep writing to their old indexes.
        notifyItemRangeChanged(index, mList.size());
        // Must run after the removal, so that serials close the gap and cycle bounds drop to
        // values that still exist.
        initData();
        // The empty callback fires only after renumbering, once the last row is gone.
        if (mList.size() == 0 && mOnDeleteEmptyListener != null) {
            mOnDeleteEmptyListener.onEmpty();
        }
    }

    /**
     * Walks the list once, giving singles the serials 1, 2, 3... in order and capping each cycle's
     * start and end at the number of singles seen before it. Example: [S1, S2, C(start 1, end 2),
     * S3] with S2 removed becomes [S1, C, S3]; S1 stays 1, C's end 2 exceeds 1 and becomes 1, and
     * S3 becomes 2. A cycle with no single before it gets start and end 0, and values already
     * under the cap are kept.
     */
    public void initData() {
        int serialId = 0;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getSingle() == 1) {
                serialId++;
                mList.get(i).setSerialId(serialId);
            } else {
                if (mList.get(i).getStart() > serialId) {
                    mList.get(i).setStart(serialId);
                }
                if (mList.get(i).getEnd() > serialId) {
                    mList.get(i).setEnd(serialId);
                }
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout; the kind of item only changes which parts are visible at
        // bind time.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_play_mode_create, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Called with a non-empty payload list for partial updates. In that case only the error
     * colours of the value fields and of the item are refreshed, and the texts and listeners from
     * the last full bind stay in place.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            PlayModeItemModel model = mList.get(position);
            // Both kinds of item get the same time-field background, chosen only by isError.
            if (model.getSingle() == 1) {
                if (model.isError()) {
                    holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
                } else {
                    holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
                }
            } else {
                if (model.isError()) {
                    holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
                } else {
                    holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
                }
            }
            if (model.isError()) {
                holder.mTxtStartValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
            } else {
                holder.mTxtStartValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
            }
            if (model.isError()) {
                holder.mTxtEndValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
            } else {
                holder.mTxtEndValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
            }
            // An item in error flashes: its layout turns red, and a message with what 2 carrying
            // that layout asks mHandler to set the normal background again after 1000 ms.
            if (model.isError()) {
                holder.mLayout.setBackgroundResource(R.drawable.bg_mode_item_content_red);
                Message message = new Message();
                message.what = 2;
                message.obj = holder.mLayout;
                mHandler.sendMessageDelayed(message, 1000);
            }
        }
    }

    /**
     * Full bind for a new or recycled holder. It first clears what the previous item left behind,
     * then takes one of three branches: a single item whose start is 255, a plain single item with
     * four number fields, or a cycle item with phase and count pickers. Every listener set here
     * captures position, so rows must be rebound whenever indexes shift.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        //添加前，清理之前可能出现的数据
        holder.mLayoutStart.setVisibility(View.VISIBLE);
        // The speed panel starts hidden on each bind and its seek bar loses any old listener; the
        // confirm area only hides the panel again.
        holder.mLayoutSpeed.setVisibility(View.GONE);
        holder.mSeekSpeed.setOnSeekBarChangeListener(null);
        holder.mLayoutConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.mLayoutSpeed.setVisibility(View.GONE);
            }
        });

        // 如果之前已经设置了TextChangedListener，则先移除，防止其中使用了缓存的position导致数据混乱

        if (holder.mTxtStartValue.getTag() instanceof TextWatcher) {
            holder.mTxtStartValue.removeTextChangedListener((TextWatcher) holder.mTxtStartValue.getTag());
        }
        if (holder.mTxtEndValue.getTag() instanceof TextWatcher) {
            holder.mTxtEndValue.removeTextChangedListener((TextWatcher) holder.mTxtEndValue.getTag());
        }
        if (holder.mTxtStartValue_2.getTag() instanceof TextWatcher) {
            holder.mTxtStartValue_2.removeTextChangedListener((TextWatcher) holder.mTxtStartValue_2.getTag());
        }
        if (holder.mTxtEndValue_2.getTag() instanceof TextWatcher) {
            holder.mTxtEndValue_2.removeTextChangedListener((TextWatcher) holder.mTxtEndValue_2.getTag());
        }
        // The start and end fields are coloured by the error flag in every branch, even where they
        // end up hidden.
        if (mList.get(position).isError()) {
            holder.mTxtStartValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
        } else {
            holder.mTxtStartValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
        }
        if (mList.get(position).isError()) {
            holder.mTxtEndValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
        } else {
            holder.mTxtEndValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
        }

        LogUtil.e("data(" + position + ")=start:" + mList.get(position).getStart() + ", end:" + mList.get(position).getEnd()
                + ", start2:" + mList.get(position).getStart2() + ", end2:" + mList.get(position).getEnd2());

        // The delete button uses the bind-time position, and the size check ignores a click whose
        // index no longer exists, such as index 3 once the list has shrunk to 3 items.
        holder.mLayoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < mList.size()) {
                    int nextIndex = position + 1;
                    // the first item cannot be removed while a cycle item follows it
                    if (position == 0 && nextIndex < mList.size() && mList.get(position + 1).getSingle() == 0) {
                        return;
                    }
                    removeItem(position);
                }
            }
        });

        // A single item with start 255 is shown as a direction row: the start and time parts are
        // hidden, and end (plus end2 for CC_SMV) is stored as an index into formatArr, so it must
        // be 0 or 1.
        if (mList.get(position).getSingle() == 1 && mList.get(position).getStart() == 255) {
            LanguageUtil.setText(mContext, holder.mTxtStart, "旋转");
            LanguageUtil.setText(mContext, holder.mTxtEnd, "旋转");
            holder.mLayoutStart.setVisibility(View.GONE);
            holder.mLayoutTime.setVisibility(View.GONE);
            holder.item_mode_create_txt_start_phase.setVisibility(View.GONE);
            holder.item_mode_create_txt_end_phase.setVisibility(View.GONE);
            String strNo = LanguageUtil.getLanguageByKey(mContext, "No.");
            holder.mTxtSerial.setText(strNo + mList.get(position).getSerialId());
            holder.mTxtSerial.setVisibility(View.VISIBLE);
            holder.mImgType.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_reversal_2));
            // Only the CC_SMV product type shows the second set of fields (M1, M2 and end2); any
            // other type, or no product model, hides them.
            if (MyApplication.getApplication().getmProductModel() != null &&
                    MyApplication.getApplication().getmProductModel().getType() != null &&
                    MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
                holder.mTxtM1.setVisibility(View.VISIBLE);
                holder.mTxtM2.setVisibility(View.VISIBLE);
                holder.mTxtEndValue_2.setVisibility(View.VISIBLE);
            } else {
                holder.mTxtM1.setVisibility(View.GONE);
                holder.mTxtM2.setVisibility(View.GONE);
                holder.mTxtEndValue_2.setVisibility(View.GONE);
            }
            holder.mTxtEndValue.setVisibility(View.VISIBLE);
            // The two labels for the direction pickers; the stored end and end2 values are indexes
            // into this array.
            final String formatArr[] = {"正转", "反转"};
            holder.mTxtEndValue.setText(formatArr[mList.get(position).getEnd()]);
            holder.mTxtEndValue_2.setText(formatArr[mList.get(position).getEnd2()]);
            holder.mTxtEndValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is given the current index, 0 and 1, and the labels; the index
                    // that comes back in btnSubmit is shown as its label and stored as end.
                    CountPickerDialog dialog = new CountPickerDialog((Activity) mContext, mList.get(position).getEnd(), 0, 1, formatArr) {
                        @Override
                        public void btnSubmit(int count) {
                            holder.mTxtEndValue.setText(formatArr[count]);
                            mList.get(position).setEnd(count);
                        }
                    };
                    dialog.show();
                }
            });

            holder.mTxtEndValue_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same picker, for end2, which only the CC_SMV layout shows.
                    CountPickerDialog dialog = new CountPickerDialog((Activity) mContext, mList.get(position).getEnd2(), 0, 1, formatArr) {
                        @Override
                        public void btnSubmit(int count) {
                            holder.mTxtEndValue_2.setText(formatArr[count]);
                            mList.get(position).setEnd2(count);
                        }
                    };
                    dialog.show();
                }
            });
        } else if (mList.get(position).getSingle() == 1) {
            // Plain single item: four numeric fields for start, end, start2 and end2, each held to
            // 0 to 100, plus a time picker.
            holder.mLayoutTime.setVisibility(View.VISIBLE);
            holder.mTxtStartValue.setText("" + mList.get(position).getStart());
            holder.mTxtEndValue.setText("" + mList.get(position).getEnd());
            holder.mTxtStartValue_2.setText("" + mList.get(position).getStart2());
            holder.mTxtEndValue_2.setText("" + mList.get(position).getEnd2());
            holder.mTxtStartValue.setVisibility(View.VISIBLE);
            holder.mTxtEndValue.setVisibility(View.VISIBLE);
            // Clears any picker click handlers left from a direction row bound to this holder
            // before, so tapping a number field no longer opens a dialog.
            holder.mTxtEndValue.setOnClickListener(null);
            holder.mTxtEndValue_2.setOnClickListener(null);
            holder.mTxtStartValue_2.setVisibility(View.VISIBLE);
            holder.mTxtEndValue_2.setVisibility(View.VISIBLE);
            holder.item_mode_create_txt_start_phase.setVisibility(View.GONE);
            holder.item_mode_create_txt_end_phase.setVisibility(View.GONE);

            // The shared focus listener rewrites a field to its parsed integer when focus leaves
            // it.
            holder.mTxtStartValue.setOnFocusChangeListener(valueFocusListener);
            holder.mTxtEndValue.setOnFocusChangeListener(valueFocusListener);
            holder.mTxtStartValue_2.setOnFocusChangeListener(valueFocusListener);
            holder.mTxtEndValue_2.setOnFocusChangeListener(valueFocusListener);

            // Parses the field on every change. Empty or non-digit text stores 0, and a value over
            // 100 is stored as 100 while the text is reset to 100 with the cursor at the end. That
            // setText re-enters this watcher once with 100, which passes unchanged. Example:
            // typing 150 stores and shows 100; clearing the field stores 0 but leaves the field
            // blank until focus leaves.
            TextWatcher startValue = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mList.get(position).getSingle() == 1) {
                        int value = 0;
                        if (!TextUtils.isEmpty(holder.mTxtStartValue.getText()) && isNumeric(holder.mTxtStartValue.getText().toString())) {
                            value = Integer.parseInt(holder.mTxtStartValue.getText().toString());
                            if (value > 100) {
                                value = 100;
                                holder.mTxtStartValue.setText("100");
                                holder.mTxtStartValue.setSelection(holder.mTxtStartValue.getText().length());
                            }
                        }
                        mList.get(position).setStart(value);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            holder.mTxtStartValue.addTextChangedListener(startValue);
            // Kept in the tag so that the next bind of this holder can remove exactly this
            // watcher.
            holder.mTxtStartValue.setTag(startValue);
            // Same parsing and cap of 100 as the start field, writing to end.
            TextWatcher endValue = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mList.get(position).getSingle() == 1) {
                        int value = 0;
                        if (!TextUtils.isEmpty(holder.mTxtEndValue.getText()) && isNumeric(holder.mTxtEndValue.getText().toString())) {
                            value = Integer.parseInt(holder.mTxtEndValue.getText().toString());
                            if (value > 100) {
                                value = 100;
                                holder.mTxtEndValue.setText("100");
                                holder.mTxtEndValue.setSelection(holder.mTxtEndValue.getText().length());
                            }
                        }
                        mList.get(position).setEnd(value);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            holder.mTxtEndValue.addTextChangedListener(endValue);
            holder.mTxtEndValue.setTag(endValue);
            // Same rules, for the second start value.
            TextWatcher startValue2 = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mList.get(position).getSingle() == 1) {
                        int value = 0;
                        if (!TextUtils.isEmpty(holder.mTxtStartValue_2.getText()) && isNumeric(holder.mTxtStartValue_2.getText().toString())) {
                            value = Integer.parseInt(holder.mTxtStartValue_2.getText().toString());
                            if (value > 100) {
                                value = 100;
                                holder.mTxtStartValue_2.setText("100");
                                holder.mTxtStartValue_2.setSelection(holder.mTxtStartValue_2.getText().length());
                            }
                        }
                        mList.get(position).setStart2(value);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            holder.mTxtStartValue_2.addTextChangedListener(startValue2);
            holder.mTxtStartValue_2.setTag(startValue2);

            // Same rules, for the second end value.
            TextWatcher endValue2 = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mList.get(position).getSingle() == 1) {
                        int value = 0;
                        if (!TextUtils.isEmpty(holder.mTxtEndValue_2.getText()) && isNumeric(holder.mTxtEndValue_2.getText().toString())) {
                            value = Integer.parseInt(holder.mTxtEndValue_2.getText().toString());
                            if (value > 100) {
                                value = 100;
                                holder.mTxtEndValue_2.setText("100");
                                holder.mTxtEndValue_2.setSelection(holder.mTxtEndValue_2.getText().length());
                            }
                        }
                        mList.get(position).setEnd2(value);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            holder.mTxtEndValue_2.addTextChangedListener(endValue2);
            holder.mTxtEndValue_2.setTag(endValue2);

            LanguageUtil.setText(mContext, holder.mTxtStart, "startSpeed");
            LanguageUtil.setText(mContext, holder.mTxtEnd, "endSpeed");
            LanguageUtil.setText(mContext, holder.mTxtTime, "processTime");
            // CC_SMV shows the second pair of fields. Any other type hides them, and CC_SMS also
            // hides the start part and captions the end field with the location key.
            if (MyApplication.getApplication().getmProductModel() != null &&
                    MyApplication.getApplication().getmProductModel().getType() != null &&
                    MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
                holder.mTxtM1.setVisibility(View.VISIBLE);
                holder.mTxtM2.setVisibility(View.VISIBLE);
                holder.mTxtStartValue_2.setVisibility(View.VISIBLE);
                holder.mTxtEndValue_2.setVisibility(View.VISIBLE);
            } else {
                holder.mTxtM1.setVisibility(View.GONE);
                holder.mTxtM2.setVisibility(View.GONE);
                holder.mTxtStartValue_2.setVisibility(View.GONE);
                holder.mTxtEndValue_2.setVisibility(View.GONE);
                if (MyApplication.getApplication().getmProductModel() != null &&
                        MyApplication.getApplication().getmProductModel().getType() != null &&
                        MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
                    holder.mLayoutStart.setVisibility(View.GONE);
                    LanguageUtil.setText(mContext, holder.mTxtEnd, "location");
                }
            }
            // Sets the normal item background, so a holder last shown in red looks normal again
            // once it is rebound.
            holder.mLayout.setBackgroundResource(R.drawable.bg_mode_item_content);
            // The serial is shown after the localized No. prefix, giving for example No.3.
            String strNo = LanguageUtil.getLanguageByKey(mContext, "No.");
            holder.mTxtSerial.setText(strNo + mList.get(position).getSerialId());
            holder.mTxtSerial.setVisibility(View.VISIBLE);
            holder.mImgType.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_single_2));
            if (mList.get(position).isError()) {
                holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
            } else {
                holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
            }
            // The time is shown by plain concatenation as seconds.milli, so 2 seconds and milli 5
            // read 2.5.
            holder.mTxtTimeValue.setText(mList.get(position).getSeconds() + "." + mList.get(position).getMilli());
            holder.mTxtTimeValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens with the stored seconds and milli; submitting updates both the label
                    // and the model.
                    NumberPickerDialog dialog = new NumberPickerDialog((Activity) mContext, mList.get(position).getSeconds(), mList.get(position).getMilli()) {
                        @Override
                        public void btnSubmit(int seconds, int milli) {
                            holder.mTxtTimeValue.setText(seconds + "." + milli);
                            mList.get(position).setSeconds(seconds);
                            mList.get(position).setMilli(milli);
                        }
                    };
                    dialog.show();
                }
            });
        } else {
            // Cycle item: no serial and no number fields; the start phase, end phase and repeat
            // count are each set through a picker.
            holder.mTxtSerial.setText("");
            holder.mTxtSerial.setVisibility(View.GONE);
            holder.mTxtM1.setVisibility(View.GONE);
            holder.mTxtM2.setVisibility(View.GONE);
            holder.mTxtStartValue.setVisibility(View.GONE);
            holder.mTxtEndValue.setVisibility(View.GONE);
            holder.mTxtStartValue_2.setVisibility(View.GONE);
            holder.mTxtEndValue_2.setVisibility(View.GONE);
            holder.mLayoutTime.setVisibility(View.VISIBLE);
            holder.item_mode_create_txt_start_phase.setVisibility(View.VISIBLE);
            holder.item_mode_create_txt_end_phase.setVisibility(View.VISIBLE);
            holder.item_mode_create_txt_start_phase.setText("" + mList.get(position).getStart());
            holder.item_mode_create_txt_end_phase.setText("" + mList.get(position).getEnd());
            LanguageUtil.setText(mContext, holder.mTxtStart, "startPhase");
            LanguageUtil.setText(mContext, holder.mTxtEnd, "endPhase");
            LanguageUtil.setText(mContext, holder.mTxtTime, "cycles");
            holder.mImgType.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_loop_2));
            if (mList.get(position).isError()) {
                holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_red));
            } else {
                holder.mTxtTimeValue.setBackground(mContext.getResources().getDrawable(R.drawable.bg_play_mode_edit_normal));
            }
            // A count of 0 is shown as an empty field rather than as 0.
            if (mList.get(position).getCount() != 0) {
                holder.mTxtTimeValue.setText(mList.get(position).getCount() + "");
            } else {
                holder.mTxtTimeValue.setText("");
            }
            holder.mTxtTimeValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count picker is given the stored count, 1 and 100; the value submitted
                    // is shown and stored as count.
                    CountPickerDialog dialog = new CountPickerDialog((Activity) mContext,
                            Integer.valueOf(mList.get(position).getCount()),
                            Integer.valueOf(1),
                            Integer.valueOf(100)) {
                        @Override
                        public void btnSubmit(int count) {
                            holder.mTxtTimeValue.setText(count + "");
                            mList.get(position).setCount(count);
                        }
                    };
                    dialog.show();
                }
            });
            holder.item_mode_create_txt_start_phase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // minValue ends up as the serial of the last single above this cycle, which
                    // after initData equals the number of singles before it. It is the picker's
                    // upper number only while no end is set; otherwise end takes that place, so
                    // start does not pass end. Example: in [S1, S2, C] with end 0, the upper
                    // number is 2.
                    int minValue = 0;
                    for (int i = 0; i < position; i++) {
                        PlayModeItemModel data = mList.get(i);
                        if (data.getSingle() == 1) {
                            minValue = data.getSerialId();
                        }
                    }
                    CountPickerDialog dialog = new CountPickerDialog((Activity) mContext,
                            Integer.valueOf(mList.get(position).getStart()),
                            Integer.valueOf(1),
                            Integer.valueOf(mList.get(position).getEnd() == 0 ? minValue : mList.get(position).getEnd())) {
                        @Override
                        public void btnSubmit(int count) {
                            holder.item_mode_create_txt_start_phase.setText(count + "");
                            mList.get(position).setStart(count);
                        }
                    };
                    dialog.show();
                }
            });
            holder.item_mode_create_txt_end_phase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // maxValue is found the same way and is the upper number for end, while the
                    // lower number is start, or 1 when start is 0. Example: in [S1, S2, S3, C]
                    // with start 2, the dialog gets 2 and 3.
                    int maxValue = 0;
                    for (int i = 0; i < position; i++) {
                        PlayModeItemModel data = mList.get(i);
                        if (data.getSingle() == 1) {
                            maxValue = data.getSerialId();
                        }
                    }
                    CountPickerDialog dialog = new CountPickerDialog((Activity) mContext,
                            Integer.valueOf(mList.get(position).getEnd()),
                            Integer.valueOf(mList.get(position).getStart() == 0 ? 1 : mList.get(position).getStart()),
                            Integer.valueOf(maxValue)) {
                        @Override
                        public void btnSubmit(int count) {
                            holder.item_mode_create_txt_end_phase.setText(count + "");
                            mList.get(position).setEnd(count);
                        }
                    };
                    dialog.show();
                }
            });
        }
    }

    /**
     * Shared by every plain single row. When focus leaves a field, its text is replaced by the
     * parsed number, so an empty or non-digit field shows 0 and 007 shows 7; that setText fires
     * the field's TextWatcher, which stores the same value. Any exception, such as one from a
     * digit string too long for an int, is printed and the text is left as it was.
     */
    View.OnFocusChangeListener valueFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                LogUtil.e("onFocusChange: " + hasFocus);
                if (!hasFocus && v instanceof EditText) {
                    int value = 0;
                    if (!TextUtils.isEmpty(((EditText) v).getText()) && isNumeric(((EditText) v).getText().toString())) {
                        value = Integer.parseInt(((EditText) v).getText().toString());
                    }
                    ((EditText) v).setText("" + value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Accepts digit-only strings, including the empty string, so callers test for empty text
     * first. Signs and decimal points fail the match, so text like -5 or 1.5 is treated as 0 by
     * the callers.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the row's views once per inflated row. The speed label text and the seek bar
     * maximum of 100 are set here and are not changed by binding.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mLayout;
        private LinearLayout mLayoutStart;
        private LinearLayout mLayoutTime;
        private ImageView mImgType;
        private TextView mTxtSerial;
        private TextView mTxtStart;
        private EditText mTxtStartValue;
        private TextView mTxtEnd;
        private EditText mTxtEndValue;
        private TextView mTxtTime;
        private TextView mTxtTimeValue;
        private TextView mTxtM1;
        private TextView mTxtM2;
        private EditText mTxtStartValue_2;
        private EditText mTxtEndValue_2;
        private FrameLayout mLayoutDelete;
        private TextView item_mode_create_txt_start_phase;
        private TextView item_mode_create_txt_end_phase;
        private LinearLayout mLayoutSpeed;
        private TextView mTxtSpeedLabel;
        private TextView mTxtSpeed;
        private SeekBar mSeekSpeed;
        private FrameLayout mLayoutConfirm;

        public ViewHolder(View itemView) {
            super(itemView);
            mLayout = (LinearLayout) itemView.findViewById(R.id.item_mode_layout);
            mLayoutStart = (LinearLayout) itemView.findViewById(R.id.item_mode_create_layout_start);
            mLayoutTime = (LinearLayout) itemView.findViewById(R.id.item_mode_create_layout_time);
            mImgType = (ImageView) itemView.findViewById(R.id.item_mode_create_img_type);
            mTxtSerial = (TextView) itemView.findViewById(R.id.item_mode_create_txt_serial);
            mTxtStart = (TextView) itemView.findViewById(R.id.item_mode_create_txt_start);
            mTxtStartValue = (EditText) itemView.findViewById(R.id.item_mode_create_txt_start_value);
            mTxtEnd = (TextView) itemView.findViewById(R.id.item_mode_create_txt_end);
            mTxtEndValue = (EditText) itemView.findViewById(R.id.item_mode_create_txt_end_value);
            mTxtTime = (TextView) itemView.findViewById(R.id.item_mode_create_txt_time);
            mTxtTimeValue = (TextView) itemView.findViewById(R.id.item_mode_create_txt_time_value);
            mTxtM1 = itemView.findViewById(R.id.item_mode_create_txt_m1);
            mTxtM2 = itemView.findViewById(R.id.item_mode_create_txt_m2);
            mTxtStartValue_2 = itemView.findViewById(R.id.item_mode_create_txt_start_value_2);
            mTxtEndValue_2 = itemView.findViewById(R.id.item_mode_create_txt_end_value_2);
            mLayoutDelete = (FrameLayout) itemView.findViewById(R.id.item_mode_create_layout_delete);
            item_mode_create_txt_start_phase = itemView.findViewById(R.id.item_mode_create_txt_start_phase);
            item_mode_create_txt_end_phase = itemView.findViewById(R.id.item_mode_create_txt_end_phase);
            mLayoutSpeed = itemView.findViewById(R.id.layout_speed);
            mTxtSpeedLabel = itemView.findViewById(R.id.txt_speed_label);
            mTxtSpeed = itemView.findViewById(R.id.txt_speed);
            mSeekSpeed = itemView.findViewById(R.id.seek_speed);
            mLayoutConfirm = itemView.findViewById(R.id.layout_confirm);
            LanguageUtil.setText(mContext, mTxtSpeedLabel, "speedTitle");
            mSeekSpeed.setMax(100);
        }
    }

    /**
     * Called by removeItem when a removal leaves the list empty.
     */
    public interface OnDeleteEmptyListener {
        public void onEmpty();
    }

    // restores the normal item background after the red error highlight
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A message with what 2 carries the item layout in obj. The Handler takes the Looper
            // of the thread that creates the adapter, so the delayed resets run on that thread.
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            if (msg.what == 2) {
                ((View) msg.obj).setBackgroundResource(R.drawable.bg_mode_item_content);
            }
            return false;
        }
    });
}
