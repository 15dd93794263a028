/*
 * Drives the main screen for publishing an ad: three tappable sections (category, description,
 * contact) plus a photo preview. Each section is filled by a sub-screen whose result arrives in
 * onActivityResult and is copied into the AppPreferences draft, so it can be restored later. On
 * creation the screen cleans and restores that draft, then starts a chain of asynchronous calls:
 * user info first, then the contact fieldset, whose fields are prefilled from the user. Pressing
 * next validates and posts the ad, then fetches plans and hands off to the plan or option screen.
 * Every network reply comes through onCallObtained, keyed by call identifier, and is handled on
 * the UI thread.
 */
package com.renvarix.encuentra24.ads.add;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.DimenUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.add.description.AdSectionView;
import com.renvarix.encuentra24.adcontactfields.AdContactFieldsetRequest;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetParser;
import com.renvarix.encuentra24.api.adfieldset.AdFieldsetResult;
import com.renvarix.encuentra24.api.adplan.AdPlanRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanResponse;
import com.renvarix.encuentra24.api.adplan.AdPlansParser;
import com.renvarix.encuentra24.network.ad.post.PostAdRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.userinfo.UserInfoRequest;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Country;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;
import org.norvevik.g.utils.XBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.norvevik.g.maps.model.LatLng;

/**
 * Implements CallListener so that every CachedCallService started here reports back to this one
 * instance. The identifier passed to onCallObtained, not the request object, decides which handler
 * runs, so all four calls share one pair of callbacks.
 */
public class AdAddMainActivity extends DeepLinkActivity implements CallListener
{
    /**
     * Chosen category, null until picked. Description and contact clicks, the back button and
     * validation all refuse to go on while it is null, and its fieldset drives both the
     * description form and the contact fieldset request.
     */
    private Category category;
    /**
     * Read from the launching intent. When true and the contact fields can be filled completely
     * from the user, fillContactFromUser presses next on its own, which goes straight to
     * validation and posting.
     */
    private boolean publishAd;
    private Region region;
    /**
     * Map point returned by the region screen. A latitude or longitude of exactly 0.0 keeps it out
     * of the posted request.
     */
    private LatLng location;
    /**
     * Values returned by the description form. Null or empty fails validateAd, and these fields
     * are searched first when mapping server errors to labels.
     */
    private ArrayList<AdField> descriptionFields;
    /**
     * Either returned by the contact form or replaced by the fieldset fetched in
     * handleContactResult and then prefilled from the user.
     */
    private ArrayList<AdField> contactFields;
    /**
     * Local file paths of the chosen photos. Only the first is shown in the preview, and all of
     * them are sent with the post.
     */
    private ArrayList <String> photoPaths;
    private AdSectionView categorySection, descriptionSection, contactSection;
    private Button nextButton;
    private ImageView addPhotosIcon, photoView;
    /**
     * Country id seen at creation. onResume compares it with the current country to detect a
     * switch and discard the draft.
     */
    private Long countryId;
    /**
     * True between onStop and the next onResume. The offline branches check it together with
     * isFinishing and only show the no-connection dialog fragment when both are false.
     */
    private boolean isStopped;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.activity_ad_add_main );
        // Runs first so publishAd is already set before any network reply can reach
        // fillContactFromUser.
        this.readIntentExtras();
        this.setupToolbar();
        // Each container is wrapped by an AdSectionView with a title and an index (0, 1, 2). A tap
        // opens that section's screen, and a long press offers to clear it.
        ViewGroup cont = (ViewGroup) this.findViewById( R.id.ad_add_main_category_container );
        this.categorySection = new AdSectionView( cont, ResourceUtils.getString( R.string.TR_CATEGORIA ), 0 );
        cont.setOnClickListener( view -> onCategoryClick( view ) );
        cont.setOnLongClickListener( view -> onCategoryLongClick( view ) );
        cont = (ViewGroup) this.findViewById( R.id.ad_add_main_description_container );
        this.descriptionSection = new AdSectionView( cont, ResourceUtils.getString( R.string.TR_DESCRIBE_ANUNCIO ), 1 );
        cont.setOnClickListener( view -> onDescriptionClick( view ) );
        cont.setOnLongClickListener( view -> onDescriptionLongClick( view ) );
        cont = (ViewGroup) this.findViewById( R.id.ad_add_main_contact_container );
        this.contactSection = new AdSectionView( cont, ResourceUtils.getString( R.string.TR_DATOS_DEL_ANUNCIANTE ), 2 );
        cont.setOnClickListener( view -> onContactClick( view ) );
        cont.setOnLongClickListener( view -> onContactLongClick( view ) );

        // preview adding photos
        this.photoPaths = AppPreferences.getInstance().getAdAddImages();
        // Drops paths whose files no longer exist. For example, three stored paths with one file
        // deleted leave two. The shorter list is written back only when something was removed, so
        // an unchanged list is not rewritten.
        if ( this.photoPaths != null && this.photoPaths.size() > 0 ) {
            ArrayList <String> paths = new ArrayList<>();
            for ( String path : this.photoPaths ) {
                File file = new File( path );
                if ( file.exists() ) {
                    paths.add( path );
                }
            }
            if ( this.photoPaths.size() != paths.size() ) {
                this.photoPaths.clear();
                this.photoPaths.addAll( paths );
                AppPreferences.getInstance().setAdAddImages( this.photoPaths );
            }
        }
        // Runs after the cleanup so the preview decodes a file that still exists.
        this.updatePhotoPreview();

        // restore selections
        this.restoreSessionState();

        Country country = AppPreferences.getInstance().getCountry();
        if ( country != null ) {
            this.countryId = country.getId();
        }
        // Paired with the unregister call in onDestroy, so the receiver lives exactly as long as
        // the activity.
        this.registerActionReceiver();

        // Starts the user info, then contact fieldset chain. Its progress dialog stays open until
        // one of the handlers dismisses it or moves on.
        this.fetchUserInfo();
        this.setupButtons();
    }

    private void onCategoryClick ( View view ) {
        LaunchUtils.launchAddAdCategory( this, this.category, true );
    }

    /**
     * Asks for confirmation before clearing. Returning true consumes the long press so the click
     * listener does not also open the category picker.
     */
    private boolean onCategoryLongClick ( View view ) {
        String title = ResourceUtils.getString( R.string.TR_DESEA_BORRAR_SECCION_ANYADIR_ANUNCIO_MENSAJE );
        DialogUtils.showErrorDialog( this, null, title, true, ( dialog, action ) ->
        {
            resetAllSections( dialog, action );
        } );
        return true;
    }

    /**
     * Clearing the category also clears description and contact, since both are built from its
     * fieldset. Region, location and photos are kept in memory and in the draft.
     */
    private void resetAllSections ( MaterialDialog dialog, DialogAction action ) {
        this.categorySection.resetSection();
        this.descriptionSection.resetSection();
        this.contactSection.resetSection();
        this.category = null;
        this.descriptionFields = null;
        this.contactFields = null;
        AppPreferences.getInstance().setAdAddCategory( (Category) null );
        AppPreferences.getInstance().setAdAddDescriptionFields( (ArrayList<AdField>) null );
        AppPreferences.getInstance().setAdAddContactFields( (ArrayList<AdField>) null );
    }

    private void onDescriptionClick ( View view ) {
        // The description form is built from the category's fieldset, so without a category only a
        // toast is shown.
        if ( this.category == null ) {
            Toast.makeText(
                    this,
                    ResourceUtils.getString(R.string.TR_SELECCIONA_TU_CATEGORIA),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            LaunchUtils.launchAddAdDescription( this, this.category.getFieldset(), this.descriptionFields, true );
        }
    }

    private boolean onDescriptionLongClick ( View view ) {
        String title = ResourceUtils.getString( R.string.TR_DESEA_BORRAR_SECCION_ANYADIR_ANUNCIO_MENSAJE );
        DialogUtils.showErrorDialog( this, null, title, true, ( dialog, action ) ->
        {
            resetDescriptionSection( dialog, action );
        } );
        return true;
    }

    /**
     * Clears only the description section, leaving category and contact values intact in memory
     * and in the draft.
     */
    private void resetDescriptionSection ( MaterialDialog dialog, DialogAction action ) {
        this.descriptionSection.resetSection();
        this.descriptionFields = null;
        AppPreferences.getInstance().setAdAddDescriptionFields( (ArrayList<AdField>) null );
    }

    private void onContactClick ( View view ) {
        // Needs a category because the contact screen is opened with it. Otherwise it shows the
        // same toast as the description section.
        if ( this.category == null ) {
            Toast.makeText(
                    this,
                    ResourceUtils.getString( R.string.TR_SELECCIONA_TU_CATEGORIA ),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            LaunchUtils.launchAddAdContact( this, this.category, this.contactFields );
        }
    }

    private boolean onContactLongClick ( View view ) {
        String title = ResourceUtils.getString( R.string.TR_DESEA_BORRAR_SECCION_ANYADIR_ANUNCIO_MENSAJE );
        DialogUtils.showErrorDialog( this, null, title, true, ( dialog, action ) ->
        {
            resetContactSection( dialog, action );
        } );
        return true;
    }

    /**
     * Clears only the contact section. A later user-info broadcast can fetch and prefill it again.
     */
    private void resetContactSection ( MaterialDialog dialog, DialogAction action ) {
        this.contactSection.resetSection();
        this.contactFields = null;
        AppPreferences.getInstance().setAdAddContactFields( (ArrayList<AdField>) null );
    }

    private void readIntentExtras () {
        // Without extras, publishAd keeps its default of false.
        Bundle savedInstanceState = this.getIntent().getExtras();
        if ( savedInstanceState != null ) {
            this.publishAd = savedInstanceState.getBoolean( "EXTRA_KEY_INTENT_PUBLISH_AD" );
        }
    }

    private void setupToolbar () {
        Toolbar toolbar = (Toolbar) this.findViewById( R.id.my_awesome_toolbar );
        this.setSupportActionBar( toolbar );
        this.getSupportActionBar().setHomeAsUpIndicator( R.drawable.ic_action_close_light );
        this.getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        this.getSupportActionBar().setDisplayShowTitleEnabled( false );
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) this.findViewById(
                R.id.collapsing_toolbar );
        AppBarLayout appBarLayout = this.findViewById( R.id.appbarlayout_ad_add_main );
        // Shows the title once the bar has collapsed to within the offset dimension of its full
        // range. scrollRange is cached on the first callback. Example: range 300 px and offset 56
        // px; verticalOffset -250 gives 50 ≤ 56, so the title is shown; -100 gives 200, so the
        // title is blanked.
        appBarLayout.addOnOffsetChangedListener( new AppBarLayout.OnOffsetChangedListener() {
            boolean show = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged ( AppBarLayout appBarLayout, int verticalOffset ) {
                if ( scrollRange == -1 ) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                int absOffset = AdAddMainActivity.this.getResources().getDimensionPixelSize( R.dimen.ad_add_main_section_toolbar_offset );
                if ( scrollRange + verticalOffset <= absOffset ) {
                    collapsingToolbar.setTitle( ResourceUtils.getString( R.string.TR_SU_ANUNCIO ) );
                    show = true;
                } else if ( show ) {
                    collapsingToolbar.setTitle( " " );
                    show = false;
                }
            }
        } );

        this.addPhotosIcon = (ImageView) this.findViewById( R.id.iv_add_photos_btn );
        this.photoView = (ImageView) this.findViewById( R.id.iv_ad_main_photo );
        // Tapping the preview reopens the photo screen. The new list comes back under
        // REQUEST_AD_ADD_PHOTOS.
        this.photoView.setOnClickListener( view -> onPhotoClick( view ) );
    }

    private void onPhotoClick ( View view ) {
        LaunchUtils.launchAddAdPhotos( this, null );
    }

    private void setupButtons () {
        Button backBtn = (Button) this.findViewById( R.id.ad_add_description_back_btn );
        backBtn.setText( ResourceUtils.getString( R.string.TR_ANTERIOR ) );
        backBtn.setOnClickListener( view -> onBackClick( view ) );
        this.nextButton = (Button) this.findViewById( R.id.ad_add_description_next_btn );
        this.nextButton.setText( ResourceUtils.getString( R.string.TR_SIGUIENTE ) );
        this.nextButton.setOnClickListener( view -> onNextClick( view ) );
    }

    /**
     * Goes back to the description step rather than closing the flow. It needs a category for the
     * fieldset, then finishes this screen with the backward slide animation.
     */
    private void onBackClick ( View view ) {
        if ( this.category == null ) {
            Toast.makeText(
                    this,
                    ResourceUtils.getString( R.string.TR_SELECCIONA_TU_CATEGORIA ),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }
        LaunchUtils.launchAddAdDescription( this, this.category.getFieldset(), this.descriptionFields, false );
        this.finish();
        this.overridePendingTransition( R.anim.activity_slide_back_in, R.anim.activity_slide_back_out );
    }

    private void onNextClick ( View view ) {
        if ( this.validateAd() ) {
            // Next is disabled before posting so a second tap cannot start a duplicate post. Only
            // a failed response in handlePostResult enables it again. The offline branch of postAd
            // leaves it disabled while the retry dialog is up.
            this.nextButton.setEnabled( false );
            this.postAd();
        }
    }

    /**
     * Rebuilds fields and summaries from the draft, and is also run by the redraw broadcast. It
     * only sets summaries and never resets a section, so a section already showing a summary keeps
     * it if the draft value is now null.
     */
    private void restoreSessionState () {
        this.category = AppPreferences.getInstance().getAdAddCategory();
        // The category summary needs the parent's name, so a category with no parent, or a parent
        // id that can't be resolved, shows no summary.
        if ( this.category != null && this.category.getParent() != null ) {
            Category parent = Encuentra24Application.getInstance().getCategory( this.category.getParent() );
            if ( parent != null ) {
                this.categorySection.setSummary( parent.getName(), this.category.getName() );
            }
        }
        this.region = AppPreferences.getInstance().getAdAddRegion();
        this.location = AppPreferences.getInstance().getAdAddLocation();
        this.descriptionFields = AppPreferences.getInstance().getAdAddDescriptionFields();
        // Description and contact summaries are shown only when a category exists and the stored
        // list is non-empty.
        if ( this.category != null && this.descriptionFields != null && !this.descriptionFields.isEmpty() ) {
            this.descriptionSection.setDescriptionSummary( this.category.getFieldset(), this.descriptionFields );
        }
        this.contactFields = AppPreferences.getInstance().getAdAddContactFields();
        if ( this.category != null && this.contactFields != null && !this.contactFields.isEmpty() ) {
            this.contactSection.setContactSummary( this.contactFields );
        }
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        // Returns true without adding items, so the bar only shows the up indicator set in
        // setupToolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch( item.getItemId() ) {
            // The up arrow is routed through onBackPressed so it also gets the exit confirmation.
            case android.R.id.home: {
                this.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed () {
        // Back never leaves directly. It shows a confirmation dialog, and only its callback calls
        // the superclass back behaviour.
        DialogUtils.showCustomDialog(
                this,
                ResourceUtils.getString( R.string.TR_SALIR_SIN_PUBLICAR ),
                ResourceUtils.getString( R.string.TR_SALIR_SIN_PUBLICAR_CONTENT ),
                0,
                true,
                ResourceUtils.getString( R.string.TR_SEGUIR_PUBLICANDO ),
                null,
                ResourceUtils.getString( R.string.TR_SALIR ),
                ( dialog, action ) -> onExitConfirmed( dialog, action )
        );
    }

    private void onExitConfirmed ( MaterialDialog dialog, DialogAction action ) {
        // Calls super directly to skip this class's override; calling onBackPressed here would
        // open the dialog again.
        super.onBackPressed();
    }

    @Override
    public void onResume () {
        super.onResume();
        this.isStopped = false;

        Country country = AppPreferences.getInstance().getCountry();
        // Only a change from a known country discards the draft. A null countryId, meaning no
        // country at creation, never triggers it. Example: created with id 5 and resumed with id
        // 7, all sections are reset, all fields are cleared and the stored draft is wiped;
        // photoPaths stays untouched in memory.
        if ( this.countryId != null && country != null && !this.countryId.equals( country.getId() ) ) {
            this.countryId = country.getId();
            this.categorySection.resetSection();
            this.descriptionSection.resetSection();
            this.contactSection.resetSection();
            this.category = null;
            this.region = null;
            this.location = null;
            this.descriptionFields = null;
            this.contactFields = null;
            AppPreferences.getInstance().clearAdAddDraft();
        }
        // Alerts are shown only to a user who is logged in.
        if ( LoginUtils.getInstance().getCurrentUser() != null ) {
            DialogUtils.showAlerts( this, false );
        }
    }

    @Override
    public void onStop () {
        this.isStopped = true;
        super.onStop();
    }

    @Override
    public void onDestroy () {
        // Matches the registration in onCreate.
        this.unregisterReceiver( this.actionReceiver );
        super.onDestroy();
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        // The request codes match the screens by the extras they return; REQUEST_AD_ADD is a
        // later step that ends this screen.
        if ( requestCode == StaticResources.REQUEST_AD_ADD_PHOTOS ) {
            // A result without the photo list clears the photos. The list, or null, is stored
            // before the preview is refreshed.
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                Bundle args = data.getExtras();
                if ( args.containsKey( "EXTRA_KEY_INTENT_ADD_PHOTO_LIST" ) ) {
                    this.photoPaths = args.getStringArrayList( "EXTRA_KEY_INTENT_ADD_PHOTO_LIST" );
                } else {
                    this.photoPaths = null;
                }
                AppPreferences.getInstance().setAdAddImages( this.photoPaths );
                this.updatePhotoPreview();
                LaunchUtils.launchAddAdSection( this, false );
            }
        } else if ( requestCode == StaticResources.REQUEST_AD_ADD_CATEGORY ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                // If a category was already set and the new one uses a different fieldset, the
                // earlier description and contact values no longer fit and are cleared from memory
                // and the draft.
                Category category = data.getParcelableExtra( "EXTRA_KEY_INTENT_CATEGORY" );
                if ( category != null && this.category != null ) {
                    if ( !this.category.getFieldset().equals( category.getFieldset() ) ) {
                        this.descriptionSection.resetSection();
                        this.contactSection.resetSection();
                        this.descriptionFields = this.contactFields = null;
                        AppPreferences.getInstance().setAdAddDescriptionFields( this.descriptionFields );
                        AppPreferences.getInstance().setAdAddContactFields( this.contactFields );
                    }
                    // Runs when the map-publish flag changes, when no location is stored, or when
                    // both coordinates are non-zero. A new map-publish category is stored right
                    // away; otherwise the stored location is dropped.
                    if ( this.category.isMapPublish() != category.isMapPublish() || this.location == null ||
                         ( this.location.getLatitude() != 0.0 && this.location.getLongitude() != 0.0 ) ) {
                        if ( category.isMapPublish() ) {
                            this.category = category;
                            AppPreferences.getInstance().setAdAddCategory( this.category );
                            Category parent = Encuentra24Application.getInstance().getCategory( this.category.getParent() );
                            this.categorySection.setSummary( parent.getName(), this.category.getName() );
                        } else {
                            this.location = null;
                            AppPreferences.getInstance().setAdAddLocation( this.location );
                        }
                    }
                }
                // In every case a non-null result becomes the current category and is summarized.
                // A null result resets only the category section and leaves the previous category
                // field as it was.
                if ( category != null ) {
                    AnalyticsTracker.getInstance().trackEvent( "PUBLISH", "PUBLISH_CATEGORY", StringUtils.nullToEmpty( category.getSlug() ) );
                    this.category = category;
                    AppPreferences.getInstance().setAdAddCategory( this.category );
                    Category parent = Encuentra24Application.getInstance().getCategory( this.category.getParent() );
                    this.categorySection.setSummary( parent.getName(), this.category.getName() );
                } else {
                    this.categorySection.resetSection();
                }
                LaunchUtils.launchAddAdSection( this, false );
            }
        } else if ( requestCode == StaticResources.REQUEST_AD_ADD_REGION ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                // The region result carries the region, an optional map point and a dropdown path.
                // The point is wrapped in XBox to build the LatLng.
                this.region = data.getParcelableExtra( "EXTRA_KEY_INTENT_DROPDOWN_REGION" );
                Parcelable picked = data.getParcelableExtra( "EXTRA_KEY_INTENT_ADD_AD_LOCATION" );
                this.location = picked == null ? null : new LatLng( new XBox( picked ) );
                String path = data.getStringExtra( "EXTRA_KEY_INTENT_ADD_DROPDOWN_PATH" );
                // this.location is replaced even when the result has no point, but only a non-null
                // point is written to preferences, so an earlier stored location stays in the
                // draft.
                if ( this.location != null ) {
                    AppPreferences.getInstance().setAdAddLocation( this.location );
                }
                // The dropdown path is attached to the region before it is saved. A null region
                // leaves the stored region unchanged and calls launchAddAdSection instead.
                if ( this.region != null ) {
                    AnalyticsTracker.getInstance().trackEvent( "PUBLISH", "PUBLISH_LOCATION", StringUtils.nullToEmpty( this.region.getSlug() ) );
                    this.region.setPath( path );
                    AppPreferences.getInstance().setAdAddRegion( this.region );
                } else {
                    LaunchUtils.launchAddAdSection( this, false );
                }
            }
        } else if ( requestCode == StaticResources.REQUEST_AD_ADD_DESCRIPTION ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                // The summary uses the category's fieldset. That is present because
                // onDescriptionClick only opens this form when a category is set. A null list
                // resets the section and is also stored as null.
                this.descriptionFields = (ArrayList<AdField>) data.getSerializableExtra(
                        "EXTRA_KEY_INTENT_ADD_DESCRIPTION_VALUES" );
                if ( this.descriptionFields != null ) {
                    this.descriptionSection.setDescriptionSummary( this.category.getFieldset(), this.descriptionFields );
                    AnalyticsTracker.getInstance().trackEvent( "PUBLISH", "PUBLISH_DESCRIPTION", StringUtils.nullToEmpty( this.category.getFieldset() ) );
                } else {
                    this.descriptionSection.resetSection();
                }
                AppPreferences.getInstance().setAdAddDescriptionFields( this.descriptionFields );
                LaunchUtils.launchAddAdSection( this, false );
            }
        } else if ( requestCode == StaticResources.REQUEST_AD_ADD_CONTACT ) {
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                // Same handling as the description result, except there is no launchAddAdSection
                // call afterwards.
                this.contactFields = (ArrayList<AdField>) data.getSerializableExtra( "EXTRA_KEY_INTENT_ADD_CONTACT_VALUES" );
                if ( this.contactFields != null ) {
                    this.contactSection.setContactSummary( this.contactFields );
                    AnalyticsTracker.getInstance().trackEvent( "PUBLISH", "PUBLISH_CONTACT", StringUtils.nullToEmpty( this.category.getFieldset() ) );
                } else {
                    this.contactSection.resetSection();
                }
                AppPreferences.getInstance().setAdAddContactFields( this.contactFields );
            }
        } else if ( requestCode == StaticResources.REQUEST_AD_ADD ) {
            // A successful later step ends this screen too; any other result leaves it open.
            if ( resultCode == Activity.RESULT_OK ) {
                this.finish();
            }
        } else {
            // Request codes not handled here go to DeepLinkActivity.
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    private void updatePhotoPreview () {
        // A non-null list decodes its first path on the UI thread. An empty list makes get(0)
        // throw, and the catch logs it and leaves both images unchanged. A null list switches the
        // icon back to the add image but does not hide photoView.
        if ( this.photoPaths != null ) {
            try {
                String path = this.photoPaths.get( 0 );
                Bitmap bitmap = BitmapFactory.decodeFile( path );
                this.photoView.setImageBitmap( bitmap );
                this.photoView.setVisibility( View.VISIBLE );
                this.addPhotosIcon.setImageResource( R.drawable.ic_ad_add_main_photo_added );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        } else {
            this.addPhotosIcon.setImageResource( R.drawable.ic_ad_add_main_photo_add );
        }
    }

    /**
     * Checks run in the order login, category, region, description, contact. The first failure
     * shows its toast and stops, so the user sees one message at a time.
     */
    private boolean validateAd () {
        if ( !LoginUtils.getInstance().isLoged() ) { // not anonymous
            String message = ResourceUtils.getString( R.string.TR_ERROR_USUARIO_ANONIMO_CREAR_ANUNCIO );
            Toast.makeText( this, message, Toast.LENGTH_SHORT ).show();
            return false;
        }
        if ( this.category == null ) {
            String message = ResourceUtils.getString( R.string.TR_SELECCIONE_CATEGORIA );
            Toast.makeText( this, message, Toast.LENGTH_SHORT ).show();
            return false;
        }
        if ( this.region == null ) {
            String message = ResourceUtils.getString( R.string.TR_SELECCIONA_TU_UBICACION );
            Toast.makeText( this, message, Toast.LENGTH_SHORT ).show();
            return false;
        }
        if ( this.descriptionFields == null || this.descriptionFields.isEmpty() ) {
            String message = ResourceUtils.getString( R.string.TR_INTRODUZCA_DESCRIPCION );
            Toast.makeText( this, message, Toast.LENGTH_SHORT ).show();
            return false;
        }
        if ( this.contactFields == null || this.contactFields.isEmpty() ) {
            String message = ResourceUtils.getString( R.string.TR_INTRODUZCA_CONTACTO );
            Toast.makeText( this, message, Toast.LENGTH_SHORT ).show();
            return false;
        }
        return true;
    }

    /**
     * Builds the post from the in-memory selections. Each value is also written back to the draft
     * as it is added, so the draft matches what was sent.
     */
    private void postAd () {
        if ( NetworkUtils.isNetworkAvailable( this ) ) {
            this.showProgressDialog( false );
            // The post parser shares its simple name with the imported AdFieldsetParser used in
            // checkOverview, so it is named in full here.
            CachedCallService service = new CachedCallService<>( new com.renvarix.encuentra24.network.ad.post.AdFieldsetParser() );
            service.setCacheMaxAge( StaticResources.SERVICE_TTL_DEFAULT );
            PostAdRequest request = new PostAdRequest();
            request.setCategory( this.category.getSlug() );
            AppPreferences.getInstance().setAdAddCategory( this.category );
            request.setRegion( this.region.getSlug() );
            AppPreferences.getInstance().setAdAddRegion( this.region );
            // A location whose latitude or longitude is exactly 0.0 is left out of the request.
            if ( this.location != null && this.location.getLatitude() != 0.0 && this.location.getLongitude() != 0.0 ) {
                request.setLocation( this.location );
            }
            // Description and contact fields go into the same request, description first.
            request.addFields( this.descriptionFields );
            AppPreferences.getInstance().setAdAddDescriptionFields( this.descriptionFields );
            request.addFields( this.contactFields );
            AppPreferences.getInstance().setAdAddContactFields( this.contactFields );
            request.setTest( true );
            if ( this.photoPaths != null ) {
                request.setImages( this.photoPaths );
            }
            // The reply arrives in onCallObtained or onError, which dispatch to the UI thread.
            service.executeAsync( request, this );
        } else if ( !this.isFinishing() && !this.isStopped ) {
            String err = ResourceUtils.getString( R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO );
            String btn_text = ResourceUtils.getString( R.string.TR_INTENTAR_DE_NUEVO );
            NetworkConnectionDialog dlg = NetworkConnectionDialog.newInstance( err, btn_text );
            // Retry dismisses the dialog and runs postAd again, which checks the network once
            // more.
            dlg.setOnClickListener( view -> onRetryPost( dlg, view ) );
            dlg.show( this.getSupportFragmentManager(), "INTERNET_NO_CONNECTION" );
        }
    }

    private void onRetryPost ( NetworkConnectionDialog dialog, View view ) {
        dialog.dismiss();
        this.postAd();
    }

    /**
     * Unlike the other three calls, no cache max age is set here.
     */
    private void fetchUserInfo () {
        if ( NetworkUtils.isNetworkAvailable( this ) ) {
            // This progress dialog is dismissed by handleUserResult, checkOverview or
            // handleContactResult, depending on where the chain ends.
            this.showProgressDialog( false );
            CachedCallService service = new CachedCallService<>( new UserParser() );
            UserInfoRequest request = new UserInfoRequest();
            service.executeAsync( request, this );
        } else if ( !this.isFinishing() && !this.isStopped ) {
            String err = ResourceUtils.getString( R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO );
            String btn_text = ResourceUtils.getString( R.string.TR_INTENTAR_DE_NUEVO );
            NetworkConnectionDialog dlg = NetworkConnectionDialog.newInstance( err, btn_text );
            dlg.setOnClickListener( view -> this.onRetryUserInfo( dlg, view ) );
            dlg.show( this.getSupportFragmentManager(), "INTERNET_NO_CONNECTION" );
        }
    }

    private void onRetryUserInfo ( NetworkConnectionDialog dialog, View view ) {
        dialog.dismiss();
        this.fetchUserInfo();
    }

    /**
     * Without a category there is nothing to fetch, so the progress dialog opened by fetchUserInfo
     * is closed here and the chain ends.
     */
    private void checkOverview () {
        if ( this.category == null ) {
            this.dismissProgressDialog();
            return;
        }
        if ( NetworkUtils.isNetworkAvailable( this ) ) {
            this.showProgressDialog( false );
            CachedCallService service = new CachedCallService<>( new AdFieldsetParser() );
            service.setCacheMaxAge( StaticResources.SERVICE_TTL_DEFAULT );
            // Requests the contact fieldset for the category's fieldset. The reply is handled by
            // handleContactResult.
            AdContactFieldsetRequest request = new AdContactFieldsetRequest( this.category.getFieldset() );
            service.executeAsync( request, this );
            AnalyticsTracker.getInstance().trackEvent(
                    "PUBLISH",
                    "PUBLISH_CHECK_OVERVIEW",
                    StringUtils.nullToEmpty( this.category.getSlug() )
            );
        } else if ( !this.isFinishing() && !this.isStopped ) {
            String err = ResourceUtils.getString( R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO );
            String btn_text = ResourceUtils.getString( R.string.TR_INTENTAR_DE_NUEVO );
            NetworkConnectionDialog dlg = NetworkConnectionDialog.newInstance( err, btn_text );
            dlg.setOnClickListener( view -> this.onRetryOverview( dlg, view ) );
            dlg.show( this.getSupportFragmentManager(), "INTERNET_NO_CONNECTION" );
        }
    }

    private void onRetryOverview ( NetworkConnectionDialog dialog, View view ) {
        dialog.dismiss();
        this.checkOverview();
    }

    /**
     * Reached only after a successful post, so a category is set. The progress dialog from the
     * post stays up, and another show call is made.
     */
    private void fetchAdPlans () {
        if ( NetworkUtils.isNetworkAvailable( this ) ) {
            this.showProgressDialog( false );
            CachedCallService service = new CachedCallService<>( new AdPlansParser() );
            service.setCacheMaxAge( StaticResources.SERVICE_TTL_DEFAULT );
            AdPlanRequest request = new AdPlanRequest( this.category.getSlug(), null );
            service.executeAsync( request, this );
        } else if ( !this.isFinishing() && !this.isStopped ) {
            String err = ResourceUtils.getString( R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO );
            String btn_text = ResourceUtils.getString( R.string.TR_INTENTAR_DE_NUEVO );
            NetworkConnectionDialog dlg = NetworkConnectionDialog.newInstance( err, btn_text );
            dlg.setOnClickListener( view -> this.onRetryPlans( dlg, view ) );
            dlg.show( this.getSupportFragmentManager(), "INTERNET_NO_CONNECTION" );
        }
    }

    private void onRetryPlans ( NetworkConnectionDialog dialog, View view ) {
        dialog.dismiss();
        this.fetchAdPlans();
    }

    /**
     * Copies the user's name, email and phone into fields named f_contact, f_email and f_phone
     * when the user has non-empty values. Any other required field, or a required one of these
     * three that the user can't supply, marks the form incomplete. Fields are changed in place.
     * Example: f_contact and f_phone are required and the user has no phone, so filled is false,
     * the section is reset and the contact screen opens.
     */
    private void fillContactFromUser () {
        if ( this.contactFields == null || !LoginUtils.getInstance().isLoged() ) {
            return;
        }
        User user = LoginUtils.getInstance().getCurrentUser();
        if ( user != null ) {
            boolean filled = true;
            for ( AdField field : this.contactFields ) {
                if ( "f_contact".equals( field.getName() ) && user.getFullName() != null &&
                     !user.getFullName().isEmpty() ) {
                    field.setValue( user.getFullName() );
                } else if ( "f_email".equals( field.getName() ) && user.getEmail() != null &&
                            !user.getEmail().isEmpty() ) {
                    field.setValue( user.getEmail() );
                } else if ( "f_phone".equals( field.getName() ) && user.getPhone() != null &&
                            !user.getPhone().isEmpty() ) {
                    field.setValue( user.getPhone() );
                } else if ( field.isRequired() ) {
                    filled = false;
                }
            }
            if ( filled ) {
                this.contactSection.setContactSummary( this.contactFields );
                AppPreferences.getInstance().setAdAddContactFields( this.contactFields );
            } else {
                this.contactSection.resetSection();
                LaunchUtils.launchAddAdContact( this, this.category, this.contactFields );
            }
            // Auto-posting happens only for a complete form when the intent asked for it. Every
            // other outcome, including an incomplete form, shows the alerts instead.
            if ( filled && this.publishAd ) {
                this.nextButton.callOnClick();
            } else {
                DialogUtils.showAlerts( this, false );
            }
        }
    }

    @Override
    public void onCallObtained ( String callIdentifier, ServiceResponse response ) {
        // Each handler is posted to the UI thread because they touch views and dialogs.
        // Identifiers that match none of these four are ignored.
        if ( "SERVICE_POST_AD".equals( callIdentifier ) ) {
            this.runOnUiThread( () -> this.handlePostResult( response ) );
        } else if ( "SERVICE_GET_AD_CONTACT".equals( callIdentifier ) ) {
            this.runOnUiThread( () -> this.handleContactResult( response ) );
        } else if ( "SERVICE_GET_AD_PLAN".equals( callIdentifier ) ) {
            this.runOnUiThread( () -> this.handlePlansResult( response ) );
        } else if ( "USER_INFO".equals( callIdentifier ) ) {
            this.runOnUiThread( () -> this.handleUserResult( response ) );
        }
    }

    private void handlePostResult ( ServiceResponse response ) {
        // On success the progress dialog stays open while plans are fetched.
        if ( response.isSuccess() ) {
            this.fetchAdPlans();
        } else {
            this.nextButton.setEnabled( true );
            this.dismissProgressDialog();
            String text = null;
            if ( response.getErrors() != null ) {
                // Field errors are matched against description fields first, then contact fields.
                // erz counts the matches and stops each scan once it equals the error count.
                // Example: errors for f_title and f_email; f_title matches in description (erz 1 <
                // 2), so contact is scanned, f_email matches (erz 2) and the loop stops. The toast
                // then has two lines, each label followed by its message.
                HashMap<String, String> errors = response.getErrors();
                int erz = 0;
                StringBuilder stringBuilder = new StringBuilder();
                for ( AdField field : this.descriptionFields ) {
                    if ( errors.containsKey( field.getName() ) ) {
                        if ( stringBuilder.length() > 0 ) {
                            stringBuilder.append( '\n' );
                        }
                        stringBuilder.append( field.getLabel() ).append( ": " ).append(
                                errors.get( field.getName() ) );
                        ++erz;
                    }
                    if ( erz == errors.size() ) {
                        break;
                    }
                }
                if ( erz < errors.size() ) {
                    for ( AdField field : this.contactFields ) {
                        if ( errors.containsKey( field.getName() ) ) {
                            if ( stringBuilder.length() > 0 ) {
                                stringBuilder.append( '\n' );
                            }
                            stringBuilder.append( field.getLabel() ).append( ": " ).append(
                                    errors.get( field.getName() ) );
                            ++erz;
                        }
                        if ( erz == errors.size() ) {
                            break;
                        }
                    }
                }
                // Error keys that match no field are not shown, so if none match, the toast text
                // is empty.
                text = stringBuilder.toString();
            } else {
                // Without a field error map, the server message is used when it isn't blank;
                // otherwise a generic save-error text is shown.
                text = !StringUtils.isBlank( response.getMessage() ) ? response.getMessage() : ResourceUtils.getString( R.string.TR_ERROR_GUARDANDO_ANUNCIO );
            }
            Toast.makeText( this, text, Toast.LENGTH_SHORT ).show();
        }
    }

    private void handleContactResult ( ServiceResponse response ) {
        this.dismissProgressDialog();
        if ( response.isSuccess() && response instanceof AdFieldsetResult ) {
            // The fetched fieldset replaces any contact fields already held, then is prefilled
            // from the current user.
            this.contactFields = ( (AdFieldsetResult) response ).getFields();
            this.fillContactFromUser();
        } else {
            String title = ResourceUtils.getString( R.string.TR_TITULO_ALERTA_ERROR );
            String message = ResourceUtils.getString( R.string.TR_ERROR_OBTENIENDO_INFORMACION );
            DialogUtils.showErrorDialogWithActivityToFinish( this, title, message );
        }
    }

    private void handlePlansResult ( ServiceResponse response ) {
        if ( response.isSuccess() ) {
            if ( response instanceof AdPlanResponse ) {
                ArrayList<AdPlan> plans = ( (AdPlanResponse) response ).getPlans();
                // A successful reply that isn't an AdPlanResponse, or has null plans, neither
                // launches a screen nor dismisses the progress dialog.
                if ( plans != null ) {
                    // A single free plan skips plan selection and goes straight to the option
                    // screen. Otherwise the plans are stored and the plan chooser opens. Either
                    // way this screen finishes with the forward slide.
                    if ( plans.size() == 1 && plans.get( 0 ).isFree() ) {
                        LaunchUtils.launchAddAdOption( this, plans.get( 0 ) );
                    } else {
                        AppPreferences.getInstance().setAdAddPlans( plans );
                        LaunchUtils.launchAddAdPlan( this, plans );
                    }
                    this.finish();
                    this.overridePendingTransition( R.anim.activity_slide_in, R.anim.activity_slide_out );
                }
            }
        } else {
            this.dismissProgressDialog();
            String title = ResourceUtils.getString( R.string.TR_TITULO_ALERTA_ERROR );
            String message = ResourceUtils.getString( R.string.TR_ERROR_OBTENIENDO_INFORMACION );
            DialogUtils.showErrorDialogWithActivityToFinish( this, title, message );
        }
    }

    private void handleUserResult ( ServiceResponse response ) {
        if ( response.isSuccess() ) {
            if ( response instanceof UserResult ) {
                // On success the user returned by the server replaces the current one. The chain
                // continues to checkOverview only when that user is non-null.
                LoginUtils.getInstance().setCurrentUser( ( (UserResult) response ).getUser() );
                if ( LoginUtils.getInstance().getCurrentUser() != null ) {
                    this.checkOverview();
                } else {
                    this.dismissProgressDialog();
                }
            }
        } else {
            this.dismissProgressDialog();
            // On failure the chain still continues if a user was already stored, so an earlier
            // login can still prefill contacts.
            if ( LoginUtils.getInstance().getCurrentUser() != null ) {
                this.checkOverview();
            }
        }
    }

    @Override
    public void onError ( ServiceError error ) {
        // Every failed call, whichever of the four it was, ends up in the same handler.
        this.runOnUiThread( () -> this.handleError( error ) );
    }

    private void handleError ( ServiceError error ) {
        this.dismissProgressDialog();
        // A null error or a blank message falls back to the generic save-error text, even when the
        // failed call was not the post.
        if ( error == null || StringUtils.isBlank( error.getMessage() ) ) {
            String message = ResourceUtils.getString( R.string.TR_ERROR_GUARDANDO_ANUNCIO );
            String title = ResourceUtils.getString( R.string.TR_TITULO_ALERTA_ERROR );
            DialogUtils.showErrorDialogWithActivityToFinish( this, title, message );
        } else {
            String title = ResourceUtils.getString( R.string.TR_TITULO_ALERTA_ERROR );
            DialogUtils.showErrorDialogWithActivityToFinish( this, title, error.getMessage() );
        }
    }

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive ( Context context, Intent intent ) {
            // The redraw action rereads the draft into the sections. The check-contact action
            // reruns the whole user info, then contact fieldset chain.
            if ( "com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH".equals( intent.getAction() ) ) {
                AdAddMainActivity.this.restoreSessionState();
            } else if ( "com.renvarix.encuentra24.ACTION_CHECK_CONTACT_AD_PUBLISH".equals( intent.getAction() ) ) {
                AdAddMainActivity.this.fetchUserInfo();
            }
        }
    };

    private void registerActionReceiver () {
        // The filter lists both actions the receiver handles; any other action never reaches
        // onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.renvarix.encuentra24.ACTION_REDRAW_AD_PUBLISH" );
        intentFilter.addAction( "com.renvarix.encuentra24.ACTION_CHECK_CONTACT_AD_PUBLISH" );
        this.registerReceiver( this.actionReceiver, intentFilter );
    }

}
