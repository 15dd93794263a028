/*
 * Shows the plans of one ad category as radio-button rows, with the user's current plan named at
 * the top and an HTML info box below. Its arguments carry the member's plan code and the
 * category's plans. The host activity must implement PlanCallback, and selections, the category
 * slug and an expired-plan notice are reported to it. Rows are built once per view: in
 * onCreateView on a fresh start, or in onViewStateRestored after a restore, and setCurrentPlan
 * clears and rebuilds them. The info box comes from an asynchronous cached service call whose
 * result is posted back to the UI thread.
 */
package com.renvarix.encuentra24.profile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.CategoryUserPlans;
import com.renvarix.encuentra24.model.UserPlan;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

public class PlanSelectionFragment extends Fragment implements CallListener {

    private static final String EXTRA_KEY_INTENT_MEMBER_PLAN = "EXTRA_KEY_INTENT_MEMBER_PLAN";
    private static final String EXTRA_KEY_INTENT_AD_PLAN_LIST = "EXTRA_KEY_INTENT_AD_PLAN_LIST";

    private PlanCallback mCallback;

    /**
     * Plan code of the member's own plan. It is compared against each UserPlan.getPlan() and
     * replaced by setCurrentPlan.
     */
    private String memberPlan;
    private CategoryUserPlans categoryUserPlans;

    private TextView tvCurrentPlan;
    private LinearLayout llPlansContainer;
    private WebView contentBox;

    public interface PlanCallback {
        UserPlan getCurrentPlan();

        void selectPlan(UserPlan userPlan);

        void selectPlanWithButton(UserPlan userPlan, AppCompatRadioButton radioButton);

        void saveCategorySlug(String categorySlug);

        void onPlanExpired();
    }

    /**
     * Both values go into the arguments bundle, so onCreate can read them back after the fragment
     * is recreated.
     */
    public static PlanSelectionFragment newInstance(String memberPlan, CategoryUserPlans categoryUserPlans) {
        PlanSelectionFragment fragment = new PlanSelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_INTENT_MEMBER_PLAN, memberPlan);
        bundle.putParcelable(EXTRA_KEY_INTENT_AD_PLAN_LIST, categoryUserPlans);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        memberPlan = getArguments().getString(EXTRA_KEY_INTENT_MEMBER_PLAN);
        categoryUserPlans = getArguments().getParcelable(EXTRA_KEY_INTENT_AD_PLAN_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_plan_selection, container, false);

        ImageView ivPlanCategory = root.findViewById(R.id.iv_plan_category);
        Category category = Encuentra24Application.getInstance().getCategory(categoryUserPlans.getCategorySlug());
        if (category != null) {
            ivPlanCategory.setImageResource(category.getImageResource());
        }
        tvCurrentPlan = root.findViewById(R.id.tv_current_plan);
        // Fills the format string with the current plan's display name, or with the raw plan code
        // when no category plan matches.
        tvCurrentPlan.setText(String.format(ResourceUtils.getString(R.string.TR_ACTUAL_PLAN), getUserCurrentPlan()));
        TextView tvPlanDuration = root.findViewById(R.id.tv_plan_duration);
        tvPlanDuration.setText(ResourceUtils.getString(R.string.TR_PLAN_30_DIAS));

        llPlansContainer = root.findViewById(R.id.ll_plans_container);

        // With saved state the rows are built in onViewStateRestored instead, so only one of the
        // two paths adds them.
        if (savedInstanceState == null) {
            setCategoryPlans();
        }

        contentBox = root.findViewById(R.id.content_box);
        // A fully transparent background, no clicks and no focus keep the HTML as passive content
        // inside the layout.
        contentBox.setBackgroundColor(0x00000000);
        contentBox.setClickable(false);
        contentBox.clearFocus();
        contentBox.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        contentBox.getSettings().setDefaultTextEncodingName("utf-8");

        launchContentBoxService();

        return root;
    }

    private void launchContentBoxService() {
        CachedCallService service = new CachedCallService<>(new ContentBoxParser());
        // The content box may come from cache for up to one day.
        service.setCacheMaxAge(StaticResources.SERVICE_TTL_24H);
        // The response is delivered to onCallObtained on this fragment.
        service.executeAsync(new ContentBoxRequest("content_publish_info_options_mobile"), this);
    }

    @Override
    public void onError(ServiceError error) {

    }

    @Override
    public void onCallObtained(String callerName, ServiceResponse serviceResponse) {
        // Only a successful content box response is shown; any other result leaves the WebView as
        // it is.
        if ("CONTENT_BOX".equals(callerName)) {
            if (serviceResponse.isSuccess()) {
                if (serviceResponse instanceof ContentBoxResponse) {
                    // The WebView must be touched on the UI thread, so the load is posted there.
                    // It is skipped when the fragment has no activity.
                    if (getActivity()!= null){
                        getActivity().runOnUiThread(() ->{
                            // Loads the HTML with an empty base URL and an HTML mime type that
                            // declares utf-8.
                            contentBox.loadDataWithBaseURL("",
                                ((ContentBoxResponse) serviceResponse).getContent(),
                                "text/html; charset=utf-8", null,
                                null);
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Counterpart to the check in onCreateView: after a restore the rows are built here, once
        // the view hierarchy exists.
        if (savedInstanceState != null) {
            setCategoryPlans();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement PlanCallback; otherwise attaching fails with a
            // ClassCastException that names the context.
            mCallback = (PlanCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    /**
     * Scans the category plans and returns the display name of the first one whose code equals
     * memberPlan. If none matches, the code itself is returned, so the label still shows
     * something.
     */
    private String getUserCurrentPlan() {
        String userCurrentPlan = memberPlan;
        for (UserPlan userPlan : categoryUserPlans.getCategoryPlans()) {
            if (userPlan.getPlan().equals(memberPlan)) {
                userCurrentPlan = userPlan.getName();
                break;
            }
        }
        return userCurrentPlan;
    }

    private void setCategoryPlans() {
        boolean first = true;
        // ColorStateList uses the first entry whose states match, so order matters. Disabled is
        // tested before checked, which gives the locked member plan the green_selected tint even
        // while it is checked. The empty set comes last and matches every remaining state with the
        // checkbox color.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{} // default
        };
        int[] colors = new int[]{
                ContextCompat.getColor(Encuentra24Application.getInstance(), R.color.green_selected),
                ContextCompat.getColor(Encuentra24Application.getInstance(), R.color.accent),
                ContextCompat.getColor(Encuentra24Application.getInstance(), R.color.checkbox)
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        for (UserPlan userPlan : categoryUserPlans.getCategoryPlans()) {
            // A separator goes before every row except the first, so 3 plans give plan, separator,
            // plan, separator, plan.
            if (!first) {
                View itemView = LayoutInflater.from(llPlansContainer.getContext()).inflate(R.layout.item_ad_plan_separator, llPlansContainer, false);
                llPlansContainer.addView(itemView);
            } else {
                first = false;
            }
            View itemView = LayoutInflater.from(llPlansContainer.getContext()).inflate(R.layout.item_plan_selection, llPlansContainer, false);

            final AppCompatRadioButton radioButton = itemView.findViewById(R.id.rb_item_plan);
            radioButton.setSupportButtonTintList(colorStateList);
            TextView tvItemName = itemView.findViewById(R.id.tv_plan_name);
            tvItemName.setText(userPlan.getName());
            TextView tvItemDescription = itemView.findViewById(R.id.tv_plan_description);
            tvItemDescription.setText(GenericUtils.fromHtml(userPlan.getDescription()));
            TextView tvItemPrice = itemView.findViewById(R.id.tv_item_price);
            tvItemPrice.setText(userPlan.getFeeWithCurrency());
            // Tapping anywhere on the row checks its radio button and hands both the plan and the
            // button to the host.
            itemView.setOnClickListener(view -> {
                radioButton.setChecked(true);
                mCallback.selectPlanWithButton(userPlan, radioButton);
            });
            // If the host already holds a selected plan with the same code, the row's click
            // listener is run to restore that selection; every other row starts unchecked.
            if (mCallback.getCurrentPlan() != null && mCallback.getCurrentPlan().getPlan().equals(userPlan.getPlan())) {
                itemView.callOnClick();
            } else {
                radioButton.setChecked(false);
            }
            // The member's own plan row is checked and reported through every selection callback,
            // together with the category slug; memberPlan must be non-null here. While the user's
            // plan is not expired the button is disabled, locking the choice; otherwise the host
            // is told the plan expired.
            if (memberPlan.equals(userPlan.getPlan())) {
                mCallback.saveCategorySlug(categoryUserPlans.getCategorySlug());
                radioButton.setChecked(true);
                mCallback.selectPlan(userPlan);
                mCallback.selectPlanWithButton(userPlan, radioButton);
                if (!LoginUtils.getInstance().getCurrentUser().isExpired()) {
                    radioButton.setEnabled(false);
                } else {
                    mCallback.onPlanExpired();
                }
            }
            llPlansContainer.addView(itemView);
        }
    }

    /**
     * Needs the view to exist, since it writes to tvCurrentPlan and llPlansContainer. Removing all
     * rows before rebuilding keeps the list from doubling and moves the locked, checked row to the
     * new plan.
     */
    public void setCurrentPlan(UserPlan userPlan) {
        tvCurrentPlan.setText(String.format(ResourceUtils.getString(R.string.TR_ACTUAL_PLAN), userPlan.getName()));
        memberPlan = userPlan.getPlan();
        llPlansContainer.removeAllViews();
        setCategoryPlans();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from the WebView each time the fragment resumes, matching the clearFocus
        // done during view setup.
        contentBox.clearFocus();
    }
}
