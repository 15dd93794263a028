package com.renvarix.encuentra24.ads.add;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.chat.utils.ChatGlide;
import com.renvarix.encuentra24.model.AdOptionItem;
import com.renvarix.encuentra24.utils.GenericUtils;

/**
 * Shows how an ad looks with a highlight option: the option's example image, name, price and
 * long description.
 */
public class AdOptionSampleActivity extends DeepLinkActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_option_sample);

        AdOptionItem item = getIntent().getParcelableExtra("EXTRA_KEY_INTENT_ADD_AD_OPTION");
        if (item == null) {
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_VER_EJEMPLO));

        ((TextView) findViewById(R.id.tv_option_title)).setText(item.getDescription());
        ((TextView) findViewById(R.id.tv_option_price)).setText(item.getFeeWithCurrencyShort());
        ((TextView) findViewById(R.id.tv_option_description)).setText(
                GenericUtils.fromHtml(StringUtils.nullToEmpty(item.getLongDescription())));
        ImageView sample = findViewById(R.id.iv_option_sample);
        ChatGlide.getForContext(this).load(item.getImage()).into(sample);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
