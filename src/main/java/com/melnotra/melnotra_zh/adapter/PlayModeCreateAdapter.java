/*
 * Backs a RecyclerView that edits a play-mode sequence kept in a list of PlayModeItemModel
 * entries. Each entry is shown as a single segment, a cycle or a reversal row, chosen from its
 * single flag and its start value. Singles get running serial numbers, and cycles point at a range
 * of those serials through their start and end phases plus a repeat count. Text fields and picker
 * dialogs write their edits straight into the list objects, so a caller reading getList sees them.
 * Deleting a row renumbers the singles with initData, clamps cycle ranges, redraws all rows and
 * calls OnDeleteEmptyListener once nothing is left.
 */
package com.melnotra.melnotra_zh.adapter;

import android.app.Activity;
import android.content.Context;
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

/**
 * 播放模式列表适配器
 */
public class PlayModeCreateAdapter extends RecyclerView.Adapter<PlayModeCreateAdapter.BaseViewHolder> {
    /**
     * 单节
     */
    public static final int ITEM_Single = 1;
    /**
     * 周期
     */
    public static final int ITEM_Cycle = 2;
    /**
     * 转向
     */
    public static final int ITEM_Reversal = 3;

    /**
     * 播放模式项列表
     */
    private List<PlayModeItemModel> mList;
    /**
     * 上下文环境
     */
    private Context mContext;

    /**
     * Counts flag-1 entries appended through addSingle, minus those later removed, and serves as
     * the serial handed to the next single. After two addSingle calls it is 2, so the next single
     * gets 3; addCycle leaves it unchanged.
     */
    private int mSerialId = 0;

    /**
     * 删除回调
     */
    private OnDeleteEmptyListener mOnDeleteEmptyListener;

    /**
     * 构造函数
     */
    public PlayModeCreateAdapter(Context context, List<PlayModeItemModel> _list, OnDeleteEmptyListener onDeleteEmptyListener) {
        // The list is stored by reference, so every add, remove and field edit made by the adapter
        // lands in the caller's list object.
        this.mContext = context;
        this.mList = _list;
        this.mOnDeleteEmptyListener = onDeleteEmptyListener;
    }

    /**
     * Returns the same list the adapter edits, including any values typed into rows so far.
     */
    public List<PlayModeItemModel> getList() {
        return mList;
    }

    /**
     * Returns the serial last given out by addSingle, lowered by one for each removed flag-1
     * entry.
     */
    public int getmSerialId() {
        return mSerialId;
    }

    /**
     * The serial is assigned at append time from the counter. No notify call happens here, so the
     * caller must refresh the adapter after appending.
     */
    public void addSingle(PlayModeItemModel playModeItemModel) {
        mSerialId++;
        playModeItemModel.setSerialId(mSerialId);
        mList.add(playModeItemModel);
    }

    /**
     * Cycle entries get no serial; their start and end refer to serials of singles placed before
     * them in the list.
     */
    public void addCycle(PlayModeItemModel playModeItemModel) {
        mList.add(playModeItemModel);
    }

    /**
     * The counter is lowered only when the removed entry has flag 1, which covers reversal rows
     * too since they share that flag. The index must lie within the list or get throws.
     */
    public void removeItem(int index) {
        if (mList.get(index).getSingle() == 1) {
            mSerialId--;
        }
        mList.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, mList.size());

        // A removed single can leave gaps in the serials and leave cycle phases pointing past the
        // new last serial. initData repairs both, and notifyDataSetChanged rebinds every row so
        // labels and captured positions match the shifted list.
        initData();
        notifyDataSetChanged();

        // The listener fires only when the deletion removed the last remaining row.
        if (mList.size() == 0) {
            if (mOnDeleteEmptyListener != null) {
                mOnDeleteEmptyListener.onEmpty();
            }
        }
    }

    /**
     * Walks the list once in order, giving flag-1 entries consecutive serials from 1 and lowering
     * any cycle start or end that exceeds the number of singles seen so far. Example: [single,
     * cycle start 3 end 3, single] gets serials 1 and 2, and the cycle is clamped to start 1, end
     * 1; a cycle at the head is clamped to 0, 0.
     */
    public void initData() {
        int serialId = 0;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getSingle() == 1) {
                serialId++;
                mList.get(i).setSerialId(serialId);
            } else {
                if (mList.get(i).getStart() > serialId)
                    mList.get(i).setStart(serialId);
                if (mList.get(i).getEnd() > serialId)
                    mList.get(i).setEnd(serialId);
            }
        }
    }

    /**
     * Inflates the row layout that matches the type returned by getItemViewType and wraps it in
     * the holder class for that layout.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case ITEM_Single:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_play_mode_create_single, viewGroup, false);
                viewHolder = new SingleViewHolder(view);
                break;
            case ITEM_Cycle:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_play_mode_create_cycle, viewGroup, false);
                viewHolder = new CycleViewHolder(view);
                break;
            case ITEM_Reversal:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_play_mode_create_reversal, viewGroup, false);
                viewHolder = new ReversalViewHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Binds the row by holder class; every listener below captures position as a final value and
     * edits the model through mList.get(position).
     */
    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, final int position) {
        LogUtil.e("data(" + position + ")=start:" + mList.get(position).getStart() + ", end:" + mList.get(position).getEnd() + ", start2:" + mList.get(position).getStart2() + ", end2:" + mList.get(position).getEnd2() + ", time:" + mList.get(position).getSeconds() + "." + mList.get(position).getMilli());

        // The delete button exists in all three layouts, so it is wired before the type-specific
        // binding.
        baseViewHolder.mLayoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips a click whose captured position is no longer inside the list.
                if (position < mList.size()) {
                    // Refuses to delete the first row while the next row is a cycle (flag 0), so
                    // this button never leaves a cycle at the head of the list. Any other row, or
                    // a first row that is alone or followed by a flag-1 row, is removed.
                    if (position != 0 || position + 1 >= mList.size() || mList.get(position + 1).getSingle() != 0) {
                        removeItem(position);
                    }
                }
            }
        });

        if (baseViewHolder instanceof SingleViewHolder) {
            final SingleViewHolder mHolder = (SingleViewHolder) baseViewHolder;
            // Views are recycled, so the watchers attached in an earlier bind are kept in each
            // field's tag and detached here. Otherwise the setText calls below would fire them,
            // and they would write into the entry of the old position.
            if (mHolder.mTxtStartValue.getTag() instanceof TextWatcher) {
                mHolder.mTxtStartValue.removeTextChangedListener((TextWatcher) mHolder.mTxtStartValue.getTag());
            }
            if (mHolder.mTxtEndValue.getTag() instanceof TextWatcher) {
                mHolder.mTxtEndValue.removeTextChangedListener((TextWatcher) mHolder.mTxtEndValue.getTag());
            }
            if (mHolder.mTxtStartValue_2.getTag() instanceof TextWatcher) {
                mHolder.mTxtStartValue_2.removeTextChangedListener((TextWatcher) mHolder.mTxtStartValue_2.getTag());
            }
            if (mHolder.mTxtEndValue_2.getTag() instanceof TextWatcher) {
                mHolder.mTxtEndValue_2.removeTextChangedListener((TextWatcher) mHolder.mTxtEndValue_2.getTag());
            }

            // Labels are looked up by key through LanguageUtil rather than from string resources.
            LanguageUtil.setText(mContext, mHolder.mTxtStart, "startSpeed");
            LanguageUtil.setText(mContext, mHolder.mTxtEnd, "endSpeed");
            LanguageUtil.setText(mContext, mHolder.mTxtTime, "processTime");

            // Product type CC_SMV shows the second start and end pair with its m1 and m2 labels.
            // CC_SMS hides the start block and relabels the end field as location. Any other type,
            // or no product model, shows one pair.
            if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMV")) {
                mHolder.mTxtM1.setVisibility(View.VISIBLE);
                mHolder.mTxtM2.setVisibility(View.VISIBLE);
                mHolder.mTxtStartValue_2.setVisibility(View.VISIBLE);
                mHolder.mTxtEndValue_2.setVisibility(View.VISIBLE);
            } else {
                mHolder.mTxtM1.setVisibility(View.GONE);
                mHolder.mTxtM2.setVisibility(View.GONE);
                mHolder.mTxtStartValue_2.setVisibility(View.GONE);
                mHolder.mTxtEndValue_2.setVisibility(View.GONE);
                if (MyApplication.getApplication().getmProductModel() != null && MyApplication.getApplication().getmProductModel().getType() != null && MyApplication.getApplication().getmProductModel().getType().equals("CC_SMS")) {
                    mHolder.mLayoutStart.setVisibility(View.GONE);
                    LanguageUtil.setText(mContext, mHolder.mTxtEnd, "location");
                }
            }

            // The background is reset on every bind because the view may have been recycled from
            // another row.
            mHolder.mLayout.setBackgroundResource(R.drawable.bg_mode_item_content);
            String noTxt = LanguageUtil.getLanguageByKey(mContext, "No.");
            // The serial label joins the localized prefix with the serial that addSingle or
            // initData stored.
            mHolder.mTxtSerial.setText(noTxt + mList.get(position).getSerialId());
            mHolder.mImgType.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_single_2));
            // Fields are filled before the new watchers are attached, so loading values does not
            // write back into the model.
            mHolder.mTxtStartValue.setText(mList.get(position).getStart() + "");
            mHolder.mTxtEndValue.setText(mList.get(position).getEnd() + "");
            mHolder.mTxtStartValue_2.setText(mList.get(position).getStart2() + "");
            mHolder.mTxtEndValue_2.setText(mList.get(position).getEnd2() + "");
            // Each watcher is attached here and also stored in the view's tag, so the next bind of
            // this recycled view can find it and remove it.
            TextWatcher StartWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    LogUtil.e("start onTextChanged(" + position + "):" + s.toString());
                    // Only flag-1 entries accept typed values.
                    if (mList.get(position).getSingle() == 1) {
                        int startValue = 0;
                        // Empty text, or text with any non-digit, stores 0. Values above 100 are
                        // clamped and written back, so typing 150 stores and shows 100. The
                        // write-back fires this watcher again, but 100 is not above 100, so it
                        // stops after one extra pass. setSelection moves the cursor to the end of
                        // the replaced text.
                        if (!TextUtils.isEmpty(mHolder.mTxtStartValue.getText()) && isNumeric(mHolder.mTxtStartValue.getText().toString())) {
                            startValue = Integer.parseInt(mHolder.mTxtStartValue.getText().toString());
                            if (startValue > 100) {
                                startValue = 100;
                                mHolder.mTxtStartValue.setText(startValue + "");
                                mHolder.mTxtStartValue.setSelection(mHolder.mTxtStartValue.getText().length());
                            }
                        }
                        mList.get(position).setStart(startValue);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            mHolder.mTxtStartValue.addTextChangedListener(StartWatcher);
            mHolder.mTxtStartValue.setTag(StartWatcher);

            TextWatcher EndWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    LogUtil.e("end onTextChanged(" + position + "):" + s.toString());
                    if (mList.get(position).getSingle() == 1) {
                        // Same rule as the start field: blank or non-digit text stores 0, and
                        // anything above 100 is replaced with 100 in both the field and the model.
                        int end = 0;
                        if (!TextUtils.isEmpty(mHolder.mTxtEndValue.getText()) && isNumeric(mHolder.mTxtEndValue.getText().toString())) {
                            end = Integer.parseInt(mHolder.mTxtEndValue.getText().toString());
                            if (end > 100) {
                                end = 100;
                                mHolder.mTxtEndValue.setText(end + "");
                                mHolder.mTxtEndValue.setSelection(mHolder.mTxtEndValue.getText().length());
                            }
                        }
                        mList.get(position).setEnd(end);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            mHolder.mTxtEndValue.addTextChangedListener(EndWatcher);
            mHolder.mTxtEndValue.setTag(EndWatcher);

            TextWatcher StartWatcher_2 = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The second start value follows the same 0 to 100 rule, writing into start2
                    // without logging.
                    if (mList.get(position).getSingle() == 1) {
                        int start2 = 0;
                        if (!TextUtils.isEmpty(mHolder.mTxtStartValue_2.getText()) && isNumeric(mHolder.mTxtStartValue_2.getText().toString())) {
                            start2 = Integer.parseInt(mHolder.mTxtStartValue_2.getText().toString());
                            if (start2 > 100) {
                                start2 = 100;
                                mHolder.mTxtStartValue_2.setText(start2 + "");
                                mHolder.mTxtStartValue_2.setSelection(mHolder.mTxtStartValue_2.getText().length());
                            }
                        }
                        mList.get(position).setStart2(start2);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            mHolder.mTxtStartValue_2.addTextChangedListener(StartWatcher_2);
            mHolder.mTxtStartValue_2.setTag(StartWatcher_2);

            TextWatcher EndWatcher_2 = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The second end value follows the same 0 to 100 rule, writing into end2.
                    if (mList.get(position).getSingle() == 1) {
                        int end2 = 0;
                        if (!TextUtils.isEmpty(mHolder.mTxtEndValue_2.getText()) && isNumeric(mHolder.mTxtEndValue_2.getText().toString())) {
                            end2 = Integer.parseInt(mHolder.mTxtEndValue_2.getText().toString());
                            if (end2 > 100) {
                                end2 = 100;
                                mHolder.mTxtEndValue_2.setText(end2 + "");
                                mHolder.mTxtEndValue_2.setSelection(mHolder.mTxtEndValue_2.getText().length());
                            }
                        }
                        mList.get(position).setEnd2(end2);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            mHolder.mTxtEndValue_2.addTextChangedListener(EndWatcher_2);
            mHolder.mTxtEndValue_2.setTag(EndWatcher_2);

            // Duration is shown as the stored seconds, a dot and the stored milli value with no
            // padding, so seconds 2 with milli 5 shows 2.5.
            mHolder.mTxtTimeValue.setText(mList.get(position).getSeconds() + "." + mList.get(position).getMilli());
            mHolder.mTxtTimeValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast needs the adapter's context to be an Activity. On submit the
                    // dialog's two parts are written to both the label and the entry.
                    new NumberPickerDialog((Activity) mContext, mList.get(position).getSeconds(), mList.get(position).getMilli()) {
                        @Override
                        public void btnSubmit(int int_part, int decimal_part) {
                            mHolder.mTxtTimeValue.setText(int_part + "." + decimal_part);
                            mList.get(position).setSeconds(int_part);
                            mList.get(position).setMilli(decimal_part);
                        }
                    }.show();
                }
            });
        } else if (baseViewHolder instanceof CycleViewHolder) {
            final CycleViewHolder mHolder = (CycleViewHolder) baseViewHolder;
            // Cycle phases are shown as plain numbers and are changed only through the picker
            // dialogs below.
            mHolder.item_mode_create_txt_start_phase.setText(mList.get(position).getStart() + "");
            mHolder.item_mode_create_txt_end_phase.setText(mList.get(position).getEnd() + "");

            LanguageUtil.setText(mContext, mHolder.mTxtStart, "startPhase");
            LanguageUtil.setText(mContext, mHolder.mTxtEnd, "endPhase");
            LanguageUtil.setText(mContext, mHolder.mTxtTime, "cycles");

            mHolder.mImgType.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_loop_2));
            // A count of 0 is treated as unset and shown blank instead of 0.
            if (mList.get(position).getCount() != 0) {
                mHolder.mTxtTimeValue.setText(mList.get(position).getCount() + "");
            } else {
                mHolder.mTxtTimeValue.setText("");
            }
            mHolder.mTxtTimeValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The repeat count picker is limited to 1 through 100 and starts at the
                    // current count.
                    new CountPickerDialog((Activity) mContext, mList.get(position).getCount(), 1, 100) {
                        @Override
                        public void btnSubmit(int int_part) {
                            mHolder.mTxtTimeValue.setText(int_part + "");
                            mList.get(position).setCount(int_part);
                        }
                    }.show();
                }
            });

            mHolder.item_mode_create_txt_start_phase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // maxMode ends as the serial of the last flag-1 row before this cycle, which
                    // is the highest phase it can point at. With rows [single 1, single 2, cycle],
                    // maxMode is 2. With end unset (0) the start picker then offers 1 to 2; with
                    // end 1 it offers only 1.
                    int maxMode = 0;
                    for (int i = 0; i < (position); i++) {
                        if (mList.get(i).getSingle() == 1) {
                            maxMode = mList.get(i).getSerialId();
                        }
                    }

                    // When end is set it caps start, so start cannot be picked above end.
                    new CountPickerDialog((Activity) mContext, mList.get(position).getStart(), 1, mList.get(position).getEnd() != 0 ? mList.get(position).getEnd() : maxMode) {
                        @Override
                        public void btnSubmit(int int_part) {
                            mHolder.item_mode_create_txt_start_phase.setText(int_part + "");
                            mList.get(position).setStart(int_part);
                        }
                    }.show();
                }
            });

            mHolder.item_mode_create_txt_end_phase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highest allowed phase is found the same way as for the start picker: the
                    // last flag-1 serial before this row.
                    int maxMode = 0;
                    for (int i = 0; i < (position); i++) {
                        if (mList.get(i).getSingle() == 1) {
                            maxMode = mList.get(i).getSerialId();
                        }
                    }
                    // The end picker runs from the current start, or from 1 when start is 0, up to
                    // maxMode, so end cannot be picked below start.
                    new CountPickerDialog((Activity) mContext, mList.get(position).getEnd(), mList.get(position).getStart() != 0 ? mList.get(position).getStart() : 1, maxMode) {
                        @Override
                        public void btnSubmit(int int_part) {
                            mHolder.item_mode_create_txt_end_phase.setText(int_part + "");
                            mList.get(position).setEnd(int_part);
                        }
                    }.show();
                }
            });
        } else if (baseViewHolder instanceof ReversalViewHolder) {
            final ReversalViewHolder mHolder = (ReversalViewHolder) baseViewHolder;
            // Reversal rows show only a serial and a direction, reusing the end label for the
            // rotate caption.
            LanguageUtil.setText(mContext, mHolder.mTxtEnd, "rotate");

            String noTxt = LanguageUtil.getLanguageByKey(mContext, "No.");
            mHolder.mTxtSerial.setText(noTxt + mList.get(position).getSerialId());
            mHolder.mImgType.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_play_mode_item_reversal_2));
            // End doubles as a direction index: 0 shows the forward label and 1 the reverse label.
            // The picker below is limited to 0 through 1 and given these labels, so a picked value
            // always indexes this array.
            final String[] formatArr = {LanguageUtil.getLanguageByKey(mContext, "forward"), LanguageUtil.getLanguageByKey(mContext, "reverse")};
            mHolder.mTxtEndValue.setText(formatArr[mList.get(position).getEnd()]);
            mHolder.mTxtEndValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CountPickerDialog((Activity) mContext, mList.get(position).getEnd(), 0, 1, formatArr) {
                        @Override
                        public void btnSubmit(int int_part) {
                            mHolder.mTxtEndValue.setText(formatArr[int_part]);
                            mList.get(position).setEnd(int_part);
                        }
                    }.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the live list size, so it changes as soon as addSingle, addCycle or
        // removeItem changes the list.
        return mList.size();
    }

    /**
     * Accepts only ASCII digits, with no sign or decimal point. An empty string also matches,
     * which the watchers rule out with TextUtils.isEmpty first.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    @Override
    public int getItemViewType(int position) {
        // Reversal rows are flag-1 entries marked by start 255, so this test must come before the
        // plain single test or they would bind as single rows. Flag 0 selects a cycle row.
        if (mList.get(position).getSingle() == 1 && mList.get(position).getStart() == 255) {
            return ITEM_Reversal;
        } else if (mList.get(position).getSingle() == 1) {
            return ITEM_Single;
        } else if (mList.get(position).getSingle() == 0) {
            return ITEM_Cycle;
        }
        return super.getItemViewType(position);
    }

    /**
     * 基类
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * 删除按钮布局
         */
        private FrameLayout mLayoutDelete;

        /**
         * Every row layout is expected to hold the delete container with this id, since
         * onBindViewHolder sets its click listener for every holder.
         */
        public BaseViewHolder(View itemView) {
            super(itemView);
            // 取得控件
            mLayoutDelete = itemView.findViewById(R.id.item_mode_create_layout_delete);
        }
    }

    /**
     * 单节
     */
    class SingleViewHolder extends BaseViewHolder {
        /**
         * 整个选项布局
         */
        private LinearLayout mLayout;
        /**
         * 左侧进度布局
         */
        private LinearLayout mLayoutStart;
        /**
         * 右侧进度布局
         */
        private LinearLayout mLayoutTime;
        /**
         * 类型图片
         */
        private ImageView mImgType;
        /**
         * 前缀
         */
        private TextView mTxtSerial;
        /**
         * 起始进度
         */
        private TextView mTxtStart;
        /**
         * Editable start value; its watcher is kept in the view tag between binds.
         */
        private EditText mTxtStartValue;
        /**
         * 结束进度
         */
        private TextView mTxtEnd;
        private EditText mTxtEndValue;
        /**
         * 时间单位
         */
        private TextView mTxtTime;
        /**
         * 时间值
         */
        private TextView mTxtTimeValue;

        /**
         * The m1 and m2 labels and the second value pair are visible only for product type CC_SMV.
         */
        private TextView mTxtM1;
        private TextView mTxtM2;
        private EditText mTxtStartValue_2;

        private EditText mTxtEndValue_2;
        /**
         * 速度标题背景布局
         */
        private LinearLayout mLayoutSpeed;
        /**
         * 速度标题
         */
        private TextView mTxtSpeedLabel;
        /**
         * 速度显示
         */
        private TextView mTxtSpeed;
        /**
         * 速度调节
         */
        private SeekBar mSeekSpeed;
        /**
         * 确定按钮布局
         */
        private FrameLayout mLayoutConfirm;

        public SingleViewHolder(View itemView) {
            super(itemView);

            // 取得控件
            mLayout = itemView.findViewById(R.id.item_mode_layout);
            mLayoutStart = itemView.findViewById(R.id.item_mode_create_layout_start);
            mLayoutTime = itemView.findViewById(R.id.item_mode_create_layout_time);
            mImgType = itemView.findViewById(R.id.item_mode_create_img_type);
            mTxtSerial = itemView.findViewById(R.id.item_mode_create_txt_serial);
            mTxtStart = itemView.findViewById(R.id.item_mode_create_txt_start);
            mTxtStartValue = itemView.findViewById(R.id.item_mode_create_txt_start_value);
            mTxtEnd = itemView.findViewById(R.id.item_mode_create_txt_end);
            mTxtEndValue = itemView.findViewById(R.id.item_mode_create_txt_end_value);
            mTxtTime = itemView.findViewById(R.id.item_mode_create_txt_time);
            mTxtTimeValue = itemView.findViewById(R.id.item_mode_create_txt_time_value);
            mTxtM1 = itemView.findViewById(R.id.item_mode_create_txt_m1);
            mTxtM2 = itemView.findViewById(R.id.item_mode_create_txt_m2);
            mTxtStartValue_2 = itemView.findViewById(R.id.item_mode_create_txt_start_value_2);
            mTxtEndValue_2 = itemView.findViewById(R.id.item_mode_create_txt_end_value_2);
            mLayoutSpeed = itemView.findViewById(R.id.layout_speed);
            mTxtSpeedLabel = itemView.findViewById(R.id.txt_speed_label);
            mTxtSpeed = itemView.findViewById(R.id.txt_speed);
            mSeekSpeed = itemView.findViewById(R.id.seek_speed);
            mLayoutConfirm = itemView.findViewById(R.id.layout_confirm);

            LanguageUtil.setText(mContext, mTxtSpeedLabel, "speedTitle");
            // The speed slider range is fixed to 0 through 100 when the holder is created, and its
            // title is set once here rather than on each bind.
            mSeekSpeed.setMax(100);
        }
    }

    /**
     * 周期选项
     */
    class CycleViewHolder extends BaseViewHolder {
        /**
         * 整个选项布局
         */
        private LinearLayout mLayout;
        /**
         * 左侧进度布局
         */
        private LinearLayout mLayoutStart;
        /**
         * 右侧进度布局
         */
        private LinearLayout mLayoutTime;
        /**
         * 类型图片
         */
        private ImageView mImgType;
        /**
         * 起始进度
         */
        private TextView mTxtStart;
        /**
         * 结束进度
         */
        private TextView mTxtEnd;
        /**
         * 时间单位
         */
        private TextView mTxtTime;
        /**
         * 时间值
         */
        private TextView mTxtTimeValue;

        /**
         * Tapping these phase views opens pickers whose ranges depend on the serials of earlier
         * singles.
         */
        private TextView item_mode_create_txt_start_phase;
        private TextView item_mode_create_txt_end_phase;

        public CycleViewHolder(View itemView) {
            super(itemView);

            // 取得控件
            mLayout = itemView.findViewById(R.id.item_mode_layout);
            mLayoutStart = itemView.findViewById(R.id.item_mode_create_layout_start);
            mLayoutTime = itemView.findViewById(R.id.item_mode_create_layout_time);
            mImgType = itemView.findViewById(R.id.item_mode_create_img_type);
            mTxtStart = itemView.findViewById(R.id.item_mode_create_txt_start);
            mTxtEnd = itemView.findViewById(R.id.item_mode_create_txt_end);
            mTxtTime = itemView.findViewById(R.id.item_mode_create_txt_time);
            mTxtTimeValue = itemView.findViewById(R.id.item_mode_create_txt_time_value);

            item_mode_create_txt_start_phase = itemView.findViewById(R.id.item_mode_create_txt_start_phase);
            item_mode_create_txt_end_phase = itemView.findViewById(R.id.item_mode_create_txt_end_phase);
        }
    }

    /**
     * 转向选择
     */
    class ReversalViewHolder extends BaseViewHolder {
        /**
         * 整个选项布局
         */
        private LinearLayout mLayout;
        /**
         * 类型图片
         */
        private ImageView mImgType;
        /**
         * 前缀
         */
        private TextView mTxtSerial;
        /**
         * 结束标题
         */
        private TextView mTxtEnd;
        /**
         * 结束值
         */
        private TextView mTxtEndValue;

        /**
         * Reversal rows have no start, time or delete-specific fields of their own beyond the base
         * delete container.
         */
        public ReversalViewHolder(View itemView) {
            super(itemView);

            // 取得控件
            mLayout = itemView.findViewById(R.id.item_mode_layout);
            mImgType = itemView.findViewById(R.id.item_mode_create_img_type);
            mTxtSerial = itemView.findViewById(R.id.item_mode_create_txt_serial);
            mTxtEnd = itemView.findViewById(R.id.item_mode_create_txt_end);
            mTxtEndValue = itemView.findViewById(R.id.item_mode_create_txt_end_value);
        }
    }

    /**
     * 删除空列表回调
     */
    public interface OnDeleteEmptyListener {
        /**
         * Called from removeItem once a deletion has left the list empty.
         */
        void onEmpty();
    }
}
