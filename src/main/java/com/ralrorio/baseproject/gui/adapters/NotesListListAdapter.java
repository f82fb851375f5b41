/*
 * Lists notes from a collection, each row showing a note's "title" and "date", with clicks and
 * record updates handled by DataListAdapter.
 */
package com.ralrorio.baseproject.gui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.metta.elsecretodelaleydeatraccion.R;

import org.json.JSONObject;

/**
 * The notes list: each item shows a note's title and date.
 */
public class NotesListListAdapter extends DataListAdapter<NotesListListAdapter.ViewHolder> {

	public NotesListListAdapter() {
		// Records reach this adapter through readDocument under this receiver key.
		super("notesList");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notes_list, parent, false));
		// Each holder gets its click handler once, when it is created, not on every bind.
		setClickable(holder);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		JSONObject note = items.get(position);
		holder.title.setText(note.optString("title"));
		// optString gives "" for a missing field, so a note without a date shows empty text
		// instead of failing.
		holder.date.setText(note.optString("date"));
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView date;

		public ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.itemTitle);
			date = itemView.findViewById(R.id.itemDate);
		}
	}
}
