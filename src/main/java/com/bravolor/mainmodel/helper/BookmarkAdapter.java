/*
 * Lists bookmark groups in a RecyclerView, each row showing a tinted icon, the title, the item
 * count and a last-change date whose format depends on how recent it is. A row tap hands the row's
 * adapter position to the Listener's onBookmarkItemClicked. The title text appearance comes from
 * Configuration and is reread by updateStyle. It is applied to a row only when it differs from
 * what that row already uses.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private List<Bookmark> bookmarks;
	private Listener listener;
	private int textAppereance;

	public interface Listener {
		void onCheckBoxClicked(BookmarkItemAdapter.DictItemHolder holder);

		void onListItemSelect(BookmarkItemAdapter.DictItemHolder holder);

		void onDictItemClick(int bookmarkItemId);

		void updateResultLayout();

		void onBookmarkItemClicked(int bookmarkId);

		long onDeleteBookmarkItem(int bookmarkId, int bookmarkItemId, boolean undo);

		boolean onRenameBookmark(Bookmark bookmark);
	}

	public BookmarkAdapter(Context context, Listener listener, List<Bookmark> bookmarks) {
		this.context = context;
		this.listener = listener;
		this.bookmarks = bookmarks;

		textAppereance = Configuration.getTextAppearance(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_bookmark_item_v2, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		Bookmark bookmark = bookmarks.get(holder.getAdapterPosition());
		ItemViewHolder h = (ItemViewHolder) holder;
		// bookmark.color is used as a color filter, so the icon drawable is tinted with it.
		h.icon.setColorFilter(bookmark.color);
		h.title.setText(bookmark.title);
		h.childCount.setText("" + bookmark.itemsCount);
		// An updateDate of 0 falls back to createDate; stored times are in seconds, e.g.
		// 1500000000 becomes 1500000000000 ms.
		long createDate = bookmark.updateDate == 0 ? bookmark.createDate : bookmark.updateDate;
		createDate = createDate * 1000l; //From sec to millisec
		Log.v("bookmark", "bookmark 1: " + bookmark.updateDate);
		Log.v("bookmark", "bookmark 2: " + bookmark.createDate);
		SimpleDateFormat sdf;
		long now = System.currentTimeMillis();

		Date items_date = new Date(createDate);
		Calendar items_calendar = Calendar.getInstance();
		items_calendar.setTime(items_date);

		Date now_date = new Date(now);
		Calendar now_calendar = Calendar.getInstance();
		now_calendar.setTime(now_date);

		int items_year = items_calendar.get(Calendar.YEAR);
		int items_month = items_calendar.get(Calendar.MONTH);
		int items_day = items_calendar.get(Calendar.DATE);

		int now_year = now_calendar.get(Calendar.YEAR);
		int now_month = now_calendar.get(Calendar.MONTH);
		int now_day = now_calendar.get(Calendar.DATE);

		// Picks the format: the same calendar day shows only the time, another day in the same
		// year shows day and month, and another year adds the year. Both same-year branches use
		// the same pattern. Both times are read in the device's default time zone.
		if(items_year == now_year) {
			if(items_month == now_month) {
				if(items_day == now_day) {
					// Follows the user's 12 or 24 hour setting as read by Configuration.
					sdf = new SimpleDateFormat(Configuration.is24HourFormat(context) ? "HH:mm" : "hh:mm a");
				}
				else {
					sdf = new SimpleDateFormat("dd MMMM");
				}
			} else {
				sdf = new SimpleDateFormat("dd MMMM");
			}
		} else {
			sdf = new SimpleDateFormat("MMMM dd, yyyy");
		}
		// Lower-casing affects month names and the AM/PM marker, e.g. PM becomes pm.
		String dateString = sdf.format(items_calendar.getTime()).toLowerCase();
		h.createDate.setText(dateString);

		// Applies the current appearance only if this holder does not already have it.
		h.updateTitleAppereance(context, textAppereance);

		h.itemView.setClickable(true);
		h.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time rather than captured at bind, so it reflects
				// rows that moved or were removed since binding.
				listener.onBookmarkItemClicked(holder.getAdapterPosition());
			}
		});

	}

	@Override
	public int getItemCount() {
		return bookmarks.size();
	}


	private void promptRenameDialog(final Bookmark bookmark, final int position) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setMessage(R.string.action_bookmark_rename);
		final EditText textTitle = new EditText(context);
		textTitle.setText(bookmark.title);
		textTitle.setSelection(bookmark.title.length());
		dlg.setView(textTitle, 10, 10, 10, 10);
		dlg.setPositiveButton(android.R.string.ok, null);

		dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog dialog = dlg.create();
		if (dialog.getWindow() != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// Positive button is wired here so that an empty title keeps the dialog open
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String s = textTitle.getText().toString();
						if (s.isEmpty()) {
							textTitle.setError(context.getResources().getString(R.string.action_empty_field_error));
							return;
						}

						if (!s.equals(bookmark.title)) {
							bookmark.title = s;
							listener.onRenameBookmark(bookmark);
							notifyItemChanged(position);
							Helper.trackEvent("Bookmark", "Rename", "Finish");
						}
						dialog.dismiss();

					}
				});
			}
		});
		dialog.show();

	}


	private static class ItemViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView childCount;
		public ImageView icon;
		public TextView createDate;
		/**
		 * -1 forces the first updateTitleAppereance call to apply the style.
		 */
		int textAppearance = -1;

		public ItemViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.bookmark_group_title);
			childCount = (TextView) view.findViewById(R.id.bookmark_group_child_count);
			icon = (ImageView) view.findViewById(R.id.bookmark_group_icon);
			createDate = (TextView) view.findViewById(R.id.bookmark_create_date);
		}

		public void updateTitleAppereance(Context context, int appereanceId) {
			// Skipping equal ids avoids restyling a row on every bind.
			if(this.textAppearance != appereanceId) {
				Typeface tf = null;
				try {
					// A failure while reading the typeface is logged to Crashlytics, and the
					// typeface is then left as the new appearance sets it.
					tf = title.getTypeface();
				} catch(Exception e) {
					Crashlytics.logException(e);
				}
				// setTextAppearance can replace the text color and typeface, so they are saved
				// here and restored afterwards.
				ColorStateList textColor = title.getTextColors();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					title.setTextAppearance(appereanceId);
				}
				else {
					title.setTextAppearance(context, appereanceId);
				}
				title.setTextColor(textColor);
				if(tf != null) {
					title.setTypeface(tf);
				}
				this.textAppearance = appereanceId;
			}
		}
	}

	public void updateStyle() {
		// Only rereads the id; rows change when they are next bound, so callers must rebind them,
		// e.g. with notifyDataSetChanged.
		textAppereance = Configuration.getTextAppearance(context);
	}
}
