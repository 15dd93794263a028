/*
 * Screen where the signed-in user edits personal, company, phone and email data and the profile
 * photo; business accounts also get a rotating header slideshow. Startup fetches the field
 * definitions, and that response loads the email list, whose response loads the phone list. Each
 * list rebuilds its rows, adds a synthetic login field to userFields and redraws the form through
 * populateFields. Results sent to this activity's own listener are switched by call name in
 * handleServiceResult on the UI thread, while per-phone and per-email actions use anonymous
 * listeners. Saving validates the rows, gathers one value map and sends a single user update; on
 * success it stores the user and finishes.
 */
package com.renvarix.encuentra24.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.model.UserEmail;
import com.renvarix.encuentra24.model.UserField;
import com.renvarix.encuentra24.model.UserPhone;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.password2.PasswordChangeRequest;
import com.renvarix.encuentra24.api.useremail.UserEmailParser;
import com.renvarix.encuentra24.api.useremail.delete.UserEmailDeleteParser;
import com.renvarix.encuentra24.api.useremail.delete.UserEmailDeleteRequest;
import com.renvarix.encuentra24.api.useremail.edit.UserEmailEditRequest;
import com.renvarix.encuentra24.api.useremail.get.UserEmailGetParser;
import com.renvarix.encuentra24.api.useremail.get.UserEmailGetRequest;
import com.renvarix.encuentra24.api.useremail.get.UserEmailsResult;
import com.renvarix.encuentra24.api.userfields.UserFieldsParser;
import com.renvarix.encuentra24.api.userfields.UserFieldsResult;
import com.renvarix.encuentra24.api.userfields.fetch.UserFieldsRequest;
import com.renvarix.encuentra24.api.user.update.PutUserRequest;
import com.renvarix.encuentra24.net.api.userphone.UserPhoneParser;
import com.renvarix.encuentra24.net.api.userphone.add.AddUserPhoneRequest;
import com.renvarix.encuentra24.net.api.userphone.add.UserPhoneListParser;
import com.renvarix.encuentra24.net.api.userphone.add.UserPhoneListResponse;
import com.renvarix.encuentra24.net.api.userphone.delete.DeleteUserPhoneParser;
import com.renvarix.encuentra24.net.api.userphone.delete.DeleteUserPhoneRequest;
import com.renvarix.encuentra24.net.api.userphone.edit.EditUserPhoneRequest;
import com.renvarix.encuentra24.net.api.userphone.list.ListUserPhonesRequest;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.profile.fields.ContactFieldView;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;
import com.renvarix.encuentra24.utils.Base64Utils;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.PermissionCheck;
import com.renvarix.encuentra24.utils.PhotoManager;
import com.renvarix.encuentra24.utils.StaticResources;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Users can change his information here. */
public class EditProfileActivity extends PermissionCheck
    implements CallListener, ContactFieldView.ChoiceListener {

  /**
   * Set by validatePasswordChange before the request is sent, and read back in the
   * "SERVICE_POST_USER" case of handleServiceResult, which hands it to LoginUtils once the server
   * returns a user.
   */
  private String newPassword;
  /**
   * Base64 forms of the picked profile photo and of the company logo. Both stay null until an
   * image is chosen, and saveProfile adds them as "uf_photo" and "uf_logo" only when they are
   * non-empty.
   */
  private String photoBase64, logoBase64;
  private ImageView backgroundImageView, companyLogoView;
  private CircleImageView userPhotoView;
  private ImageButton addPhoneButton, editPhonesButton, editEmailsButton, editCompanyButton,
      addCompanyButton;
  private LinearLayout phonesContainer, emailsContainer, companyInfoContainer, mainInfoContainer;
  /**
   * Read from the launching intent; when true, setupViews opens the change-password dialog once at
   * startup and then clears the flag.
   */
  private boolean changePasswordRequested;
  /**
   * Rows built by populateFields for required fields; saveProfile validates them in list order and
   * reads their UserField values.
   */
  private ArrayList<ContactFieldView> fieldRows;
  private View phonesSeparator;
  private TextView phonesLimitText, emailsLimitText;
  /**
   * userFields is the server field list plus the two synthetic login fields. companyFields holds
   * every other field (optional ones and "uf_phone"); these are shown in the company block and
   * edited in a separate screen rather than as rows.
   */
  private ArrayList<UserField> userFields, companyFields;
  /**
   * Single instances reused on every list reload: updateEmailChoices and updatePhoneChoices remove
   * them from userFields, refill their choices and add them back, so repeated reloads keep one
   * copy of each.
   */
  private UserField phoneLoginField, emailLoginField;
  /**
   * Null until a phone row's radio is checked. saveProfile sends it as the new default only when
   * it is set, and unchecking the selected row resets it to null.
   */
  private UserPhone selectedDefaultPhone;
  private String backgroundImagePath;
  /**
   * Decides whether an image returned by PhotoManager becomes the header background or the profile
   * photo; it is cleared after one use.
   */
  private boolean pickingBackground;
  private boolean isBusiness;
  /**
   * Intent flag; refreshProfileViews combines it with noEmails and noPhones to open the add-email
   * or add-phone dialog automatically.
   */
  private boolean lacksBasicInfo;
  /**
   * Set by showEmails and showPhones from the size of the latest list. Both start false, so the
   * first refresh after the field definitions arrive never opens a dialog.
   */
  private boolean noPhones, noEmails;
  private LinearLayout adNewPanel;
  private View dimBackground, backgroundPattern;
  private boolean useCamera;
  private PhotoManager photoManager;
  private ImageSwitcher imageSwitcher;
  /**
   * Index of the next business image. It advances only when a load succeeds and wraps to 0 after
   * the last image.
   */
  private int slideIndex = 0;
  private Runnable slideshowRunnable;
  /**
   * Created with the looper of the constructing thread, which is the main thread for an activity,
   * so the slideshow runnable runs on the UI thread; onDestroy removes its pending posts.
   */
  private final Handler handler = new Handler();
  /**
   * The first slide loads into the switcher's current view; every later slide goes into its next
   * view.
   */
  private boolean firstSlide = true;
  /**
   * Starts empty so the slideshow check works without extras. It is replaced from the intent and
   * from the image-editing screen's result, and it is returned to the caller in onBackPressed.
   */
  private ArrayList<String> businessImages = new ArrayList<>();
  /**
   * Last email list loaded; it is passed on to the subscriptions screen.
   */
  private ArrayList<UserEmail> emails;
  private Button subscriptionsButton;
  /**
   * Compared in the "USER_EMAIL_DELETE" case with the current user's email to tell whether the
   * removed address was that email.
   */
  private String pendingEmail; // For delete email operations.

  /**
   * Order matters here. readExtras must run before setupViews, which reads isBusiness,
   * businessImages and changePasswordRequested. All views must exist before the field request is
   * launched, because its result fills them. The progress shown here is dismissed when
   * handleServiceResult receives the response.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_profile);
    photoManager = new PhotoManager(this, true);
    fieldRows = new ArrayList<>();
    companyFields = new ArrayList<>();
    phoneLoginField = new UserField();
    emailLoginField = new UserField();
    readExtras();
    setupToolbar();
    setupViews();
    setupSaveButton();
    setupAddMediaPanel();
    UserFieldsRequest userFieldsRequest = new UserFieldsRequest();
    UserFieldsParser userFieldsParser = new UserFieldsParser();
    showProgress();
    // The response is handled in handleServiceResult; its "USER_FIELDS" case stores the
    // definitions and starts the email-then-phone loading chain.
    launchService(userFieldsRequest, userFieldsParser, this);
  }

  /**
   * Every extra is optional. Without a bundle the flags stay false and businessImages keeps its
   * empty list; a missing boolean key reads as false.
   */
  private void readExtras() {
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      changePasswordRequested = extras.getBoolean("EXTRA_KEY_INTENT_CHANGE_PASSWORD");
      isBusiness = extras.getBoolean("EXTRA_KEY_INTENT_IS_BUSINESS");
      businessImages =
          extras.getStringArrayList("EXTRA_KEY_INTENT_BUSINESS_IMAGES");
      lacksBasicInfo =
          extras.getBoolean("EXTRA_KEY_INTENT_LACKSBASICINFO", false);
    }
  }

  /**
   * The edit-photo item exists only for business accounts, and its title comes from ResourceUtils
   * instead of the menu resource.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
    if (!isBusiness) {
      menu.findItem(R.id.menu_action_edit_photo).setVisible(false);
    }
    menu.findItem(R.id.menu_action_edit_photo).setTitle(ResourceUtils.getString(R.string.TR_EDITAR));
    return true;
  }

  /**
   * The Up arrow goes through onBackPressed, so it first closes the media overlay and otherwise
   * returns the business images with the result.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.menu_action_edit_photo:
        LaunchUtils.launchEditProfileBackgroundPhotos(this);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * The action bar shows no title of its own; the scroll listener below puts a title on the
   * collapsing toolbar only when the header is almost collapsed.
   */
  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    final CollapsingToolbarLayout collapsingToolbar =
        (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
    appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      boolean isShow = true;
      int scrollRange = -1;

      @Override public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // getTotalScrollRange is read on the first callback and cached for every later one.
        if (scrollRange == -1) {
          scrollRange = appBarLayout.getTotalScrollRange();
        }
        // verticalOffset runs from 0 when expanded down to minus the scroll range, so the sum is
        // the height still expandable. Example: a range of 600 px and an offset of -590 leave 10
        // px, which is below 20 dp (60 px at 3x density), so the title appears; at -300 the 300 px
        // left hide it.
        if (scrollRange + verticalOffset <= DimenUtils.dpToPx(EditProfileActivity.this, 20)) {
          collapsingToolbar.setTitle(ResourceUtils.getString(R.string.TR_EDITAR_PERFIL));
          isShow = true;
        } else if (isShow) {
          // A single space blanks the title. isShow makes this happen once per transition rather
          // than on every scroll step, and because isShow starts true, the first expanded callback
          // blanks the title.
          collapsingToolbar.setTitle(" ");
          isShow = false;
        }
      }
    });
  }

  private void setupSaveButton() {
    Button saveProfileButton = (Button) findViewById(R.id.btn_save_edit_profile);
    saveProfileButton.setText(ResourceUtils.getString(R.string.TR_GUARDAR));
    saveProfileButton.setOnClickListener(v -> saveProfile(v));
  }

  /**
   * Builds the update map from the validated rows and the company fields, then sends one
   * PutUserRequest whose "SERVICE_PUT_USER" result closes the screen. Nothing is sent when any
   * check fails.
   */
  private void saveProfile(View v) {
    Map<String, Object> newUserValues = new HashMap<>();
    // Validate fields
    boolean personalValidation = true;
    boolean companyValidation = true;
    String email = "";
    String errorMsg = "";
    // The first invalid row stops both the loop and the save; no dialog is raised here for it,
    // only for the company check below.
    for (ContactFieldView fieldView : fieldRows) {
      if (!fieldView.validate()) {
        personalValidation = false;
        break;
      } else {
        UserField field = fieldView.getField();
        // Empty values are left out. The "email" and "phonelogin" fields are never part of the
        // update, because they are changed by confirmEmail and confirmPhone after the password
        // check in onValueChanged.
        if (!StringUtils.isEmpty(field.getValue())
            && !field.getName().equals("email")
            && !field.getName().equals("phonelogin")) {
          newUserValues.put(field.getName(), field.getValue());
        } else {
          // An empty email row also reaches this branch, so email stays "" when no address is
          // selected.
          if (field.getName().equals("email")) {
            email = field.getValue();
          }
        }
      }
    }
    for (UserField field : companyFields) {
      if (StringUtils.isEmpty(field.getValue())
          && field.getName().equals("uf_phone")
          && field.isRequired()
          && email.isEmpty()) {
        errorMsg = ResourceUtils.getString(R.string.TR_TELEFONO_O_EMAIL_OBLIGATORIO);
        companyValidation = false;
      } else {
        // Type 4 fields send their selected choices instead of a single value; every other company
        // field, empty ones included, is sent as its plain value.
        if (field.getType() == 4) {
          newUserValues.put(field.getName(), field.getSelectedChoices());
        } else {
          newUserValues.put(field.getName(), field.getValue());
        }
      }
    }
    // Both checks must pass before anything is sent or any progress is shown.
    if (personalValidation && companyValidation) {
      showProgress();
      if (!StringUtils.isEmpty(photoBase64)) {
        newUserValues.put("uf_photo", photoBase64);
      }
      if (!StringUtils.isEmpty(logoBase64)) {
        newUserValues.put("uf_logo", logoBase64);
      }
      // The default-phone change is its own request, launched just before the user update; its
      // listener reloads the phone list independently of the save.
      if (selectedDefaultPhone != null) {
        setDefaultPhone(selectedDefaultPhone);
      }
      PutUserRequest putUserRequest = new PutUserRequest(newUserValues);
      UserParser userParser = new UserParser();
      launchService(putUserRequest, userParser, this);
    } else {
      // errorMsg is only set by the company loop, so this dialog is shown just for that failure; a
      // failed row returns here without a dialog.
      if (!companyValidation) {
        DialogUtils.showErrorDialog(EditProfileActivity.this,
            ResourceUtils.getString(R.string.TR_ERROR), errorMsg, true, null);
      }
    }
  }

  /**
   * Wires every static view and, for business accounts, the header slideshow, and finally replays
   * a pending password-change request.
   */
  private void setupViews() {
    final ImageButton.OnClickListener clickListener = v -> onPhotoClicked(v);
    imageSwitcher = (ImageSwitcher) findViewById(R.id.view_switcher);
    Animation in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    Animation out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    imageSwitcher.setInAnimation(in);
    imageSwitcher.setOutAnimation(out);
    backgroundPattern = findViewById(R.id.background_pattern);
    // The slideshow is only created here, for business accounts whose list had images at startup.
    // A runnable that is already running reads the businessImages field on each tick, so it picks
    // up a list replaced later.
    if (isBusiness && !businessImages.isEmpty()) {
      slideshowRunnable = new Runnable() {
        @Override public void run() {
          // If the list is replaced by a shorter one, the index can pass its end; the else branch
          // then resets it to 0 and the runnable stops rescheduling itself.
          if (slideIndex < businessImages.size()) {
            // Each image is requested through a GlideUrl that carries a fixed User-Agent header.
            GlideUrl glideUrl = new GlideUrl(businessImages.get(slideIndex),
                new LazyHeaders.Builder().addHeader("User-Agent",
                    "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                    .build());
            ChatGlide.getForContext(EditProfileActivity.this)
                .load(glideUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.color.text_base)
                .listener(new RequestListener<Drawable>() {
                  // Returning true tells Glide the resource was handled, so Glide does not put it
                  // on the target itself. ImageSwitcher.setImageDrawable places it in the next
                  // view and switches with the fade animations set above.
                  @Override
                  public boolean onResourceReady(Drawable resource, Object model,
                      Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    backgroundPattern.setVisibility(View.GONE);
                    imageSwitcher.setImageDrawable(resource);
                    // Wrap example: with 3 images, a successful load at index 2 makes it 3, which
                    // resets it to 0.
                    slideIndex++;
                    if (slideIndex == businessImages.size()) {
                      slideIndex = 0;
                    }
                    return true;
                  }
                  // Returning false leaves failure handling to Glide. The index does not move, so
                  // the next tick retries the same image.
                  @Override
                  public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                  }
                }).into(firstSlide ? (ImageView) imageSwitcher.getCurrentView() : (ImageView) imageSwitcher.getNextView());
            // After the first run, loads target the hidden view, so the image currently shown is
            // not replaced until the switch.
            firstSlide = false;
            // The next attempt is posted six seconds later whether or not the current load has
            // finished.
            handler.postDelayed(this, 6000);
          } else {
            slideIndex = 0;
          }
        }
      };
      // A delay of 0 queues the first slide instead of running it inside setupViews.
      handler.postDelayed(slideshowRunnable, 0);
    }
    FrameLayout photoContainer = (FrameLayout) findViewById(R.id.fl_user_photo);
    // bringToFront moves the photo container above its siblings in drawing order, and
    // requestLayout asks the parent to lay out again with that order.
    photoContainer.bringToFront();
    photoContainer.requestLayout();
    userPhotoView = (CircleImageView) findViewById(R.id.civ_edit_profile_user_photo);
    userPhotoView.setOnClickListener(clickListener);
    TextView loginInfoText = (TextView) findViewById(R.id.tv_edit_profile_login_info);
    loginInfoText.setText(ResourceUtils.getString(R.string.TR_INFORMACION_LOGIN));
    // Change password.
    TextView changePasswordText = (TextView) findViewById(R.id.tv_change_password);
    changePasswordText.setText(ResourceUtils.getString(R.string.TR_CAMBIAR_CONTRASEÑA));
    LinearLayout changePasswordContainer = (LinearLayout) findViewById(R.id.ll_change_password);
    changePasswordContainer.setOnClickListener(v -> onChangePasswordClicked(v));
    // Company information.
    TextView companyText = (TextView) findViewById(R.id.tv_edit_profile_company);
    companyText.setText(ResourceUtils.getString(R.string.TR_COMPANYIA));
    companyLogoView = (ImageView) findViewById(R.id.iv_edit_profile_company_logo);
    View.OnClickListener companyAddClickListener = v -> onAddCompanyClicked(v);
    addCompanyButton = (ImageButton) findViewById(R.id.ibtn_edit_profile_add_company);
    addCompanyButton.setOnClickListener(companyAddClickListener);
    editCompanyButton = (ImageButton) findViewById(R.id.ibtn_edit_profile_edit_company);
    editCompanyButton.setOnClickListener(companyAddClickListener);
    companyInfoContainer = (LinearLayout) findViewById(R.id.ll_edit_profile_company_info);
    // Phones.
    TextView phonesText = (TextView) findViewById(R.id.tv_edit_profile_phones);
    phonesText.setText(ResourceUtils.getString(R.string.TR_TELEFONOS));
    addPhoneButton = (ImageButton) findViewById(R.id.ibtn_edit_profile_add_phones);
    addPhoneButton.setOnClickListener(phoneClickListener);
    editPhonesButton = (ImageButton) findViewById(R.id.ibtn_edit_profile_edit_phones);
    editPhonesButton.setOnClickListener(phoneClickListener);
    phonesContainer = (LinearLayout) findViewById(R.id.ll_edit_profile_phones_container);
    phonesSeparator = findViewById(R.id.phones_separator);
    phonesLimitText = (TextView) findViewById(R.id.tv_edit_profile_limit_phones);
    // E-mails.
    TextView emailsText = (TextView) findViewById(R.id.tv_edit_profile_emails);
    emailsText.setText(ResourceUtils.getString(R.string.TR_EMAILS));
    editEmailsButton = (ImageButton) findViewById(R.id.ibtn_edit_profile_edit_emails);
    editEmailsButton.setOnClickListener(v -> onEditEmailsClicked(v));
    emailsContainer = (LinearLayout) findViewById(R.id.ll_edit_profile_emails_container);
    emailsLimitText = (TextView) findViewById(R.id.tv_edit_profile_limit_emails);
    subscriptionsButton = (Button) findViewById(R.id.btn_edit_profile_subscriptions);
    // Hidden until the "USER_EMAIL" case receives a list with at least one entry.
    subscriptionsButton.setVisibility(View.GONE);
    subscriptionsButton.setText(ResourceUtils.getString(R.string.TR_GESTIONE_SUS_SUSCRIPCIONES));
    subscriptionsButton.setOnClickListener(v -> onSubscriptionsClicked(v));
    mainInfoContainer = (LinearLayout) findViewById(R.id.ll_edit_profile_main_information_content);
    // callOnClick runs the same path as a tap, opening the password dialog directly.
    if (changePasswordRequested) {
      changePasswordRequested = false;  // Let's avoid requesting password change again.
      changePasswordContainer.callOnClick();
    }
  }

  private void onPhotoClicked(View v) {
    showAddOverlay();
  }

  private void onChangePasswordClicked(View v) {
    showChangePasswordDialog();
  }

  private void onAddCompanyClicked(View v) {
    LaunchUtils.launchEditCompanyActivity(this, companyFields);
  }

  private void onEditEmailsClicked(View v) {
    showAddEmailDialog();
  }

  private void onSubscriptionsClicked(View v) {
    LaunchUtils.launchEmailSubscriptions(this, emails);
  }

  /**
   * Removing the pending posts stops the slideshow from loading images into a destroyed activity.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (slideshowRunnable != null) {
      handler.removeCallbacks(slideshowRunnable);
    }
  }

  /**
   * The positive button is built with a null listener and rewired once the dialog is shown, so
   * that a validation error keeps the dialog open; a listener passed to the builder would always
   * dismiss it.
   */
  private void showChangePasswordDialog() {
    View view = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null);
    TextView title = (TextView) view.findViewById(R.id.dialog_title);
    title.setText(ResourceUtils.getString(R.string.TR_CAMBIAR_CONTRASEÑA));
    final EditText oldPassword = (EditText) view.findViewById(R.id.et_old_password);
    oldPassword.setHint(ResourceUtils.getString(R.string.TR_CONTRASEÑA_ACTUAL));
    final EditText newPassword = (EditText) view.findViewById(R.id.et_new_password);
    newPassword.setHint(ResourceUtils.getString(R.string.TR_NUEVA_CONTRASEÑA));
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setView(view)
        .setPositiveButton(ResourceUtils.getString(R.string.TR_ACEPTAR), null)
        .setCancelable(true)
        .setNegativeButton(ResourceUtils.getString(R.string.TR_CANCELAR), null);
    final AlertDialog alertDialog = builder.create();
    // getButton only returns the buttons after the dialog is shown, hence the show listener.
    alertDialog.setOnShowListener(dialogInterface -> setupPasswordDialogOk(oldPassword, newPassword, dialogInterface));
    alertDialog.show();
  }

  private void setupPasswordDialogOk(EditText oldPassword, EditText newPassword,
      DialogInterface dialogInterface) {
    AlertDialog dialog = (AlertDialog) dialogInterface;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> validatePasswordChange(oldPassword, newPassword, dialogInterface, v));
  }

  /**
   * The new password is copied into the activity field before validation, so it holds the typed
   * text even when the check fails. Only non-emptiness is checked: the old field is checked first,
   * then the new one, and the dialog closes only after the request is launched.
   */
  private void validatePasswordChange(EditText oldPassword, EditText newPassword,
      DialogInterface dialogInterface, View v) {
    String oldPass = oldPassword.getText().toString();
    EditProfileActivity.this.newPassword = newPassword.getText().toString();
    if (oldPass.isEmpty()) {
      oldPassword.setError(ResourceUtils.getString(R.string.TR_RELLENE_TODOS_CAMPOS));
    } else if (EditProfileActivity.this.newPassword.isEmpty()) {
      newPassword.setError(ResourceUtils.getString(R.string.TR_RELLENE_TODOS_CAMPOS));
    } else {
      changePassword(oldPass, EditProfileActivity.this.newPassword);
      dialogInterface.dismiss();
    }
  }

  /**
   * Offline, this shows a connection dialog whose retry button dismisses it and calls this method
   * again, repeating until a network is available or the user leaves.
   */
  private void changePassword(String oldPass, String newPass) {
    // Let's check connection first.
    if (NetworkUtils.isNetworkAvailable(this)) {
      showGifProgressDialog(false);
      // The call runs through CachedCallService with this activity as listener, so its result
      // reaches handleServiceResult like the other requests.
      CachedCallService<UserResult> cachedCallService = new CachedCallService<>(new UserParser());
      PasswordChangeRequest request = new PasswordChangeRequest(oldPass, newPass);
      cachedCallService.executeAsync(request, EditProfileActivity.this);
    } else {
      dismissProgressDialog();
      NetworkConnectionDialog connectionDialog = NetworkConnectionDialog.newInstance(
          ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
          ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
      connectionDialog.setOnClickListener(v -> retryPasswordChange(connectionDialog, oldPass, newPass, v));
      // The dialog fragment is shown only while the inherited savedInstanceStateDone flag is
      // false, because a fragment shown after state is saved throws IllegalStateException.
      if (!savedInstanceStateDone) {
        connectionDialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
      }
    }
  }

  private void retryPasswordChange(NetworkConnectionDialog connectionDialog, String oldPass,
      String newPass, View v) {
    connectionDialog.dismiss();
    changePassword(oldPass, newPass);
  }

  /**
   * Shared by the add and the edit phone buttons, so both open the same add-phone dialog.
   */
  private final View.OnClickListener phoneClickListener = v -> onAddPhoneClicked(v);

  private void onAddPhoneClicked(View v) {
    showAddPhoneDialog();
  }

  /**
   * Same keep-open pattern as the password dialog: the positive button is rewired after show, so
   * an empty number leaves the dialog up with an error.
   */
  private void showAddPhoneDialog() {
    View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_phone, null);
    TextView title = (TextView) v.findViewById(R.id.dialog_title);
    title.setText(ResourceUtils.getString(R.string.TR_NUEVO_TELEFONO));
    final EditText phoneCode = (EditText) v.findViewById(R.id.ad_add_description_item_phone_country_code);
    phoneCode.setHint("00xxx");
    // The prefix field starts with the saved country's prefix when a country is stored, and stays
    // empty otherwise.
    Country userCountry = AppPreferences.getInstance().getCountry();
    if (userCountry != null) {
      phoneCode.setText(StringUtils.nullToEmpty(userCountry.getPrefix()));
    }
    phoneCode.setInputType(InputType.TYPE_CLASS_NUMBER);
    final EditText phone = (EditText) v.findViewById(R.id.ad_add_description_item_phone);
    phone.setHint(ResourceUtils.getString(R.string.TR_TELEFONO));
    phone.setInputType(InputType.TYPE_CLASS_NUMBER);
    DialogInterface.OnClickListener acceptButtonListener = (dialog, whichButton) -> addPhone(phoneCode, phone, dialog, whichButton);
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setView(v)
        .setPositiveButton(ResourceUtils.getString(R.string.TR_AGREGAR), null)
        .setCancelable(true)
        .setNegativeButton(ResourceUtils.getString(R.string.TR_CANCELAR), null);
    final AlertDialog alertDialog = builder.show();
    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        b -> acceptButtonListener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE));
  }

  /**
   * The number sent is the prefix and the number joined with no separator; for example, "507" and
   * "61234567" give "50761234567". Only the number is checked, so an empty or edited prefix is
   * sent as typed. The success case in handleServiceResult toasts and reloads the phones.
   */
  private void addPhone(EditText phoneCode, EditText phone, DialogInterface dialog, int whichButton) {
    String finalPhone =
        phoneCode.getText().toString() + phone.getText().toString();
    if (StringUtils.isEmpty(phone.getText().toString())) {
      phone.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_TELEFONO));
    } else {
      // Let's try to add phone.
      dialog.dismiss();
      showProgress();
      AddUserPhoneRequest addUserPhoneRequest = new AddUserPhoneRequest(finalPhone);
      UserPhoneParser userPhoneParser = new UserPhoneParser();
      launchService(addUserPhoneRequest, userPhoneParser, this);
    }
  }

  /**
   * Same keep-open pattern: an empty or malformed address leaves the dialog up with an error.
   */
  private void showAddEmailDialog() {
    View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_email, null);
    TextView title = (TextView) v.findViewById(R.id.dialog_title);
    title.setText(ResourceUtils.getString(R.string.TR_NUEVO_EMAIL));
    final EditText email = (EditText) v.findViewById(R.id.et_add_email);
    email.setHint(ResourceUtils.getString(R.string.TR_EMAIL));
    email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    DialogInterface.OnClickListener acceptButtonListener = (dialog, whichButton) -> addEmail(email, dialog, whichButton);
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setView(v)
        .setPositiveButton(ResourceUtils.getString(R.string.TR_AGREGAR), null)
        .setCancelable(true)
        .setNegativeButton(ResourceUtils.getString(R.string.TR_CANCELAR), null);
    final AlertDialog alertDialog = builder.show();
    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        b -> acceptButtonListener.onClick(alertDialog, AlertDialog.BUTTON_POSITIVE));
  }

  /**
   * The checks run in order: empty first, then format; the dialog closes only when both pass.
   */
  private void addEmail(EditText email, DialogInterface dialog, int whichButton) {
    if (StringUtils.isEmpty(email.getText().toString())) {
      email.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UN_EMAIL));
    } else if (!StringUtils.isValidEmail(email.getText().toString())) {
      email.setError(ResourceUtils.getString(R.string.TR_INTRODUCE_UN_EMAIL_CORRECTO));
    } else {
      // Let's try to add new email.
      dialog.dismiss();
      // This request is built by hand. Its service name "USER_EMAIL_POST" is the key matched in
      // handleServiceResult, which toasts and reloads the list.
      ApiRequest request = new ApiRequest();
      request.setMethod("POST");
      request.setUrl("https://www.classifieds.example/api.php/v1/user/email");
      request.setServiceName("USER_EMAIL_POST");
      request.addParam("email", email.getText().toString());
      UserEmailParser parser = new UserEmailParser();
      showProgress();
      launchService(request, parser, this);
    }
  }

  /**
   * Tapping the dim background closes the panel; the gallery and camera rows choose a source and
   * then ask for the storage permission.
   */
  private void setupAddMediaPanel() {
    adNewPanel = (LinearLayout) findViewById(R.id.ll_ad_new);
    dimBackground = findViewById(R.id.dim_bg);
    dimBackground.setOnClickListener(v -> onDimBackgroundClicked(v));
    TextView addPicTypeText = (TextView) findViewById(R.id.tv_ad_new);
    addPicTypeText.setText(ResourceUtils.getString(R.string.TR_ANYADIR_FOTOS_DESDE));
    LinearLayout galleryPicLayout = (LinearLayout) findViewById(R.id.ll_ad_new_gallery);
    TextView galleryPicText = (TextView) findViewById(R.id.tv_ad_new_gallery);
    galleryPicText.setText(ResourceUtils.getString(R.string.TR_MI_GALERIA));
    galleryPicLayout.setOnClickListener(v -> onGalleryClicked(v));
    LinearLayout cameraPicLayout = (LinearLayout) findViewById(R.id.ll_ad_new_camera);
    TextView cameraPicText = (TextView) findViewById(R.id.tv_ad_new_camera);
    cameraPicText.setText(ResourceUtils.getString(R.string.TR_CAMARA));
    cameraPicLayout.setOnClickListener(v -> onCameraClicked(v));
  }

  private void onDimBackgroundClicked(View v) {
    hideAddOverlay();
  }

  private void onGalleryClicked(View v) {
    useCamera = false;
    requestStoragePermission();
  }

  private void onCameraClicked(View v) {
    useCamera = true;
    requestStoragePermission();
  }

  /**
   * The overlay is hidden at once, whatever the permission outcome. permissionGranted below is the
   * override that opens the picker with the source stored in useCamera.
   */
  private void requestStoragePermission() {
    setPermissionCheck(
        R.string.TR_PERMISSION_STORAGE_RATIONALE, R.string.TR_PERMISSION_STORAGE,
        R.drawable.ic_storage_permission, 3);
    checkPermission();
    hideAddOverlay();
  }

  /**
   * Reverses showAddOverlay. On Lollipop and later the status bar goes back to transparent;
   * setStatusBarColor exists only from that level and takes effect only with
   * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
   */
  private void hideAddOverlay() {
    AnimationUtilsE24.fadeOut(this, dimBackground, null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(
          ContextCompat.getColor(this, android.R.color.transparent));
    }
    AnimationUtilsE24.hideBottom(this, adNewPanel, null);
  }

  /**
   * The status bar is tinted with the dim colour so it matches the overlay while the panel is up.
   */
  private void showAddOverlay() {
    AnimationUtilsE24.fadeIn(this, dimBackground, null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(
          ContextCompat.getColor(this, R.color.dim_bg));
    }
    AnimationUtilsE24.showBottom(this, adNewPanel, null, R.anim.slide_from_bottom_fast);
  }

  /**
   * With the panel open, Back only closes it. Otherwise the screen finishes with RESULT_OK and the
   * current business images, even when nothing was saved.
   */
  @Override public void onBackPressed() {
    if (adNewPanel.getVisibility() == View.VISIBLE) {
      hideAddOverlay();
    } else {
      Intent intent = new Intent();
      intent.putExtra("EXTRA_KEY_INTENT_BUSINESS_IMAGES", businessImages);
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  /**
   * Opens the picker with the chosen source and routes the returned file path either to the header
   * background or to the profile photo.
   */
  @Override public void permissionGranted(String permission) {
    photoManager.getImageFromPicker(
        new PhotoManager.IOnImageRetrieved() {
          @Override public void onGetMultiImageFile(String filePath, int totalImages, int actualImageIndex) {
          }

          // The profile photo is shown at once, but it is sent only on save: the encoded form
          // waits in photoBase64 until saveProfile adds it as "uf_photo".
          @Override
          public void onGetImageFile(String filePath) {
            // Background image.
            if (pickingBackground) {
              pickingBackground = false;
              backgroundImagePath = filePath;
              // Show it!
              backgroundPattern.setVisibility(View.GONE);
              ChatGlide.getForContext(EditProfileActivity.this).load(filePath).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.color.text_base).into(backgroundImageView);
            } else {
              ChatGlide.getForContext(EditProfileActivity.this)
                  .load(filePath)
                  .placeholder(R.color.grey_c1)
                  .error(R.drawable.ic_user_photo_placeholder)
                  .into(userPhotoView);
              photoBase64 = Base64Utils.encodeTobase64(filePath);
            }
          }

          // A failed pick only toasts; photoBase64 keeps any earlier image.
          @Override public void onGetImageError() {
            Toast.makeText(EditProfileActivity.this,
                ResourceUtils.getString(R.string.TR_ERROR_CARGAR_IMAGEN),
                Toast.LENGTH_SHORT)
                .show();
          }
        }, useCamera);
  }

  /**
   * Called twice during startup: right after the field definitions arrive, and again from
   * updatePhoneChoices after the phone list. Only the second call can open a dialog, because
   * noEmails and noPhones are set by then.
   */
  private void refreshProfileViews() {
    showProgress();
    User user = LoginUtils.getInstance().getCurrentUser();
    if (user != null && !StringUtils.isEmpty(user.getPhoto())) {
      // Load the bigger version of the photo.
      if (!this.isFinishing()) {
        // Replaces the first "small" in the photo URL with "normalsq"; for example "a/small/p.jpg"
        // becomes "a/normalsq/p.jpg". The finishing check avoids starting a load for an activity
        // that is closing.
        GlideUrl glideUrl = new GlideUrl(user.getPhoto().replaceFirst("small", "normalsq"),
            new LazyHeaders.Builder().addHeader("User-Agent",
                "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                .build());
        ChatGlide.getForContext(this)
            .load(glideUrl)
            .placeholder(R.color.grey_34_20)
            .error(R.drawable.ic_user_photo_placeholder)
            .into(userPhotoView);
      }
    }
    // Populate user fields.
    populateFields(userFields);
    // Missing emails take priority: the add-phone dialog opens only when at least one email
    // exists.
    if (lacksBasicInfo && noEmails) {
      editEmailsButton.callOnClick();
    } else if (lacksBasicInfo && noPhones) {
      addPhoneButton.callOnClick();
    }
  }

  /**
   * Rebuilds the rows and companyFields from scratch on each call, so reloads do not duplicate
   * them.
   */
  private void populateFields(ArrayList<UserField> fields) {
    // Let's start clean.
    fieldRows.clear();
    companyFields.clear();
    mainInfoContainer.removeAllViews();
    ContactFieldView contactFieldView;
    User user = LoginUtils.getInstance().getCurrentUser();
    for (UserField field : fields) {
      // An empty value is filled from the current user's stored field of the same name, and null
      // becomes "" so later checks see an empty string.
      if (field.getValue() == null || field.getValue().isEmpty()) {
        field.setValue(StringUtils.nullToEmpty(user.getField(field.getName())));
      }
      contactFieldView = null;
      // "uf_phone2" is skipped entirely: it is neither a row nor a company field, so saveProfile
      // never sends it.
      if (!field.getName().equals("uf_phone2")) {
        // Required fields other than "uf_phone" become rows, including the synthetic "email" and
        // "phonelogin" fields, which are marked required; optional fields and "uf_phone" go to the
        // company block.
        if (field.isRequired() && !field.getName().equals("uf_phone")) {
          contactFieldView = new ContactFieldView(mainInfoContainer, field);
          contactFieldView.setListener(this);
        } else {
          companyFields.add(field);
        }
        if (contactFieldView != null) {
          fieldRows.add(contactFieldView);
        }
      }
    }
    // plainLoad false makes the logo load through a GlideUrl with the custom header. hideProgress
    // closes the progress shown by refreshProfileViews.
    populateCompanyInfo(companyFields, false /*plainLoad*/);
    hideProgress();
  }

  /**
   * Called by a row when its choice changes, and asks for the account password before the change
   * is applied. The email dialog layout is reused, with its input switched to a masked password.
   */
  @Override public void onValueChanged(String oldValue, String newFieldName) {
    // Let's check password before accepting change.
    View v = LayoutInflater.from(this).inflate(R.layout.dialog_add_email, null);
    TextView title = (TextView) v.findViewById(R.id.dialog_title);
    title.setText(ResourceUtils.getString(R.string.TR_CONFIRMACION));
    final EditText password = (EditText) v.findViewById(R.id.et_add_email);
    password.setHint(ResourceUtils.getString(R.string.TR_PASSWORD_CONFIRMACION));
    password.setInputType(
        InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    builder.setView(v)
        .setPositiveButton(ResourceUtils.getString(R.string.TR_ACEPTAR), null)
        .setCancelable(true)
        .setNegativeButton(ResourceUtils.getString(R.string.TR_CANCELAR),
            (dialog, whichButton) -> handleConfirmChoice(newFieldName, dialog, whichButton));
    final AlertDialog alertDialog = builder.create();
    // Same keep-open pattern: a wrong or empty password leaves the dialog up.
    alertDialog.setOnShowListener(dialogInterface -> setupConfirmDialogOk(password, newFieldName, oldValue, dialogInterface));
    alertDialog.show();
  }

  /**
   * Cancelling reloads the matching list, which rebuilds the rows from the server's current login
   * value instead of the unconfirmed pick.
   */
  private void handleConfirmChoice(String newFieldName, DialogInterface dialog, int whichButton) {
    if (newFieldName.equals("phonelogin")) {
      loadPhones();
    } else if (newFieldName.equals("email")) {
      loadEmails();
    }
  }

  private void setupConfirmDialogOk(final EditText password, final String newFieldName,
      final String oldValue, final DialogInterface dialogInterface) {
    AlertDialog dialog = (AlertDialog) dialogInterface;
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> confirmCredentials(password, newFieldName, oldValue, dialogInterface, v));
  }

  /**
   * The password is compared with the locally stored one, with no server call. On a match, the
   * value received as oldValue is wrapped and sent as the new login phone or email; otherwise the
   * dialog stays open with an error.
   */
  private void confirmCredentials(EditText password, String newFieldName, String oldValue,
      DialogInterface dialogInterface, View v) {
    if (StringUtils.isEmpty(password.getText().toString())) {
      password.setError(ResourceUtils.getString(R.string.TR_DEBES_INTRODUCIR_UNA_CONTRASENA));
    } else {
      // Check password.
      if (password.getText()
          .toString()
          .equals(LoginUtils.getInstance().getUserPassword())) {
        if (newFieldName.equals("phonelogin")) {
          confirmPhone(new UserPhone(oldValue));
        } else if (newFieldName.equals("email")) {
          confirmEmail(new UserEmail(oldValue));
        }
        dialogInterface.dismiss();
      } else {
        password.setError(ResourceUtils.getString(R.string.TR_CODA_ERROR_PASS_INVALID));
      }
    }
  }

  /**
   * The whole method is skipped while finishing or when there are no company fields. plainLoad
   * true, used after the company screen returns, loads the logo URL directly; false wraps it in a
   * GlideUrl with the custom header.
   */
  private void populateCompanyInfo(ArrayList<UserField> companyFields, boolean plainLoad) {
    if (!this.isFinishing()) {
      if (companyFields.size() > 0) {
        // Only a logo, a company name or a URL counts; a phone alone fills its text view but does
        // not reveal the block.
        boolean atLeastOneField = false;
        if (LoginUtils.getInstance().getCurrentUser().getLogo() != null
            && !LoginUtils.getInstance().getCurrentUser().getLogo().isEmpty()) {
          atLeastOneField = true;
          if (plainLoad) {
            ChatGlide.getForContext(EditProfileActivity.this)
                .load(LoginUtils.getInstance().getCurrentUser().getLogo())
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.color.grey_34_20)
                .into(companyLogoView);
          } else {
            GlideUrl glideUrl = new GlideUrl(LoginUtils.getInstance().getCurrentUser().getLogo(),
                new LazyHeaders.Builder().addHeader("User-Agent",
                    "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
                    .build());
            ChatGlide.getForContext(EditProfileActivity.this)
                .load(glideUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.color.grey_34_20)
                .into(companyLogoView);
          }
        }
        for (UserField field : companyFields) {
          if (field.getValue() != null && !field.getValue().isEmpty()) {
            if ("uf_company".equals(field.getName())) {
              atLeastOneField = true;
              TextView companyNameText = (TextView) findViewById(R.id.tv_edit_profile_company_name);
              companyNameText.setText(field.getValue());
            } else if ("uf_url".equals(field.getName())) {
              atLeastOneField = true;
              TextView companyWebText = (TextView) findViewById(R.id.tv_edit_profile_company_web);
              companyWebText.setText(field.getValue());
            } else if ("uf_phone".equals(field.getName())) {
              TextView companyPhoneText =
                  (TextView) findViewById(R.id.tv_edit_profile_company_phone);
              companyPhoneText.setText(field.getValue());
            }
          }
        }
        // Once shown, the block is not hidden again by this method; the add button is swapped for
        // the edit button.
        if (atLeastOneField) {
          companyLogoView.setVisibility(View.VISIBLE);
          companyInfoContainer.setVisibility(View.VISIBLE);
          editCompanyButton.setVisibility(View.VISIBLE);
          addCompanyButton.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Company edits, business-image edits and everything else (photo picking) arrive here, and each
   * is handled in its own branch.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == StaticResources.REQUEST_EDIT_COMPANY && resultCode == RESULT_OK) {
      if (data.getExtras() != null) {
        // The list object is replaced, so saveProfile and the next launch of the company screen
        // both use the edited values.
        companyFields =
            data.getExtras().getParcelableArrayList("EXTRA_KEY_COMPANY_FIELDS");
        populateCompanyInfo(companyFields, true /*plainLoad*/);
        // The extra holds an image path; it is encoded here and sent as "uf_logo" on the next
        // save.
        if (data.getExtras().containsKey("EXTRA_KEY_COMPANY_LOGO")) {
          logoBase64 = Base64Utils.encodeTobase64(
              data.getExtras().getString("EXTRA_KEY_COMPANY_LOGO"));
        }
      }
    } else if (requestCode == StaticResources.REQUEST_EDIT_BUSINESS_IMAGE && resultCode == RESULT_OK) {
      if (data.getExtras() != null) {
        businessImages =
            data.getExtras().getStringArrayList("EXTRA_KEY_INTENT_BUSINESS_IMAGES");
      }
    } else {
      // Let's try to activity result if needed.
      if (photoManager == null
          || !photoManager.manageActivityResult(requestCode, resultCode, data)) {
        // Every other request goes to photoManager first, and only results it does not handle
        // reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  /**
   * Redraws the phone rows from a non-empty list; an empty list only sets noPhones for
   * refreshProfileViews.
   */
  private void showPhones(List<UserPhone> phones, int limit) {
    if (phones.size() > 0) {
      noPhones = false;
      List<AppCompatRadioButton> selectedRadios = new ArrayList<>();
      addPhoneButton.setVisibility(View.GONE);
      phonesSeparator.setVisibility(View.VISIBLE);
      // Example: with a limit of 3, three phones hide the add button and two keep it visible.
      if (phones.size() >= limit) {
        editPhonesButton.setVisibility(View.GONE);
      } else {
        editPhonesButton.setVisibility(View.VISIBLE);
      }
      phonesContainer.removeAllViews();
      phonesContainer.setVisibility(View.VISIBLE);
      LayoutInflater inflater = LayoutInflater.from(this);
      // Sorts the given list in place, by UserPhone's natural order.
      Collections.sort(phones);
      for (final UserPhone phone : phones) {
        final ViewGroup phoneFieldView = (ViewGroup) inflater.inflate(
            R.layout.item_edit_profile_phone_email, phonesContainer, false);
        ImageButton overflowButton =
            (ImageButton) phoneFieldView.findViewById(R.id.ibtn_phone_email_overflow);
        overflowButton.setOnClickListener(v -> showPhoneMenu(phone, v));
        // Cannot delete or edit login phone or default phone.
        if (phone.isDefaultPhone() || phone.isLogin()) {
          // INVISIBLE keeps the button's space, so the rows stay aligned.
          overflowButton.setVisibility(View.INVISIBLE);
        }
        final AppCompatRadioButton phoneRadioButton =
            (AppCompatRadioButton) phoneFieldView.findViewById(R.id.rb_phone_email);
        TextView phoneText = (TextView) phoneFieldView.findViewById(R.id.tv_phone_email);
        phoneText.setText(phone.getNumberFormatted());
        TextView statusText =
            (TextView) phoneFieldView.findViewById(R.id.tv_phone_email_status);
        String statusTxt;
        if (phone.isMobile()) {
          statusTxt = ResourceUtils.getString(R.string.TR_TELEFONO_CELULAR);
        } else {
          statusTxt = ResourceUtils.getString(R.string.TR_TELEFONO_FIJO);
        }
        // The default phone gets a "· principal" suffix and a checked radio, and it is recorded in
        // selectedRadios so a later tap can uncheck it.
        if (phone.isDefaultPhone()) {
          statusTxt += " \u00b7 " + ResourceUtils.getString(R.string.TR_PRINCIPAL);
          phoneRadioButton.setChecked(true);
          selectedRadios.add(phoneRadioButton);
        }
        statusText.setText(statusTxt);
        ImageView confirmIcon =
            (ImageView) phoneFieldView.findViewById(R.id.iv_confirmed_phone_email);
        // A warning icon marks an unconfirmed mobile, a check marks any confirmed phone, and an
        // unconfirmed landline shows no icon.
        if (!phone.isConfirmed() && phone.isMobile()) {
          confirmIcon.setImageResource(R.drawable.ic_warning_15dp);
        } else if (phone.isConfirmed()) {
          confirmIcon.setImageResource(R.drawable.ic_confirmed_15dp);
        } else {
          confirmIcon.setVisibility(View.GONE);
        }
        // selectedRadios is created per showPhones call and shared by every row's listener, so it
        // always holds the one radio that is currently checked.
        phoneFieldView.setOnClickListener(v -> selectDefaultPhone(phoneRadioButton, selectedRadios, phone, v));
        phonesContainer.addView(phoneFieldView);
      }
    } else {
      noPhones = true;
    }
  }

  /**
   * Builds the overflow menu for a phone row: confirm is offered only for unconfirmed mobiles, and
   * delete for any phone that is not the login phone.
   */
  private void showPhoneMenu(final UserPhone phone, View view) {
    PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
    popupMenu.inflate(R.menu.menu_phones);
    Menu menu = popupMenu.getMenu();
    MenuItem confirmPhoneItem = menu.findItem(R.id.menu_item_confirm_phone);
    confirmPhoneItem.setTitle(ResourceUtils.getString(R.string.TR_CONFIRMAR_TELEFONO));
    // Only unconfirmed mobile phones can be confirmed.
    confirmPhoneItem.setVisible(!phone.isConfirmed() && phone.isMobile());
    MenuItem deletePhoneItem = menu.findItem(R.id.menu_item_delete_phone);
    deletePhoneItem.setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR_TELEFONO));
    deletePhoneItem.setVisible(!phone.isLogin());
    popupMenu.setOnMenuItemClickListener(item -> onPhoneMenuItemClicked(phone, item));
    popupMenu.show();
  }

  /**
   * Returning false for an unknown item lets the popup use its default handling.
   */
  private boolean onPhoneMenuItemClicked(UserPhone phone, MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.menu_item_confirm_phone:
        requestPhoneCode(phone);
        return true;
      case R.id.menu_item_delete_phone:
        confirmDeletePhone(phone);
        return true;
    }
    return false;
  }

  /**
   * Trace: A starts as default. Tapping B checks B, unchecks A, and leaves selectedRadios [B] and
   * the selection B. Tapping B again unchecks it, the loop unchecks it too, and the selection
   * becomes null. Tapping A first, while it is still the default, also unchecks it and clears the
   * selection. The choice is sent only when the profile is saved.
   */
  private void selectDefaultPhone(AppCompatRadioButton phoneRadioButton, List<AppCompatRadioButton> radios,
      UserPhone phone, View view) {
    // Toggling before clearing the list is what lets a second tap on the selected row deselect it.
    phoneRadioButton.setChecked(!phoneRadioButton.isChecked());
    for (AppCompatRadioButton radio : radios) {
      radio.setChecked(false);
    }
    radios.clear();
    selectedDefaultPhone = null;
    if (phoneRadioButton.isChecked()) {
      radios.add(phoneRadioButton);
      selectedDefaultPhone = phone;
    }
    // An unconfirmed mobile can still be selected; the toast only asks the user to confirm it.
    if (!phone.isConfirmed() && phone.isMobile()) {
      Toast.makeText(EditProfileActivity.this,
          ResourceUtils.getString(R.string.TR_CONFIRME_ESTE_TELEFONO),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Marks the phone as default on the server. Success reloads the phones and toasts from the UI
   * thread, and an error toasts the server message or a fallback; neither path touches the
   * progress dialog.
   */
  private void setDefaultPhone(UserPhone phone) {
    EditUserPhoneRequest editRequest = new EditUserPhoneRequest(phone.getNumberId());
    editRequest.markDefault();
    launchService(editRequest, new UserPhoneParser(), new CallListener() {
      @Override public void onCallObtained(String callName, ServiceResponse response) {
        loadPhones();
        runOnUiThread(() -> showPhoneConfirmed());
      }

      private void showPhoneConfirmed() {
        Toast.makeText(EditProfileActivity.this,
            ResourceUtils.getString(R.string.TR_TELEFONO_PRINCIPAL_ESTABLECIDO),
            Toast.LENGTH_SHORT).show();
      }

      @Override public void onError(ServiceError error) {
        runOnUiThread(() -> Toast.makeText(EditProfileActivity.this,
            error != null && !StringUtils.isEmpty(error.getMessage()) ? error.getMessage()
                : ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION),
            Toast.LENGTH_LONG).show());
      }
    });
  }

  /**
   * Makes the phone the login phone. On success it reloads the phones and saves the phone's number
   * id through AppPreferences.setUserEmail. A rejected response shows an error and keeps the
   * screen, while a transport error shows a dialog that finishes the activity.
   */
  private void confirmPhone(final UserPhone phone) {
    EditUserPhoneRequest editRequest = new EditUserPhoneRequest(phone.getNumberId());
    editRequest.markLogin();
    launchService(editRequest, new UserPhoneParser(), new CallListener() {
      @Override public void onCallObtained(String callName, ServiceResponse response) {
        runOnUiThread(() -> onLoginPhoneResult(response, phone));
      }

      private void onLoginPhoneResult(ServiceResponse response, UserPhone phone) {
        if (response.isSuccess()) {
          hideProgress();
          loadPhones();
          Toast.makeText(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TELEFONO_LOGIN_CAMBIADO),
              Toast.LENGTH_SHORT).show();
          AppPreferences.getInstance().setUserEmail(phone.getNumberId());
        } else {
          loadPhones();
          DialogUtils.showErrorDialog(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
              response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION)));
        }
      }

      @Override public void onError(final ServiceError error) {
        runOnUiThread(() -> handleLoginError(error));
      }

      private void handleLoginError(ServiceError error) {
        hideProgress();
        dismissProgressDialog();
        if (error != null && !StringUtils.isEmpty(error.getMessage())) {
          DialogUtils.showErrorDialogWithActivityToFinish(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
              error.getMessage());
        } else {
          DialogUtils.showErrorDialogWithActivityToFinish(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
              ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
      }
    });
  }

  /**
   * Asks the server to send a verification code. A successful response opens the code entry
   * dialog; both failure kinds only show an error dialog.
   */
  private void requestPhoneCode(final UserPhone phone) {
    EditUserPhoneRequest editRequest = new EditUserPhoneRequest(phone.getNumberId());
    editRequest.confirm();
    launchService(editRequest, new UserPhoneParser(), new CallListener() {
      @Override public void onCallObtained(String callName, ServiceResponse response) {
        runOnUiThread(() -> onPhoneCodeReady(response, phone));
      }

      private void onPhoneCodeReady(ServiceResponse response, UserPhone phone) {
        if (response.isSuccess()) {
          showPhoneCodeDialog(phone);
        } else {
          DialogUtils.showErrorDialog(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
              response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION)));
        }
      }

      @Override public void onError(ServiceError error) {
        runOnUiThread(() -> DialogUtils.showErrorDialog(EditProfileActivity.this,
            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
            error != null && !StringUtils.isEmpty(error.getMessage()) ? error.getMessage()
                : ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION)));
      }
    });
  }

  /**
   * Here the positive button keeps the builder's default dismissal, so the dialog closes after
   * sendPhoneCode runs even when the code was empty and nothing was sent.
   */
  private void showPhoneCodeDialog(final UserPhone phone) {
    ViewGroup codeLayout =
        (ViewGroup) getLayoutInflater().inflate(R.layout.layout_ad_add_description_text, null);
    final EditText phoneCodeEditText =
        (EditText) codeLayout.findViewById(R.id.ad_add_description_item_text);
    phoneCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    new AlertDialog.Builder(this, R.style.AlertDialogTheme)
        .setMessage(ResourceUtils.getString(R.string.TR_CONFIRMAR_TELEFONO_INSTRUCCIONES_MENSAJE))
        .setCancelable(true)
        .setPositiveButton(ResourceUtils.getString(R.string.TR_ACEPTAR),
            (dialog, whichButton) -> sendPhoneCode(phoneCodeEditText, phone, dialog, whichButton))
        .setNegativeButton(ResourceUtils.getString(R.string.TR_CANCELAR), null)
        .setView(codeLayout)
        .show();
  }

  /**
   * Submits the typed code. Both a success and a rejection reload the phone list, so the confirmed
   * icon reflects the server state.
   */
  private void sendPhoneCode(final EditText phoneCodeEditText, final UserPhone phone,
      DialogInterface dialog, int whichButton) {
    if (!StringUtils.isEmpty(phoneCodeEditText.getText().toString())) {
      dialog.dismiss();
      GenericUtils.forceKeyboardClose(this, phoneCodeEditText);
      EditUserPhoneRequest editRequest = new EditUserPhoneRequest(phone.getNumberId());
      editRequest.verifyCode(phoneCodeEditText.getText().toString());
      launchService(editRequest, new UserPhoneParser(), new CallListener() {
        @Override public void onCallObtained(String callName, ServiceResponse response) {
          runOnUiThread(() -> onPhoneCodeResult(response));
        }

        private void onPhoneCodeResult(ServiceResponse response) {
          hideProgress();
          if (response.isSuccess()) {
            loadPhones();
            Toast.makeText(EditProfileActivity.this,
                ResourceUtils.getString(R.string.TR_TELEFONO_CONFIRMADO),
                Toast.LENGTH_SHORT).show();
          } else {
            loadPhones();
            DialogUtils.showErrorDialog(EditProfileActivity.this,
                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION)));
          }
        }

        @Override public void onError(final ServiceError error) {
          runOnUiThread(() -> handleCodeError(error));
        }

        private void handleCodeError(ServiceError error) {
          if (error != null && !StringUtils.isEmpty(error.getMessage())) {
            DialogUtils.showErrorDialog(EditProfileActivity.this,
                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                error.getMessage());
          } else {
            DialogUtils.showErrorDialog(EditProfileActivity.this,
                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
          }
        }
      });
    }
  }

  /**
   * Deletion goes through a confirmation dialog. The request's result reaches handleServiceResult,
   * where the phone-delete case toasts and reloads the list.
   */
  private void confirmDeletePhone(final UserPhone phone) {
    DialogUtils.showCustomDialog(EditProfileActivity.this,
        ResourceUtils.getString(R.string.TR_ELIMINAR_TELEFONO),
        ResourceUtils.getString(R.string.TR_ELIMINAR_TELEFONO_MENSAJE), 0,
        true,
        ResourceUtils.getString(R.string.TR_ELIMINAR),
        (dialog, which) -> deletePhone(phone, dialog, which),
        ResourceUtils.getString(R.string.TR_CANCELAR), null);
  }

  private void deletePhone(final UserPhone phone, MaterialDialog dialog, DialogAction which) {
    DeleteUserPhoneRequest request = new DeleteUserPhoneRequest(phone.getNumberId());
    launchService(request, new DeleteUserPhoneParser(), this);
  }

  /**
   * Redraws the email rows from a non-empty list; an empty list only sets noEmails. The add-email
   * button hides once the count reaches the limit, as for phones.
   */
  private void showEmails(List<UserEmail> emails, int limit) {
    if (emails.size() > 0) {
      noEmails = false;
      if (emails.size() >= limit) {
        editEmailsButton.setVisibility(View.GONE);
      } else {
        editEmailsButton.setVisibility(View.VISIBLE);
      }
      emailsContainer.removeAllViews();
      emailsContainer.setVisibility(View.VISIBLE);
      LayoutInflater inflater = LayoutInflater.from(this);
      Collections.sort(emails);
      for (final UserEmail email : emails) {
        final ViewGroup emailFieldView = (ViewGroup) inflater.inflate(
            R.layout.item_edit_profile_phone_email, emailsContainer, false);
        final AppCompatRadioButton emailRadioButton =
            (AppCompatRadioButton) emailFieldView.findViewById(R.id.rb_phone_email);
        // Emails have no default selection, so the row radio is hidden.
        emailRadioButton.setVisibility(View.GONE);
        ImageButton overflowButton =
            (ImageButton) emailFieldView.findViewById(R.id.ibtn_phone_email_overflow);
        overflowButton.setOnClickListener(v -> showEmailMenu(email, v));
        // Cannot delete login email.
        if (email.isLogin()) {
          overflowButton.setVisibility(View.INVISIBLE);
        }
        TextView emailText = (TextView) emailFieldView.findViewById(R.id.tv_phone_email);
        emailText.setText(email.getEmail());
        TextView statusText =
            (TextView) emailFieldView.findViewById(R.id.tv_phone_email_status);
        // Confirmed addresses show the "all my ads" text. Unconfirmed ones hide the status unless
        // the address is blocked, in which case the blocked message is shown.
        if (email.isConfirmed()) {  // OK.
          statusText.setText(ResourceUtils.getString(R.string.TR_PARA_TODOS_MIS_ANUNCIOS));
        } else {
          if (!email.isBlocked()) {
            statusText.setText(ResourceUtils.getString(R.string.TR_REENVIAR_CORREO));
            statusText.setVisibility(View.GONE);
          } else {  // Email blocked.
            statusText.setText(ResourceUtils.getString(R.string.TR_YA_ENVIO_3_VECES_EL_EMAIL_ELMAIL_BLOQUEADO));
          }
        }
        ImageView confirmIcon =
            (ImageView) emailFieldView.findViewById(R.id.iv_confirmed_phone_email);
        confirmIcon.setImageResource(
            email.isConfirmed() ? R.drawable.ic_confirmed_15dp : R.drawable.ic_warning_15dp);
        // A row tap only hints when the address is unconfirmed.
        emailFieldView.setOnClickListener(v -> showEmailNotConfirmed(email, v));
        emailsContainer.addView(emailFieldView);
      }
    } else {
      noEmails = true;
    }
  }

  /**
   * The delete item is offered for any address that is not the login email.
   */
  private void showEmailMenu(final UserEmail email, View view) {
    PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
    popupMenu.inflate(R.menu.menu_emails);
    Menu menu = popupMenu.getMenu();
    MenuItem item = menu.findItem(R.id.menu_item_delete);
    item.setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR_EMAIL));
    item.setVisible(!email.isLogin());
    popupMenu.setOnMenuItemClickListener(menuItem -> onEmailMenuItemClicked(email, menuItem));
    popupMenu.show();
  }

  private boolean onEmailMenuItemClicked(UserEmail email, MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.menu_item_delete) {
      confirmDeleteEmail(email);
      return true;
    } else {
      return false;
    }
  }

  private void showEmailNotConfirmed(final UserEmail email, View view) {
    if (!email.isConfirmed()) {
      Toast.makeText(EditProfileActivity.this,
          ResourceUtils.getString(R.string.TR_CONFIRME_ESTE_EMAIL),
          Toast.LENGTH_SHORT).show();
    }
  }

  private void confirmDeleteEmail(final UserEmail email) {
    DialogUtils.showCustomDialog(EditProfileActivity.this,
        ResourceUtils.getString(R.string.TR_ELIMINAR_EMAIL),
        ResourceUtils.getString(R.string.TR_ELIMINAR_EMAIL_MENSAJE), 0,
        true,
        ResourceUtils.getString(R.string.TR_ELIMINAR),
        (dialog, which) -> deleteEmail(email, dialog, which),
        ResourceUtils.getString(R.string.TR_CANCELAR), null);
  }

  /**
   * pendingEmail is set before the request, so the delete case in handleServiceResult can compare
   * it with the current user's email.
   */
  private void deleteEmail(final UserEmail email, MaterialDialog dialog, DialogAction which) {
    pendingEmail = email.getEmail();
    UserEmailDeleteRequest request = new UserEmailDeleteRequest(email.getEmail());
    launchService(request, new UserEmailDeleteParser(), this);
  }

  /**
   * Makes the address the login email. It mirrors confirmPhone: success reloads the emails and
   * stores the address in AppPreferences, a rejected response shows an error, and a transport
   * error finishes the activity after its dialog.
   */
  private void confirmEmail(final UserEmail email) {
    UserEmailEditRequest editRequest = new UserEmailEditRequest(email.getEmail());
    editRequest.sendSetLogin();
    launchService(editRequest, new UserEmailGetParser(), new CallListener() {
      @Override public void onCallObtained(String callName, ServiceResponse response) {
        runOnUiThread(() -> onEmailLoginResult(response, email));
      }

      private void onEmailLoginResult(ServiceResponse response, UserEmail email) {
        if (response.isSuccess()) {
          hideProgress();
          loadEmails();
          Toast.makeText(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_EMAIL_LOGIN_CAMBIADO),
              Toast.LENGTH_SHORT).show();
          AppPreferences.getInstance().setUserEmail(email.getEmail());
        } else {
          loadEmails();
          DialogUtils.showErrorDialog(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
              response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION)));
        }
      }

      @Override public void onError(ServiceError error) {
        runOnUiThread(() -> handleEmailError(error));
      }

      private void handleEmailError(ServiceError error) {
        hideProgress();
        dismissProgressDialog();
        if (error != null && !StringUtils.isEmpty(error.getMessage())) {
          DialogUtils.showErrorDialogWithActivityToFinish(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
              error.getMessage());
        } else {
          DialogUtils.showErrorDialogWithActivityToFinish(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
              ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
      }
    });
  }

  /**
   * The list result reaches handleServiceResult, whose "USER_PHONE_LIST" case rebuilds the rows
   * and then refreshes the whole form.
   */
  final void loadPhones() {
    launchService(new ListUserPhonesRequest(false), new UserPhoneListParser(),
        this);
  }

  /**
   * The "USER_EMAIL" result also calls loadPhones, so each email reload reloads the phones and
   * redraws the form too.
   */
  private void loadEmails() {
    launchService(new UserEmailGetRequest(false), new UserEmailGetParser(), this);
  }

  /**
   * The handler touches views, so it is posted to the UI thread.
   */
  @Override public void onCallObtained(String callName, final ServiceResponse response) {
    runOnUiThread(() -> handleServiceResult(response, callName));
  }

  private void handleServiceResult(ServiceResponse response, String callName) {
    // Progress is hidden first for every result; refreshProfileViews may show it again while it
    // rebuilds the form.
    hideProgress();
    if (response.isSuccess()) {
      switch (callName) {
        // Stores the returned user together with the new password typed in the password dialog,
        // then confirms with a toast.
        case "SERVICE_POST_USER":
          UserResult userResult = (UserResult) response;
          User user = userResult.getUser();
          if (user != null) {
            LoginUtils.getInstance().setCurrentUser(user);
            LoginUtils.getInstance().setNewPassword(newPassword);
            Toast.makeText(EditProfileActivity.this,
                ResourceUtils.getString(R.string.TR_CONTRASEÑA_CAMBIADA),
                Toast.LENGTH_LONG).show();
          }
          break;
        // Draws the form from the definitions right away, then redraws it once the email and phone
        // lists arrive.
        case "USER_FIELDS":
          UserFieldsResult userFieldsResult = (UserFieldsResult) response;
          userFields = userFieldsResult.getFields();
          loadEmails();
          refreshProfileViews();
          break;
        case "USER_EMAIL_POST":
          Toast.makeText(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_CONFIRM_NEW_EMAIL),
              Toast.LENGTH_SHORT).show();
          loadEmails();
          break;
        case "USER_PHONE_ADD":
          Toast.makeText(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_CONFIRM_NEW_PHONE),
              Toast.LENGTH_SHORT).show();
          loadPhones();
          break;
        case "USER_PHONE_DELETE":
          Toast.makeText(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_TELEFONO_ELIMINADO_MENSAJE),
              Toast.LENGTH_SHORT).show();
          loadPhones();
          break;
        // The count and the limit fill the shared limit format, for example 2 phones with a limit
        // of 5.
        case "USER_PHONE_LIST":
          UserPhoneListResponse phonesResponse = (UserPhoneListResponse) response;
          List<UserPhone> phones = phonesResponse.getPhones();
          int totalPhones = phonesResponse.getLimit();
          phonesLimitText.setText(String.format(ResourceUtils.getString(R.string.TR_LIMITE_EMAILS), phones
                  .size(),
              totalPhones));
          updatePhoneChoices(phones, totalPhones);
          break;
        // When the deleted address is the current user's email, that email is cleared and the
        // "user.email.confirm" entry is removed from the user's dialogs.
        case "USER_EMAIL_DELETE":
          // Check if this is the login email.
          user = LoginUtils.getInstance().getCurrentUser();
          if (user != null && user.getEmail() != null) {
            if (user.getEmail().equals(pendingEmail)) {
              user.setEmail(null);
              if (user.getDialogs() != null) {
                user.getDialogs().remove("user.email.confirm");
              }
            }
          }
          Toast.makeText(EditProfileActivity.this,
              ResourceUtils.getString(R.string.TR_EMAIL_ELIMINADO_MENSAJE),
              Toast.LENGTH_SHORT).show();
          loadEmails();
          break;
        // The subscriptions button appears once the list is non-empty. updateEmailChoices redraws
        // the emails and loadPhones continues the chain.
        case "USER_EMAIL":
          UserEmailsResult emailsResult = (UserEmailsResult) response;
          emails = (ArrayList<UserEmail>) emailsResult.getEmails();
          if (emails != null && emails.size() > 0) {
            subscriptionsButton.setVisibility(View.VISIBLE);
          }
          int totalEmails = emailsResult.getLimit();
          emailsLimitText.setText(String.format(ResourceUtils.getString(R.string.TR_LIMITE_EMAILS),
              emails.size(), totalEmails));
          updateEmailChoices(emails, totalEmails);
          loadPhones();
          break;
        // A user in the response is stored and the screen closes; a success without a user keeps
        // the screen open with an error.
        case "SERVICE_PUT_USER":
          UserResult result = (UserResult) response;
          user = result.getUser();
          if (user != null) {
            LoginUtils.getInstance().setCurrentUser(user);
            finishWithResult();
          } else {
            DialogUtils.showErrorDialog(EditProfileActivity.this,
                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
          }
          break;
      }
    } else {
      // A rejected response only shows a dialog and keeps the screen open, unlike onError, which
      // finishes it.
      DialogUtils.showErrorDialog(EditProfileActivity.this,
          ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
          response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION)));
    }
  }

  /**
   * Rebuilds the synthetic "email" login field from the list and then redraws the email rows.
   */
  private void updateEmailChoices(List<UserEmail> emails, int limit) {
    userFields.remove(emailLoginField);
    ArrayList<AdFieldChoice> choices = new ArrayList<>();
    String defaultEmail = "";
    for (UserEmail userEmail : emails) {
      if (userEmail.isConfirmed() && !userEmail.isBlocked()) {
        // Only confirmed, unblocked addresses become choices, and the last one marked default or
        // login becomes the value. Example: a confirmed login address plus an unconfirmed one give
        // one choice, with that address as the value.
        if (userEmail.isDefaultEmail() || userEmail.isLogin()) {
          defaultEmail = userEmail.getEmail();
        }
        choices.add(new AdFieldChoice(userEmail.getEmail(), userEmail.getEmail()));
      }
    }
    // With no qualifying address, a placeholder string is both the value and an extra choice, so
    // the field is never empty.
    if (defaultEmail.isEmpty()) {
      defaultEmail = ResourceUtils.getString(R.string.TR_NO_TIENE_EMAIL_ESTABLECIDO);
      choices.add(new AdFieldChoice(ResourceUtils.getString(R.string.TR_NO_TIENE_EMAIL_ESTABLECIDO),
          ResourceUtils.getString(R.string.TR_NO_TIENE_EMAIL_ESTABLECIDO)));
    }
    emailLoginField.setChoices(choices);
    emailLoginField.setValue(defaultEmail);
    // Being required and named "email", the field becomes a row in populateFields and is left out
    // of the update by saveProfile.
    emailLoginField.setType(3);
    emailLoginField.setRequired(true);
    emailLoginField.setName("email");
    userFields.add(emailLoginField);
    // Let's show them.
    showEmails(emails, limit);
  }

  /**
   * Rebuilds the synthetic "phonelogin" field. Only confirmed mobiles are offered, each keyed by
   * its number id and labelled with its formatted number.
   */
  private void updatePhoneChoices(List<UserPhone> phones, int limit) {
    userFields.remove(phoneLoginField);
    ArrayList<AdFieldChoice> choices = new ArrayList<>();
    String defaultPhone = "";
    for (UserPhone phone : phones) {
      if (phone.isMobile() && phone.isConfirmed()) {
        if (phone.isLogin()) {
          defaultPhone = phone.getNumberFormatted();
        }
        choices.add(new AdFieldChoice(phone.getNumberId(), phone.getNumberFormatted()));
      }
    }
    // As for emails, a placeholder fills both the value and a choice when no login phone is found.
    if (defaultPhone.isEmpty()) {
      defaultPhone = ResourceUtils.getString(R.string.TR_NO_TIENE_TELEFONO_ESTABLECIDO);
      choices.add(new AdFieldChoice(ResourceUtils.getString(R.string.TR_NO_TIENE_TELEFONO_ESTABLECIDO),
          ResourceUtils.getString(R.string.TR_NO_TIENE_TELEFONO_ESTABLECIDO)));
    }
    phoneLoginField.setChoices(choices);
    phoneLoginField.setValue(defaultPhone);
    phoneLoginField.setType(3);
    phoneLoginField.setRequired(true);
    phoneLoginField.setName("phonelogin");
    // After redrawing the phone rows, refreshProfileViews rebuilds the form with both login fields
    // in place; this is the last step of the loading chain.
    userFields.add(phoneLoginField);
    // Let's show them.
    showPhones(phones, limit);
    // Finish checking if at least one phone or email and main info is available.
    refreshProfileViews();
  }

  /**
   * Transport failures end in a dialog that finishes the activity, for every request routed to
   * this listener.
   */
  @Override public void onError(final ServiceError error) {
    runOnUiThread(() -> handleError(error));
  }

  private void handleError(ServiceError error) {
    hideProgress();
    if (error != null && !StringUtils.isEmpty(error.getMessage())) {
      DialogUtils.showErrorDialogWithActivityToFinish(EditProfileActivity.this,
          ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
          error.getMessage());
    } else {
      DialogUtils.showErrorDialogWithActivityToFinish(EditProfileActivity.this,
          ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
          ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
    }
  }

  /**
   * The background path is stored only when one was picked. This result carries an empty intent,
   * unlike onBackPressed, which adds the business images.
   */
  private void finishWithResult() {
    if (backgroundImagePath != null) {
      AppPreferences.getInstance().setUserBackgroundLogo(backgroundImagePath);
    }
    setResult(RESULT_OK, new Intent());
    finish();
  }

  private void showProgress() {
    showProgressDialog(true);
  }

  private void hideProgress() {
    dismissProgressDialog();
  }
}
