/*
 * Shows one of the user's ads with its counters and a line chart of its daily views, normal and
 * highlighted, for a period running from fromDate to today. onCreate reads the ad and its status
 * from the arguments and sets fromDate seven days back. onCreateView binds the ad, configures the
 * chart and starts the first load. Choosing a period, setting a custom date or calling refresh
 * moves or reuses fromDate and calls loadChart, which sends adid, from and to through
 * CachedCallService with ChartParser. The answer reaches onCallObtained or onError; both hide the
 * host's progress and end in showChart, with an empty list on failure.
 */
package com.renvarix.encuentra24.profile.myads;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.ChartValue;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One of my ads: photo, title, price, dates, its counters (views, favorites, chats, calls,
 * e-mails) and the chart of its daily views, normal and highlighted, for a period that ends
 * today. The period is one of the last 7, 30 or 90 days, or starts on a date picked by the user.
 */
public class MyAdDetailFragment extends Fragment implements CallListener {

    /**
     * Keys and labels are parallel by index. A numeric key is a count of days back from now, and
     * "date" must stay last because onChartPeriodDateSet takes the label at periodKeys.length - 1.
     */
    private static final String[] PERIOD_KEYS = {"7", "30", "90", "date"};
    private static final int[] PERIOD_LABELS = {R.string.TR_ULTIMOS_7_DIAS, R.string.TR_ULTIMOS_30_DIAS,
            R.string.TR_ULTIMOS_90_DIAS, R.string.TR_DESDE_FECHA};

    /**
     * Formats the from and to parameters as a four-digit year, month and day joined by dashes;
     * Locale.ROOT keeps the digits the same whatever the device locale.
     */
    private final SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    private Ad ad;
    private String adStatus;
    private ProgressCallback callback;
    private LineChart chart;
    private TextView periodLabel;
    private TextView emptyChart;
    /**
     * Start of the chart period, while the end is the moment of each load. It starts seven days
     * back, which matches the first label shown.
     */
    private Calendar fromDate;

    /**
     * The host activity shows the progress and runs the extension of the ad.
     */
    public interface ProgressCallback {
        void setLoading(boolean isCancelable);

        void hideLoading();

        void onExtendClicked();
    }

    /**
     * Packs the ad and its list status into the arguments, which onCreate reads back; the status
     * decides whether the extend link shows.
     */
    public static MyAdDetailFragment newInstance(Ad ad, String adStatus) {
        MyAdDetailFragment fragment = new MyAdDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("AD", ad);
        args.putString("EXTRA_KEY_INTENT_MY_ADS_TYPE", adStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement ProgressCallback; every later
        // callback call relies on this field.
        callback = (ProgressCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ad = getArguments().getParcelable("AD");
            adStatus = getArguments().getString("EXTRA_KEY_INTENT_MY_ADS_TYPE");
        }
        // The default period, seven days before now, matches PERIOD_LABELS[0], which onCreateView
        // shows.
        fromDate = Calendar.getInstance();
        fromDate.add(Calendar.DAY_OF_MONTH, -7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_ad_detail, container, false);
        bindAd(view);

        ((TextView) view.findViewById(R.id.tv_chart_title)).setText(ResourceUtils.getString(R.string.TR_VISITAS));
        periodLabel = view.findViewById(R.id.tv_chart_period);
        periodLabel.setText(ResourceUtils.getString(PERIOD_LABELS[0]));
        periodLabel.setOnClickListener(this::onPeriodClicked);
        emptyChart = view.findViewById(R.id.tv_chart_empty);
        emptyChart.setText(ResourceUtils.getString(R.string.TR_SIN_RESULTADOS));
        chart = view.findViewById(R.id.chart_views);
        setupChart();

        // Loads on every view creation, after chart and emptyChart are assigned, because showChart
        // writes to both.
        loadChart();
        return view;
    }

    private void bindAd(View view) {
        ImageView photo = view.findViewById(R.id.iv_ad_photo);
        // The photo goes through Glide with a fixed User-Agent header; the placeholder shows while
        // loading, on error and when the ad has no images.
        if (ad.hasImages()) {
            GlideUrl glideUrl = new GlideUrl(ad.getDefaultImage("normal"), new LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                    .build());
            ChatGlide.getForContext(getActivity()).load(glideUrl)
                    .placeholder(R.drawable.encuentra_placeholder).error(R.drawable.encuentra_placeholder).into(photo);
        } else {
            photo.setImageResource(R.drawable.encuentra_placeholder);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(ad.getTitle());
        TextView price = view.findViewById(R.id.tv_price);
        price.setText(ad.getFormattedPriceWithCurrency());
        ((TextView) view.findViewById(R.id.tv_dates)).setText(ad.getCreateExpiredDateFormatted());

        setCounter(view, R.id.tv_count_views, ad.getAdviews(), R.string.TR_VISITAS);
        setCounter(view, R.id.tv_count_favorites, ad.getAdfavorites(), R.string.TR_FAVORITOS);
        setCounter(view, R.id.tv_count_chats, ad.getAdChats(), R.string.TR_CHAT);
        setCounter(view, R.id.tv_count_calls, ad.getAdCalls(), R.string.TR_LLAMAR);
        setCounter(view, R.id.tv_count_messages, ad.getAdMessages(), R.string.TR_EMAILS);

        // Expired ads get an extend link here besides the host's action buttons.
        TextView extend = view.findViewById(R.id.tv_extend);
        // The link shows when either the list status is "expired" or the ad itself reports expiry;
        // the click is passed to the host.
        if ("expired".equals(adStatus) || ad.isExpired()) {
            extend.setVisibility(View.VISIBLE);
            extend.setText(ResourceUtils.getString(R.string.TR_EXTENDER));
            extend.setOnClickListener(v -> callback.onExtendClicked());
        } else {
            extend.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the count above its label, so 12 becomes "12", a line break, then the translated label.
     */
    private void setCounter(View view, int id, int count, int label) {
        ((TextView) view.findViewById(id)).setText(count + "\n" + ResourceUtils.getString(label));
    }

    /**
     * Granularity 1 on both axes keeps the ticks on whole numbers, because views are counts and x
     * values are list indexes.
     */
    private void setupChart() {
        chart.getDescription().setEnabled(false);
        chart.setPinchZoom(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setGranularity(1f);
        chart.getAxisLeft().setGranularityEnabled(true);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
    }

    /**
     * Reloads the chart of the current period.
     */
    public void refresh() {
        // chart stays null until onCreateView has run, so a refresh that comes earlier does
        // nothing.
        if (chart != null) {
            loadChart();
        }
    }

    private void onPeriodClicked(View view) {
        // Labels follow PERIOD_LABELS order, so the dialog's which index also indexes PERIOD_KEYS.
        String[] labels = new String[PERIOD_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ResourceUtils.getString(PERIOD_LABELS[i]);
        }
        new AlertDialog.Builder(getActivity())
                .setItems(labels, (dialog, which) -> onPeriodChosen(which, labels))
                .show();
    }

    private void onPeriodChosen(int which, String[] labels) {
        // The picker works on a new Calendar that starts at fromDate, so fromDate itself changes
        // only in onChartPeriodDateSet. The picker cannot go past today.
        if ("date".equals(PERIOD_KEYS[which])) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fromDate.getTime());
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    new ChartPeriodDateSetListener(this, calendar, periodLabel,
                            new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()), PERIOD_KEYS, labels),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.show();
        } else {
            // Numeric keys count back from now: choosing "30" sets fromDate to now minus 30 days,
            // then relabels and reloads.
            fromDate = Calendar.getInstance();
            fromDate.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(PERIOD_KEYS[which]));
            periodLabel.setText(labels[which]);
            loadChart();
        }
    }

    /**
     * A date picked for the custom period (the last key): the period now starts on it, and the
     * label shows that period's name with the date in the given format.
     */
    void onChartPeriodDateSet(Calendar calendar, TextView label, SimpleDateFormat format, String[] periodKeys,
                              String[] periodLabels, DatePicker view, int year, int month, int dayOfMonth) {
        // Only the date fields change, so the time of day stays the one copied from fromDate. This
        // calendar then becomes fromDate.
        calendar.set(year, month, dayOfMonth);
        fromDate = calendar;
        // Takes the custom-date name, which is the last label, followed by the date written with
        // the given format.
        label.setText(periodLabels[periodKeys.length - 1] + " " + format.format(calendar.getTime()));
        loadChart();
    }

    private void loadChart() {
        // With no activity or no network the load is skipped without notice: no progress is shown,
        // and the chart keeps what it showed.
        if (getActivity() == null || !NetworkUtils.isNetworkAvailable(getActivity())) {
            return;
        }
        // The progress shown here is hidden in onCallObtained or onError.
        callback.setLoading(true);
        ApiRequest request = new ApiRequest();
        request.setServiceName("SERVICE_GET_AD_CHART");
        request.setMethod("GET");
        request.setUrl("https://www.classifieds.example/api.php/v1/ad/chartview");
        request.addParam("adid", String.valueOf(ad.getId()));
        request.addParam("from", apiFormat.format(fromDate.getTime()));
        // The period ends now. Both ends go out as day strings, so the time of day is dropped.
        request.addParam("to", apiFormat.format(Calendar.getInstance().getTime()));
        new CachedCallService<>(new ChartParser()).executeAsync(request, this);
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        // Only the tag set in loadChart is handled. Answers that arrive after the fragment has
        // left its activity are ignored, and the progress is not hidden in that case.
        if (!"SERVICE_GET_AD_CHART".equals(tag) || getActivity() == null) {
            return;
        }
        callback.hideLoading();
        // An unsuccessful answer or any other response type shows the empty text instead of the
        // chart.
        if (response.isSuccess() && response instanceof ChartResponse) {
            showChart(((ChartResponse) response).values);
        } else {
            showChart(new ArrayList<>());
        }
    }

    private void showChart(List<ChartValue> values) {
        emptyChart.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
        chart.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        if (values.isEmpty()) {
            return;
        }
        List<Entry> normal = new ArrayList<>();
        List<Entry> featured = new ArrayList<>();
        // Each value gives two points at the same x, its list index, so x runs from 0 to size-1
        // and the day text exists only in the axis formatter.
        for (int i = 0; i < values.size(); i++) {
            normal.add(new Entry(i, values.get(i).getNrml()));
            featured.add(new Entry(i, values.get(i).getFeat()));
        }
        LineDataSet normalSet = new LineDataSet(normal, ResourceUtils.getString(R.string.TR_VISITAS));
        normalSet.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        normalSet.setCircleColor(Color.rgb(0x1E, 0x88, 0xE5));
        normalSet.setDrawValues(false);
        LineDataSet featuredSet = new LineDataSet(featured, ResourceUtils.getString(R.string.TR_RESALTADO));
        featuredSet.setColor(Color.rgb(0xFB, 0x8C, 0x00));
        featuredSet.setCircleColor(Color.rgb(0xFB, 0x8C, 0x00));
        featuredSet.setDrawValues(false);
        // Maps an x value back to its day, so 2.0 gives values.get(2).getDate(). Values outside 0
        // to size-1 give an empty label.
        chart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                return index >= 0 && index < values.size() ? values.get(index).getDate() : "";
            }
        });
        chart.setData(new LineData(normalSet, featuredSet));
        // Redraws with the new data set.
        chart.invalidate();
    }

    @Override
    public void onError(ServiceError serviceError) {
        // Failures show the empty text, as an unsuccessful answer does; once the fragment is
        // detached nothing happens.
        if (getActivity() != null) {
            callback.hideLoading();
            showChart(new ArrayList<>());
        }
    }

    /**
     * The chart answer: the points as a bare array or under "data".
     */
    static class ChartResponse extends ServiceResponse {
        /**
         * Filled by ChartParser in answer order; it stays empty or partly filled when parsing
         * fails.
         */
        final ArrayList<ChartValue> values = new ArrayList<>();
    }

    static class ChartParser extends ResponseParser<ChartResponse> {
        @Override
        public Object parseResponse(String response) {
            // A body starting with "[" is read as the array itself; any other body is parsed as an
            // object and its "data" array is used. Without that array, the object's "errors" value
            // is stored and success is not set. A null body becomes empty and fails to parse. Any
            // JSON error is logged and the result so far is returned without success, which
            // onCallObtained shows as empty.
            ChartResponse result = new ChartResponse();
            try {
                String body = StringUtils.nullToEmpty(response).trim();
                JSONArray array = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body).optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        result.values.add(new ChartValue(array.getJSONObject(i)));
                    }
                    result.setSuccess(true);
                } else {
                    result.setErrors(new JSONObject(body).opt("errors"));
                }
            } catch (Exception e) {
                AppLogger.error("Error while parsing the ad chart: " + e.getMessage());
            }
            return result;
        }
    }
}
