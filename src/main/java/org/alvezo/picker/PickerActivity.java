/*
 * Lists every image in external MediaStore as a content Uri string, shows them in a three-column
 * grid and returns the choice. uris is filled once in onCreate; picked holds the ticked subset in
 * tap order and drives both the cell drawing and the result. Single mode finishes on the first
 * tap, multiple mode waits for OK; both paths end in finishWith.
 */
package org.alvezo.picker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardevex.frame.util.AsynImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery picker for IntentAction.ACTION_PICK (a tap returns that picture) and
 * IntentAction.ACTION_MULTIPLE_PICK (taps toggle a tick, OK returns the ticked ones). The result
 * is a String[] of content uri strings in IntentAction.EXTRA_DATA.
 */
public class PickerActivity extends Activity {
    List<String> uris = new ArrayList<>();
    List<String> picked = new ArrayList<>();
    BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other action, including none, gives single-pick mode.
        final boolean multiple = IntentAction.ACTION_MULTIPLE_PICK.equals(getIntent().getAction());
        // Newest first: the highest ids were added last.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media._ID + " DESC");
        // A null cursor leaves uris empty, so the grid shows no cells.
        if (cursor != null) {
            while (cursor.moveToNext())
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString());
            cursor.close();
        }
        // Each cell is a third of the screen width, so three columns fill a row: 1080 px wide
        // gives 360 px squares.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return uris.size();
            }

            @Override
            public Object getItem(int position) {
                return uris.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only a new view gets size, crop and padding; tick styling and the image are
                // reapplied on every call, so a recycled cell never keeps the look of the picture
                // it showed before.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(PickerActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                    // The padding lets the background colour show as a frame around a ticked
                    // picture.
                    imageView.setPadding(6, 6, 6, 6);
                }
                // A ticked picture gets a coloured frame and is dimmed.
                boolean ticked = picked.contains(uris.get(position));
                imageView.setBackgroundColor(ticked ? Color.rgb(0x33, 0xb5, 0xe5) : Color.TRANSPARENT);
                imageView.setAlpha(ticked ? 0.6f : 1f);
                // Loads through the shared image loader, which needs AsynImageUtil.init to have
                // run first.
                AsynImageUtil.displayImage(imageView, uris.get(position));
                return imageView;
            }
        };
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String uri = uris.get(position);
                if (!multiple) {
                    finishWith(new String[]{uri});
                } else {
                    // remove returns false when the uri was not ticked, so one tap toggles: a
                    // ticked uri goes out, an unticked one is appended. Redrawing all cells then
                    // updates frames and dimming.
                    if (!picked.remove(uri)) picked.add(uri);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the grid take all the space the OK button leaves.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (multiple) {
            Button ok = new Button(this);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing ticked this sends an empty array, which PickImageUtil turns
                    // into null.
                    finishWith(picked.toArray(new String[picked.size()]));
                }
            });
            root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
    }

    private void finishWith(String[] chosen) {
        setResult(RESULT_OK, new Intent().putExtra(IntentAction.EXTRA_DATA, chosen));
        finish();
    }
}
