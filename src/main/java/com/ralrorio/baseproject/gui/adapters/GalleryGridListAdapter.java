/*
 * Fills a grid from the records of a collection, one image per record, using the click and data
 * handling of DataListAdapter.
 */
package com.ralrorio.baseproject.gui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.content.ContentLoader;
import com.metta.elsecretodelaleydeatraccion.R;

/**
 * The gallery grid: each item shows a record's "image".
 */
public class GalleryGridListAdapter extends DataListAdapter<GalleryGridListAdapter.ViewHolder> {

	public GalleryGridListAdapter() {
		// The receiver key under which the database delivers records to this adapter.
		super("galleryGrid");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_grid, parent, false));
		setClickable(holder);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The content id joins the prefix and the record key, e.g. key "a1" gives
		// "galleryGrid.a1"; a record without "image" passes an empty source.
		ContentLoader.add("galleryGrid." + keys.get(position), items.get(position).optString("image"), holder.image);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView image;

		public ViewHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.itemImage);
		}
	}
}
