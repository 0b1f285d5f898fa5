/*
 * Shows the end-of-session score for the item list passed in by Player. It counts the items that
 * were shown and those opened without a positive mark, turns the rest into a known fraction, and
 * picks a rating message by fixed thresholds. It then draws a two-slice pie chart with the
 * percentage in the centre. Everything is computed once, when the view is created. Creating the
 * view also stops the parent Player's speech.
 */
package com.bravolor.mainmodel.helper.training;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Result extends Fragment implements View.OnClickListener {

    public static final String TAG = "flashcard_preview";
    DatabaseHelper databaseHelper;
    ArrayList<FlashcardItem> flashcardItems;
    int currentIndex;
    PieChart chart;
    TextView resultTextView;


    public static Result newInstance(ArrayList<FlashcardItem> flashcardItems, int currentIndex) {
        Result fragment = new Result();
        Bundle args = new Bundle();
        args.putParcelableArrayList("flashcard_items", flashcardItems);
        args.putInt("current_index", currentIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            flashcardItems = getArguments().getParcelableArrayList("flashcard_items");
            currentIndex = getArguments().getInt("current_index");
        }
        databaseHelper = DatabaseHelper.newInstance(getContext(), null);
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flashcard_player_2, container, false);
        chart = (PieChart) view.findViewById(R.id.chart);
        resultTextView = (TextView) view.findViewById(R.id.result_text_view);
        // Any parent fragment is assumed to be a Player.
        if (getParentFragment() != null){
            ((Player)getParentFragment()).stopSpeakEngine();
        }
        initData();
        return view;
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * An item counts as negative only if it was opened and not marked positive, so a shown card
     * that was skipped with next counts as known. For example, 10 shown items with 2 opened and
     * marked negative give 8/10 = 0.8, which falls in the "good" tier at 0.76 or more. If no item
     * was shown, 0/0 gives NaN, every comparison fails, and the poor message is chosen.
     */
    private void initData() {
        if (flashcardItems == null) return;


        ArrayList<PieEntry> entries = new ArrayList<>();


        int totalItems = 0;
        int negativeCount = 0;
        for (FlashcardItem flashcardItem : flashcardItems) {
            if (!flashcardItem.isPositive() && flashcardItem.isOpened()) negativeCount++;
            if (flashcardItem.isShowed()) totalItems++;
        }
        int positiveCount = totalItems - negativeCount;
        float percent = (float) positiveCount / (float) totalItems;
        String result = "";
        if (percent >= 0.96f) {
            result += getString(R.string.flashcard_finished) + "<br><font color=\"#5BA845\">" + getString(R.string.flascard_excellent_result) + "</font>";
        } else if (percent >= 0.86f) {
            result += getString(R.string.flashcard_finished) + "<br><font color=\"#5BA845\">" + getString(R.string.flashcard_very_good_result) + "</font>";
        } else if (percent >= 0.76f) {
            result += getString(R.string.flashcard_finished) + "<br><font color=\"#5BA845\">" + getString(R.string.flashcard_good_result) + "</font>";
        } else if (percent >= 0.46) {
            result += getString(R.string.flashcard_finished) + "<br><font color=\"#5BA845\">" + getString(R.string.flashcard_average_result) + "</font>";
        } else {
            result += getString(R.string.flashcard_finished) + "<br><font color=\"#5BA845\">" + getString(R.string.flashcard_poor_result) + "</font>";
        }
        resultTextView.setText(Html.fromHtml(result));
        // The pattern keeps at most two decimals, so 0.8 shows "80%" and 2/3 shows "66.67%".
        DecimalFormat df = new DecimalFormat("#.##");
        String percentString = df.format(percent * 100);
        chart.setCenterText(Html.fromHtml(percentString + "%"));
        // The entry order fixes the colour order: the first colour goes to the known slice and the
        // second to the not-known slice.
        entries.add(new PieEntry(positiveCount, getString(R.string.flashcard_knew_it), 0));
        entries.add(new PieEntry(negativeCount, getString(R.string.flashcard_didn_t_know), 1));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(getContext(), R.color.primary_color_9));
        colors.add(ContextCompat.getColor(getContext(), R.color.primary_color_10));
        colors.add(Helper.getColorFromAttr(getContext(),R.attr.colorAccent));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        // The slice values are drawn as whole numbers.
        data.setValueFormatter(new DefaultValueFormatter(0));
        data.setValueTextSize(15f);
        data.setValueTextColor(Color.WHITE);
        chart.setDrawEntryLabels(false);
        chart.setCenterTextSize(16f);
        chart.setData(data);

        chart.getDescription().setEnabled(false);

        // The chart is redrawn with the new data, then animated over 2 s on both axes.
        chart.invalidate();
        chart.animateXY(2000, 2000);


    }


}
