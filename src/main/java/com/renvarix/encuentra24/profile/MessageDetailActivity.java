/*
 * Shows one message passed in through the intent and offers ways to answer its sender. onCreate
 * reads the message, builds the toolbar and views, logs an analytics event and, for unread
 * messages, sends a PUT marking it read. Admin messages appear as HTML or plain text with the ad
 * and reply areas hidden; other messages get contact buttons appended to their HTML plus phone, ad
 * title, thumbnail and reply, call and open-ad actions. Service answers return through the
 * CallListener methods, move to the UI thread and are dispatched by tag.
 */
package com.renvarix.encuentra24.profile;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.api.list.AdListRequest;
import com.renvarix.encuentra24.api.messages.detail.MessageDetailParser;
import com.renvarix.encuentra24.api.messages.detail.MessageDetailResponse;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.ad.AdParser;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.net.ads.trackrequest.AdTrackRequest;
import com.renvarix.encuentra24.net.ads.track.AdTrackService;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.PermissionCheck;
import com.renvarix.encuentra24.utils.StaticResources;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Locale;

public class MessageDetailActivity extends PermissionCheck implements CallListener {

	/**
	 * Set once from the intent extra; every view and action below reads it, and the read-mark
	 * answer replaces it.
	 */
	private Message message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		// Must run before setupToolbar and setupViews, which read the message without their own
		// null check.
		loadMessage();

		setupToolbar();
		setupViews();

		AnalyticsTracker.getInstance().trackEvent("USER", "USER_MESSAGE", StringUtils.nullToEmpty(message.getId()));

		// Only unread messages are marked; the service name doubles as the tag handleResponse uses
		// for the answer.
		if (message != null && !message.isRead()) {
			ApiRequest apiRequest = new ApiRequest();
			apiRequest.setServiceName("USER_MESSAGE");
			apiRequest.setUrl("https://www.classifieds.example/api.php/v1/user/message");
			apiRequest.setMethod("PUT");
			apiRequest.addParam("id", message.getId());
			apiRequest.addParam("isread", true);
			MessageDetailParser parser = new MessageDetailParser();
			launchService(apiRequest, parser, this);
		}
	}

	private void loadMessage() {

		Intent intent = getIntent();

		// The extra is read only when present; a missing or null extra asks the activity to
		// finish.
		if (intent.hasExtra("MESSAGE"))
			message = intent.getParcelableExtra("MESSAGE");

		if (message == null)
			finish();
	}

	private void setupToolbar() {
		final Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(message.getNameFrom());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void setupViews() {

		RelativeLayout chatAdLayout = (RelativeLayout) findViewById(R.id.chatAdLayout);
		LinearLayout replyCallLayout = (LinearLayout) findViewById(R.id.ll_reply_call);
		TextView messageText = (TextView) findViewById(R.id.tv_message);
		WebView webMessage = findViewById(R.id.web_message);
		webMessage.setBackgroundColor(Color.TRANSPARENT);
		webMessage.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		final WebSettings webSettings = webMessage.getSettings();
		// Scripts run only for admin messages; sender-written messages render with JavaScript off.
		webSettings.setJavaScriptEnabled(message.isAdmin());
		webSettings.setDomStorageEnabled(true);

		// The plain text view starts hidden and is shown only for admin messages without styling.
		messageText.setVisibility(View.GONE);
		if (message.isAdmin()) {
			// Admin HTML containing the word style is rendered as a page; otherwise the web view
			// is hidden and the plain message text is shown instead.
			if (message.getWebViewMessage().contains("style")) {
				webMessage.loadDataWithBaseURL("", message.getWebViewMessage(), "text/html; charset=utf-8", null, null);
			} else {
				webMessage.setVisibility(View.GONE);
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(message.getMessage());
			}
			chatAdLayout.setVisibility(View.GONE);
			replyCallLayout.setVisibility(View.GONE);
		} else {

			// Styling plus two buttons appended after the message HTML: a messaging link built
			// from the sender's phone and a mailto link with the sender's email and subject, each
			// value HTML-escaped. The phone loses its spaces and one leading 00, so 00 507 6000
			// becomes 5076000; String.valueOf turns a null email or subject into the text null.
			final String css =
					"<style>\n" +
							"body {\n" +
							"   font-family: 'Roboto', Helvetica Neue, Helvetica, Arial, sans-serif !important;\n" +
							"   font-size: 15px;\n" +
							" }\n" +
							"\n" +
							" .btn {\n" +
							"   position: center;\n" +
							"   display: inline;\n" +
							"   overflow: hidden;\n" +
							"   border-width: 0;\n" +
							"   margin: 0 auto;\n" +
							"   outline: none;\n" +
							"   border-radius: 4px;\n" +
							"   box-shadow: 0 0.5px 0.5px rgba(0, 0, 0, .6);\n" +
							"   padding: 8px 12px;\n" +
							" }\n" +
							" \n" +
							" .whatsapp {\n" +
							"   background-color: rgba(7,94,84,1);\n" +
							"   margin-right: 8px;\n" +
							" }\n" +
							" \n" +
							" .email {\n" +
							"   background-color: rgba(52,67,74,1)\n" +
							" }\n" +
							"\n" +
							" .btn>* {\n" +
							"   position: center;\n" +
							" }\n" +
							"\n" +
							" .btn a {\n" +
							"   font-weight: bold;\n" +
							"   display: block;\n" +
							"   text-decoration: none;\n" +
							"   font-size: 13px;\n" +
							"   color: rgba(255,255,255,1);\n" +
							"   -webkit-tap-highlight-color: transparent;\n" +
							" }\n" +
							"\n" +
							"</style>\n" +
							"<br><br>\n" +
							"<button class=\"btn whatsapp\" type=\"button\">\n" +
							" <a href=\"https://api.whatsapp.com/send?phone=" + TextUtils.htmlEncode(message.getPhoneFrom().replace(" ", "").replaceFirst("^00", "")) + "\">WhatsApp</a>\n" +
							"</button>\n" +
							"<button class=\"btn email\" type=\"button\">\n" +
							" <a href=\"mailto:" + TextUtils.htmlEncode(String.valueOf(message.getEmailFrom())) + "?Subject=" +
							TextUtils.htmlEncode(String.valueOf(message.getSubject())) +
							"\">Email</a>\n" +
							"</button>";

			// The appended block follows the message body, so the buttons render beneath it.
			webMessage.loadDataWithBaseURL("", message.getWebViewMessage() + css, "text/html; charset=utf-8", null, null);

			TextView tvPhone = findViewById(R.id.tv_phone);
			tvPhone.setText(message.getPhoneFrom());

			TextView tvAdName = findViewById(R.id.tv_ad_name);
			tvAdName.setText(message.getTitleAd());

			LinearLayout llReply = findViewById(R.id.ll_reply);
			TextView tvReply = findViewById(R.id.tv_reply);
			tvReply.setText(ResourceUtils.getString(R.string.TR_RESPONDER));
			llReply.setOnClickListener(this::replyByEmail);

			LinearLayout llCall = findViewById(R.id.ll_call);

			// An empty phone hides the call action entirely; a non-empty one gets a label and a
			// click handler.
			if (message.getPhoneFrom().isEmpty()) {
				llCall.setVisibility(View.GONE);

			} else {
				TextView tvCall = findViewById(R.id.tv_call);
				tvCall.setText(ResourceUtils.getString(R.string.TR_LLAMAR));
				llCall.setOnClickListener(this::callSeller);
			}

			chatAdLayout.setOnClickListener(this::openAd);
			ImageView image = (ImageView) findViewById(R.id.iv_ad_photo);

			// Empty image paths and this one temporary path are skipped, leaving the image view
			// untouched.
			if (!message.getAdImage().isEmpty() && !message.getAdImage().equals("/images/temp/img1.jpg")) {
				// Only the first occurrence of small in the path is swapped for normal before
				// loading.
				loadImage(message.getAdImage().replaceFirst("small", "normal"), image);
			}
		}

		TextView textViewHeader = findViewById(R.id.tVtimestamp_header);
		// The header shows a relative day or a date, the footer a clock time, both from the same
		// sent value.
		textViewHeader.setText(formatTimestamp(message.getSent(), true));

		CircleImageView imageViewAccount = (CircleImageView) findViewById(R.id.iv_user_photo);
		// Admin messages get a fixed icon on a primary-colour circle; other senders' photos load
		// only when a real path is present.
		if (message.isAdmin()) {
			imageViewAccount.setCircleBackgroundColor(ContextCompat.getColor(this, R.color.primary));
			imageViewAccount.setImageResource(R.drawable.ic_chat_placeholder);
		} else if (!message.getPhoto().isEmpty() && !message.getPhoto().equals("/images/temp/img1.jpg")) {
			loadPhoto(imageViewAccount, message.getPhoto(), R.drawable.ic_account_circle);
		}

		TextView timestamp = (TextView) findViewById(R.id.tv_timestamp);
		timestamp.setText(formatTimestamp(message.getSent(), false));
	}

	private void replyByEmail(View view) {

		// Opens an email compose with sender address, subject and the original text, delegating to
		// LaunchUtils.
		LaunchUtils.launchEmailAddress(this, message.getEmailFrom(), message.getSubject(), message.getMessage());
	}

	private void callSeller(View view) {

		// Three records are made before dialing: an analytics event, a tracking image request and
		// a call-tracking service call.
		AnalyticsTracker.getInstance().trackEvent("AD", "AD_CALL", StringUtils.nullToEmpty(message.getIdAd()));
		preloadContactTracking(message, "contacted_call");
		// The ad id is parsed as a long here, outside the try, so it must be numeric.
		logCallEvent(Long.valueOf(message.getIdAd()).longValue(), "call");

		try {
			String cleanedPhoneNumber = message.getPhoneFrom().trim();
			// ACTION_DIAL only opens the dialer with the number filled in; failures to start it
			// are printed and ignored.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cleanedPhoneNumber)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openAd(View view) {

		loadAd(message.getIdAd());
	}

	private void preloadContactTracking(final Message message, final String action) {

		if (message.getBiurl() != null && !message.getBiurl().isEmpty()) {

			// Cut the URL right after "&source_type=" (13 chars) and append the contact parameters
			String imageUrl = message.getBiurl().replaceFirst("/lists", "/contacts");
			// The /lists segment becomes /contacts, then everything after the source type value is
			// replaced. For example ?a=1&source_type=list&b=2 becomes
			// ?a=1&source_type=user_email&contact_type=contacted_call.
			int index = imageUrl.indexOf("&source_type=");
			imageUrl = imageUrl.substring(0, index + 13) + "user_email";
			imageUrl += "&contact_type=";
			imageUrl += action;

			// The tracking URL is requested as an uncached 1x1 image into a throwaway view
			RequestOptions requestOptions = new RequestOptions().override(1, 1).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW);
			ImageView imgDumb = new ImageView(this);
			// Glide.with(this) ties the request to this activity's lifecycle.
			Glide.with(this).asDrawable().load(imageUrl).apply(requestOptions).into(imgDumb);
		}
	}

	private void logCallEvent(long idAd, String contactType) {

		// The answer goes to an inline listener that only logs, so it never reaches
		// handleResponse.
		launchService(new AdTrackRequest(idAd, contactType),
				new AdTrackService(),
				new CallListener() {

					@Override
					public void onCallObtained(String resultTag, final ServiceResponse serviceResponse) {
						AppLogger.debug("CALL SERVICE: " + serviceResponse);
					}

					@Override
					public void onError(ServiceError error) {
						AppLogger.error("CALL SERVICE: FAIL");
					}
				});
	}

	private void loadImage(String urlImagen, ImageView imageView) {

		// Both image loaders send a fixed User-Agent header with the request.
		GlideUrl imageURL = new GlideUrl(urlImagen, new LazyHeaders.Builder().addHeader("User-Agent",
				"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());

		// Cross-fades in and uses the chat placeholder for both loading and failure.
		ChatGlide.getForContext(this)
				.load(imageURL)
				.transition(DrawableTransitionOptions.withCrossFade())
				.error(R.drawable.ic_chat_placeholder)
				.placeholder(R.drawable.ic_chat_placeholder)
				.into(imageView);
	}

	private void loadAd(String idAd) {

		if (NetworkUtils.isNetworkAvailable(this)) {
			// The dialog shown here is dismissed in handleResponse under the ad-lookup tag.
			showProgressDialog(false);

			AdListRequest listRequest = new AdListRequest();
			listRequest.setId(idAd);
			// Goes through the cached call service rather than launchService; its answer still
			// comes back to this activity's onCallObtained.
			CachedCallService<AdResult> loadAd = new CachedCallService<>(new AdParser());
			loadAd.executeAsync(listRequest, this);

		} else {

			final NetworkConnectionDialog networkConnectionDialog =
					NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
							ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
			// Retry dismisses the dialog and rechecks the network with the same id.
			networkConnectionDialog.setOnClickListener(v -> retryLoadAd(networkConnectionDialog, idAd, v));
			networkConnectionDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
		}
	}

	private void retryLoadAd(final NetworkConnectionDialog networkConnectionDialog, String idAd, View v) {
		networkConnectionDialog.dismiss();
		loadAd(idAd);
	}

	private void loadPhoto(ImageView imageView, String urlImagen, int defaultIconId) {

		GlideUrl imageURL = new GlideUrl(urlImagen, new LazyHeaders.Builder().addHeader("User-Agent",
				"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2").build());

		// Unlike loadImage, there is no transition and the caller chooses the fallback icon.
		ChatGlide.getForContext(this)
				.load(imageURL)
				.error(defaultIconId)
				.placeholder(defaultIconId)
				.into(imageView);
	}

	private String formatTimestamp(long timestamp, boolean isHeader) {

		// Timestamps arrive in seconds
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// For example 1700000000 seconds becomes 1700000000000 milliseconds; the 1000L keeps the
		// multiplication in long arithmetic.
		calendar.setTimeInMillis(timestamp * 1000L);

		String lastDate = "";

		if (!isHeader) {
			// Non-header stamps show only hours and minutes.
			lastDate = DateFormat.format("kk:mm", calendar).toString();
		} else {
			// Adding one day (86400000 ms) and landing in today means the message was sent
			// yesterday; this is tested before today, and anything older falls to a full date.
			if (DateUtils.isToday(1 * 24 * 3600 * 1000 + timestamp * 1000L)) {
				lastDate = ResourceUtils.getString(R.string.TR_AYER);
			} else if (DateUtils.isToday(timestamp * 1000L)) {
				lastDate = ResourceUtils.getString(R.string.TR_HOY);
			} else {
				lastDate = StaticResources.getInstance().getDateFormatted(calendar);
			}
		}

		return lastDate;
	}

	@Override
	public void onCallObtained(String resultTag, final ServiceResponse serviceResponse) {

		// Answers are moved to the UI thread because the ad branch dismisses a dialog and starts
		// an activity.
		runOnUiThread(()-> handleResponse(resultTag, serviceResponse));
	}

	private void handleResponse(String resultTag, ServiceResponse serviceResponse) {

		if ("USER_MESSAGE".equals(resultTag)) {
			// Replaces the stored message with the server's detail; views built in setupViews keep
			// showing the intent's copy.
			message = ((MessageDetailResponse) serviceResponse).getMessageDetail();

		} else if ("SERVICE_GET_ADS".equals(resultTag)) {

			dismissProgressDialog();

			// The cast expects this tag to carry an AdResult; a null ad leaves the screen as is.
			Ad ad = ((AdResult) serviceResponse).getAd();

			if (ad != null) {
				LaunchUtils.launchAdDetailActivity(this, ad, true, false);
			}
		}
	}

	@Override
	public void onError(ServiceError error) {

	}

	@Override
	public void permissionGranted(String permissionGranted) {

	}
}
