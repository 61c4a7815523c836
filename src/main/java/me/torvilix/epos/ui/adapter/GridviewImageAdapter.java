/*
 * Shows image files as a grid of square thumbnails and opens a full-screen viewer when one is
 * tapped. getView decodes the file at its position with decodeFile, scaled down by a power of two
 * to roughly the cell size, every time the cell is bound. Each tap starts FullScreenViewActivity
 * with the tapped position as the "position" extra.
 */
package me.torvilix.epos.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.torvilix.epos.ui.activity.FullScreenViewActivity;

public class GridviewImageAdapter extends BaseAdapter {

    private Activity _activity;
    private ArrayList<String> _filePaths = new ArrayList<String>();
    private int imageWidth;

    public GridviewImageAdapter(Activity activity, ArrayList<String> filePaths,
                                int imageWidth) {
        this._activity = activity;
        // The caller's list is kept as given, so the grid reflects that list.
        this._filePaths = filePaths;
        // Used as both the width and the height of each cell and as the decode target size.
        this.imageWidth = imageWidth;
    }

    @Override
    public int getCount() {
        return this._filePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return this._filePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(_activity);
        } else {
            imageView = (ImageView) convertView;
        }

        // A file that cannot be opened gives a null bitmap, which leaves the cell with no image.
        Bitmap image = decodeFile(_filePaths.get(position), imageWidth,
                imageWidth);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth,
                imageWidth));
        imageView.setImageBitmap(image);

        // A new listener is attached on every bind so a recycled view opens the position it now
        // shows.
        imageView.setOnClickListener(new OnImageClickListener(position));

        return imageView;
    }

    /**
     * Returns the image downsampled by a power of two so that both sides stay at least the
     * requested size, or null if the file is not found.
     */
    public static Bitmap decodeFile(String filePath, int WIDTH, int HIGHT) {
        try {

            File f = new File(filePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // first pass only reads the image dimensions
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            final int REQUIRED_WIDTH = WIDTH;
            final int REQUIRED_HIGHT = HIGHT;
            int scale = 1;
            // The scale keeps doubling while halving again would still meet both minimums. For
            // example, 1600x1200 with a target of 200: scale 2 (800x600 ≥ 200), then 4 (400x300 ≥
            // 200); at scale 8 the height would be 150, so it stops at 4 and the result is
            // 400x300.
            while (o.outWidth / scale / 2 >= REQUIRED_WIDTH
                    && o.outHeight / scale / 2 >= REQUIRED_HIGHT)
                scale *= 2;

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The file is opened again because the first stream was used up by the bounds-only
            // pass.
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    class OnImageClickListener implements View.OnClickListener {

        /**
         * Position captured when the listener was created and passed as the "position" extra.
         */
        int _postion;

        public OnImageClickListener(int position) {
            this._postion = position;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(_activity, FullScreenViewActivity.class);
            i.putExtra("position", _postion);
            _activity.startActivity(i);
        }
    }

}
