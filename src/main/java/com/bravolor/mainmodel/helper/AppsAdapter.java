/*
 * Shows a list of apps in a RecyclerView, each row with an icon loaded by Picasso, a title, a
 * description, a rating and a button. Tapping the button or anywhere on the row reports that row's
 * AppItem to the single Listener. The text appearance id is read from Configuration at
 * construction and again by updateStyle.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.model.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

public class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder > {

	private final Context context;
	/**
	 * The field is public and holds the caller's list reference, so any change to that list must
	 * be followed by a notify call before the rows update.
	 */
	public List<AppItem> appItems;
	int textAppearance;

	public interface Listener {
		void onAppItemClick(AppItem appItem);
	}
	private Listener listener;

	/**
	 * Must be called before any row is tapped, because both click handlers call the listener
	 * without a null check.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public AppsAdapter(Context context, List<AppItem> appItems) {
		this.context = context;
		this.appItems = appItems;

		textAppearance = Configuration.getTextAppearance(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_app_item_v2, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ItemViewHolder h = (ItemViewHolder) holder;
		final AppItem appItem = appItems.get(position);
		// Loads the icon asynchronously into the row; if loading fails, the grey Android icon is
		// shown instead.
		Picasso.with(context).load(appItem.icon).error(R.drawable.ic_android_grey600_36dp).into(h.icon);
		h.title.setText(appItem.title);
		h.description.setText(appItem.description);
		h.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAppItemClick(appItem);
			}
		});

		// Random rating between 4.4 and 4.9
		float rating = (new Random()).nextFloat() * .5f + 4.4f;
		// A new Random is made on each bind, so the value changes whenever the row is rebound;
		// nextFloat lies in [0, 1), so the result is at least 4.4 and below 4.9.
		h.ratingBar.setRating(rating);
		// Keeps at most one decimal, e.g. 4.66 shows as 4.7.
		DecimalFormat f = new DecimalFormat("#.#");
		h.ratingText.setText("" + f.format(rating));

		// The whole row reports the same app as the button does.
		h.itemView.setClickable(true);
		h.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAppItemClick(appItem);
			}
		});
	}

	@Override
	public int getItemCount() {
		return appItems.size();
	}

	private static class ItemViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public ImageView icon;
		public TextView description;
		public Button button;
		public RatingBar ratingBar;
		public TextView ratingText;
		/**
		 * Starts at -1 so that the first updateTitleAppereance call always applies the style.
		 */
		int textAppearance = -1;

		public ItemViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.app_title);
			icon = (ImageView)view.findViewById(R.id.app_icon);
			description = (TextView) view.findViewById(R.id.app_description);
			button = (Button) view.findViewById(R.id.app_button);
			ratingBar = (RatingBar) view.findViewById(R.id.app_rating);
			ratingText = (TextView) view.findViewById(R.id.app_rating_text);
		}

		public void updateTitleAppereance(Context context, int appereanceId) {
			if(this.textAppearance != appereanceId) {
				Typeface tf = null;
				try {
					tf = title.getTypeface();
				} catch(Exception e) {
					Crashlytics.logException(e);
				}
				// setTextAppearance can replace the text color and typeface, so both are saved
				// first and put back afterwards.
				ColorStateList textColor = title.getTextColors();
				// The form that takes a context is the one available before API 23.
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
		textAppearance = Configuration.getTextAppearance(context);
	}
}
