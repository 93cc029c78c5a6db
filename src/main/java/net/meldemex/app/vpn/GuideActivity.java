/*
 * Shows a four-page onboarding pager, three images then a page with a close control, and keeps an
 * indicator image in step with the current page. The menu key is swallowed and back does nothing,
 * so closing the last page is the only way out.
 */
package net.meldemex.app.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.meldemex.app.zerovpp.R;

public class GuideActivity extends Activity {

	private ImageView indicatorView;
	private View[] pageViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		// Pages are built once and reused; the adapter adds and removes these same view instances.
		pageViews = new View[4];
		pageViews[0] = createPageImage(R.drawable.guide_step1);
		pageViews[1] = createPageImage(R.drawable.guide_step2);
		pageViews[2] = createPageImage(R.drawable.guide_step3);
		// The close control on this page is the screen's only exit.
		pageViews[3] = getLayoutInflater().inflate(R.layout.fragment_guide, null);
		pageViews[3].findViewById(R.id.textViewClose).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		indicatorView = (ImageView) findViewById(R.id.imageViewStepInd);
		ViewPager stepsPager = (ViewPager) findViewById(R.id.viewPagerStep);
		stepsPager.setAdapter(pagerAdapter);
		stepsPager.addOnPageChangeListener(pageChangeListener);
	}

	private ImageView createPageImage(int resId) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(resId);
		return imageView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The indicator drawable is expected to change its picture with the level, 0 to 3.
			indicatorView.setImageLevel(position);
		}
	};

	private PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return pageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, so identity comparison suffices.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews[position]);
			return pageViews[position];
		}
	};
}
