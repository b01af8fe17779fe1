/*
 * Checks rules held by custom views, built and laid out by hand outside any activity. TouchLayout
 * turns finger height into speed, and PlugSMSSmooth keeps its slider to steps of 100 that can be
 * locked. The tests also cover the three-a-row photo GridLayout with its rebinding, whole image
 * tags in PictureAndTextEditorView, and image clicks in RichText. The layout helper gives each
 * view a fixed width and an exact or free height. After each test the BleManager singleton is
 * released.
 */
package com.melnotra.melnotra_zh;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnotra.melnotra_zh.adapter.CommAdapter;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.adapter.XQuickViewHolder;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.view.CustomSeekbar;
import com.melnotra.melnotra_zh.view.GridLayout;
import com.melnotra.melnotra_zh.view.PictureAndTextEditorView;
import com.melnotra.melnotra_zh.view.RichText;
import com.melnotra.melnotra_zh.view.TouchLayout;
import com.melnotra.melnotra_zh.view.plug.PlugSMSSmooth;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Views holding a rule a job depends on: touch → speed, smoothness slider, photo grid, a topic's images in the editor and reader. */
public class ViewRulesTest extends AppTestCase {

    /** PlugSMSSmooth writes through the BleManager singleton, which would outlive this test's application. */
    @After
    public void releaseBluetooth() {
        BleManager.getInstance(context()).release();
    }

    /**
     * The width is always exact; a negative height means UNSPECIFIED, letting the view choose its
     * own height (grid, slider row).
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                height < 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Laying out at the measured size gives children the positions the assertions read.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void fingerHeightIsTheRecordedSpeed() {
        // PlayModeCreateActivity2 feeds the scale to LineDrawView5, which draws 100 at the top and writes it as speed 0..100
        TouchLayout touch = new TouchLayout(context(), null);
        // A 200-pixel height maps y 0..200 onto speed 100..0.
        layout(touch, 100, 200);
        List<Integer> speeds = new ArrayList<>();
        touch.setOnScaleChangeListener(speeds::add);

        // Traced: y 0 gives 100, 100 gives 50, 150 gives 25; y -30 is clamped to 100 and 260 to 0;
        // lifting the finger reports 0.
        touch(touch, MotionEvent.ACTION_DOWN, 50, 0);
        touch(touch, MotionEvent.ACTION_MOVE, 50, 100);
        touch(touch, MotionEvent.ACTION_MOVE, 50, 150);
        touch(touch, MotionEvent.ACTION_MOVE, 50, -30);
        touch(touch, MotionEvent.ACTION_MOVE, 50, 260);
        touch(touch, MotionEvent.ACTION_MOVE, 50, 100);
        touch(touch, MotionEvent.ACTION_UP, 50, 100);
        assertEquals(Arrays.asList(100, 50, 25, 100, 0, 50, 0), speeds);
    }

    @Test
    public void smoothnessSliderStepsByHundredsAndCanBeLocked() {
        // the play screens show smoothness n as progress n*100 and round a drag to the nearest step (CC_SMSPlayFragment,
        // PlayModeSettingDialog)
        LinearLayout parent = new LinearLayout(context());
        PlugSMSSmooth plug = new PlugSMSSmooth(context(), parent);
        parent.addView(plug.getBaseView());
        layout(parent, 1000, -1);
        ViewGroup row = (ViewGroup) plug.getBaseView();
        // The row's second child is the value text and the third the slider.
        TextView value = (TextView) row.getChildAt(1);
        CustomSeekbar seek = (CustomSeekbar) row.getChildAt(2);

        // Smoothness 3 shows as "3" with progress 300.
        plug.setSmooth(3);
        assertEquals("3", value.getText().toString());
        assertEquals(300, seek.getProgress());

        // A tap at 46% of the width falls between steps and is rounded to step 5, progress 500.
        tapSeekBar(seek, 0.46f);
        assertEquals("5", value.getText().toString());
        assertEquals(500, seek.getProgress());

        // the remote side only displays the device's value (PlaySMSUIFragment)
        seek.setTouch(false);
        tapSeekBar(seek, 0.9f);
        assertEquals(500, seek.getProgress());
        assertEquals("5", value.getText().toString());

        // the screens' own sliders take the same steps (ModeSettingModel's default smoothness is 10)
        for (int layout : new int[]{R.layout.fragment_cc_sms, R.layout.fragment_remote_cc_sms, R.layout.dialog_play_mode_setting,
                R.layout.dialog_hu_dong_setting, R.layout.plug_line_sms, R.layout.activity_line_room, R.layout.activity_iplay_new,
                R.layout.fragment_iplay_new, R.layout.fragment_iplay_new_ui}) {
            // Each listed screen's smoothness slider must have the same max as the plug's slider.
            View screen = LayoutInflater.from(context()).inflate(layout, null);
            assertEquals(seek.getMax(), ((CustomSeekbar) screen.findViewById(R.id.seek_smooth)).getMax());
        }
    }

    @Test
    public void photoGridLaysOutThreeSquareCellsARowAndRebindsPositions() {
        // DetailsEditActivity: each cell's click handler keeps the position given to convert(); delete calls adapter.remove
        List<Integer> clicked = new ArrayList<>();
        // Five items, the last an empty string; each cell records the position its convert call
        // received.
        CommAdapter<String> adapter = new CommAdapter<String>(context(), new ArrayList<>(Arrays.asList("a", "b", "c", "d", "")),
                R.layout.item_edit_image) {
            @Override
            public void convert(XQuickViewHolder holder, String item, int position) {
                holder.setOnClickListener(v -> clicked.add(position));
            }
        };
        GridLayout grid = new GridLayout(context(), null);
        grid.setAdapter(adapter);
        // A 330-pixel width fits three cells a row: each between 82 and 110 pixels wide, square,
        // with gaps between them.
        layout(grid, 330, -1);

        assertEquals(5, grid.getChildCount());
        View first = grid.getChildAt(0), fourth = grid.getChildAt(3), fifth = grid.getChildAt(4);
        assertEquals(first.getWidth(), first.getHeight());
        assertTrue(first.getWidth() > 330 / 4 && first.getWidth() <= 330 / 3);
        assertEquals(first.getTop(), grid.getChildAt(2).getTop());
        assertTrue(grid.getChildAt(2).getRight() <= 330 && grid.getChildAt(2).getLeft() > grid.getChildAt(1).getRight());
        assertEquals(first.getLeft(), fourth.getLeft());
        assertTrue(fourth.getTop() > first.getBottom());
        // Five cells fill two rows, and the grid is as tall as the bottom of the last cell.
        assertEquals(fifth.getBottom(), grid.getMeasuredHeight());

        // After removing "b", the cell now at index 1 was at position 2; clicks reporting 1 and 3
        // show the cells were rebound with their new positions.
        adapter.remove(1);
        layout(grid, 330, -1);
        assertEquals(4, grid.getChildCount());
        grid.getChildAt(1).performClick();
        grid.getChildAt(3).performClick();
        assertEquals(Arrays.asList(1, 3), clicked);
        // Three cells remain in one row, so the grid's height equals one cell's.
        adapter.remove(0);
        layout(grid, 330, -1);
        assertEquals(grid.getChildAt(2).getHeight(), grid.getMeasuredHeight());
    }

    @Test
    public void editorKeepsEachImageAsOneTagOnItsOwnLine() throws IOException {
        // PublishActivity turns "<img>path</img>" into <img src="url"> after replacing the path by the uploaded URL
        File a = new File(context().getCacheDir(), "a.png"), b = new File(context().getCacheDir(), "b.png");
        // Real 20x10 PNG files are written so the editor can load them from their paths.
        for (File f : new File[]{a, b}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        PictureAndTextEditorView editor = new PictureAndTextEditorView(context(), null);
        editor.setText("hello");
        editor.setSelection(5);
        // Each inserted picture becomes an img tag with its path, on a line of its own after
        // "hello".
        editor.insertBitmap(a.getPath(), true);
        editor.insertBitmap(b.getPath(), true);
        String tagA = "<img>" + a.getPath() + "</img>", tagB = "<img>" + b.getPath() + "</img>";
        assertEquals("hello\n" + tagA + "\n" + tagB + "\n", editor.getText().toString());

        // backspace right after the first picture removes the whole picture
        Editable text = editor.getText();
        int end = text.toString().indexOf(tagA) + tagA.length();
        // Deleting the last character of the first tag removes the whole tag, leaving its empty
        // line: "hello\n\n" plus the second tag.
        text.delete(end - 1, end);
        assertEquals("hello\n\n" + tagB + "\n", editor.getText().toString());
        assertFalse(editor.getText().toString().contains(a.getPath()));
    }

    @Test
    public void tappingATopicImageReportsAllImagesAndWhichOne() {
        // TopicContentActivity opens ImagePreview at clickIndex over imageUrlList; the html is PublishActivity's
        RichText content = new RichText(context(), null);
        List<Object> clicked = new ArrayList<>();
        content.setOnRichTextImageClickListener((urls, index) -> clicked.addAll(Arrays.asList(urls, index)));
        String u1 = server.getBaseUrl() + "files/1.png", u2 = server.getBaseUrl() + "files/2.png";
        // The html is in the form PublishActivity produces: two img tags with an empty alt.
        content.setRichText("<div>hello\n<img src=\"" + u1 + "\" alt= />\n<img src=\"" + u2 + "\" alt= />\n</div>");

        // Each image becomes one ClickableSpan, in document order.
        ClickableSpan[] images = ((Spanned) content.getText()).getSpans(0, content.getText().length(), ClickableSpan.class);
        assertEquals(2, images.length);
        // Clicking the second span reports both URLs in order and index 1.
        images[1].onClick(content);
        assertEquals(Arrays.asList(Arrays.asList(u1, u2), 1), clicked);
    }
}
