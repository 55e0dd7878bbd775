/*
 * Runs the app's main screen: a banner ad, a pager of courier pages linked to a sliding tab strip,
 * a settings menu entry, and deep-link handling through Branch. The ad view is only created in a
 * runnable posted to its container, so every lifecycle method checks it for null before pausing,
 * resuming or destroying it. onNewIntent stores the new intent, so a later onStart passes that
 * intent's data to the Branch session.
 */
package net.ralnelix.rajaongkir;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.courier.BannerAdLoader;
import app.courier.CourierPagerAdapter;
import app.courier.RateDetailIntents;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MobileAds.initialize(getApplicationContext());
		adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
		// Posting defers ad creation until the container is attached and laid out, so adView stays
		// null until this runs.
		adContainer.post(new Runnable() {
			@Override
			public void run() {
				adView = new AdView(MainActivity.this);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// The borders around the ad stay hidden unless an ad actually loads.
						findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
						findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
					}
				});
				BannerAdLoader.loadBanner(adView, adContainer, MainActivity.this);
			}
		});

		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		CourierPagerAdapter pagerAdapter = new CourierPagerAdapter(getSupportFragmentManager(), this);
		viewPager.setAdapter(pagerAdapter);

		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// Every tab gets the same indicator and divider colour, since the position is
				// ignored.
				return getResources().getColor(R.color.primary_light);
			}


			@Override
			public int getDividerColor(int position) {
				return getResources().getColor(R.color.divider);
			}
		});
		slidingTabLayout.setViewPager(viewPager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflateMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// adView is still null if the activity is destroyed before the posted runnable has run.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes getIntent() in onStart read the newest deep link
		// rather than the launch intent.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleSettingsItem(item);
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A Branch session starts on every start with the current intent's data; the callback does
		// nothing when Branch reports an error.
		Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null) {
					// A missing "location" defaults to "home", which keeps the user on this
					// screen; any other value asks RateDetailIntents for a detail screen, and a
					// null intent shows the please-update message instead.
					String location = referringParams.optString("location", "home");
					if (!location.equals("home")) {
						Intent intent = RateDetailIntents.createDetailIntent(MainActivity.this, location, referringParams);
						if (intent == null) {
							Toast.makeText(MainActivity.this, getResources().getString(R.string.app_please_update_message), Toast.LENGTH_SHORT).show();
						} else {
							startActivity(intent);
						}
					}
				}
			}
		}).withData(getIntent().getData()).init();
	}

	private void inflateMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
	}

	private boolean handleSettingsItem(MenuItem item) {
		if (item.getItemId() == R.id.action_setting) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Returning false for other items lets the framework continue its own handling.
		return false;
	}

	private AdView adView;
	private FrameLayout adContainer;
}
