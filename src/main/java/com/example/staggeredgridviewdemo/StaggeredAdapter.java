package com.example.staggeredgridviewdemo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.meldatia.R;

import java.util.List;

/**
 * Grid items for the gallery: each row_staggered view shows a scaled-down copy of the picture at
 * its path.
 */
public class StaggeredAdapter extends ArrayAdapter<String> {

  /** Pictures are decoded with a power-of-two sample size that brings the long side to this or less. */
  private static final int MAX_SIDE = 400;

  public StaggeredAdapter(Context context, int textViewResourceId, List<String> paths) {
    super(context, textViewResourceId, paths);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView imageView;
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_staggered, parent, false);
      imageView = (ImageView) convertView.findViewById(R.id.rowScaleImageView);
      convertView.setTag(imageView);
    } else {
      imageView = (ImageView) convertView.getTag();
    }

    String path = getItem(position);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    int longSide = Math.max(options.outWidth, options.outHeight);
    options.inSampleSize = 1;
    while (longSide / options.inSampleSize > MAX_SIDE) {
      options.inSampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    return convertView;
  }
}
