/*
 * Shows a list of ServerInfo apps as a horizontally paged grid of icon-and-label buttons, with a
 * row of radio buttons underneath that marks the current page. The grid size depends on the view's
 * laid-out size, so nothing is drawn before the first layout. onLayout picks the column count and
 * icon size from the width, configure derives the rows from the pager height, and apps passed to
 * setApps earlier wait as a pending render. Each page is built as a fresh grid from a slice of the
 * list, and a shared touch listener animates presses and reports clicks to OnAppClickListener.
 */
package net.meldemex.app.vpn.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import net.meldemex.app.vpn.server.ServerInfo;
import net.meldemex.app.zerovpp.R;
import net.meldemex.lib.net.AppUtils;

/**
 * 支持分页、下方带分页指示器的App按钮视图
 */
public class AppPagerView extends LinearLayout {


    private ViewPager viewPager;

    private RadioGroup indicatorGroup;

    //数据
    private AppPagerAdapter pagerAdapter;


    /**
     * onLayout gives each column at least twice this many dp, which is 96 dp at the default.
     */
    private int itemWidthDp = 48;


    /**
     * Added, in dp, to the icon size to get the height of one row in configure.
     */
    private int itemHeightDp = 48;


    /**
     * Label size in sp; the label is also given a fixed height of three times this value in dp.
     */
    private int textSizeSp = 12;

    private int disabledTextColor = Color.GRAY;

    /**
     * Pinned apps use enabledTextColor and the rest use disabledTextColor; both are read each time
     * a cell is bound.
     */
    private int enabledTextColor = Color.WHITE;

    /**
     * Button drawable for each indicator; createPageIndicator reads it, so it must be set before
     * pages are rendered.
     */
    private int pagerIndicatorRes;

    /**
     * Drawn in front of the fallback background for apps that are neither installed nor pinned.
     */
    private int notInstalledDrawableRes;

    private PressTouchListener touchListener;

    private OnAppClickListener clickListener;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Page positions start at 0 but indicator ids start at 1, hence the +1.
            indicatorGroup.check(position + 1);
        }

    };

    public AppPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // In the layout editor none of the children or helpers are built, so pagerAdapter stays
        // null and onLayout does nothing.
        if (!isInEditMode()) {
            touchListener = new PressTouchListener();
            pagerAdapter = new AppPagerAdapter();
            viewPager = new ViewPager(context);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageChangeListener);
            LinearLayout.LayoutParams viewPagerLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
            // Zero height with a weight lets the pager take all the height left after the
            // indicator's wrap_content row.
            viewPagerLp.weight = 100;
            addView(viewPager, viewPagerLp);
            //添加分页指示器容器
            indicatorGroup = new RadioGroup(context);
            indicatorGroup.setGravity(Gravity.CENTER);
            indicatorGroup.setOrientation(HORIZONTAL);
            // The indicator group and its buttons are disabled, so it only shows the current page.
            indicatorGroup.setEnabled(false);
            LinearLayout.LayoutParams rbGroupLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(indicatorGroup, rbGroupLp);
        }
    }

    public void setOnClickAppListener(OnAppClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Geometry is computed only while the adapter is not ready, and only on a real size change
        // with non-zero width and height. If configure still leaves the adapter not ready, a later
        // size change retries.
        if (pagerAdapter != null && !pagerAdapter.isReady() && changed
                && (r - l) > 0 && (b - t) > 0) {
            int visibleWidth = itemWidthDp;
            //宽度(dp)
            final int width = (int) ((r - l) / getResources().getDisplayMetrics().density);
            // At 400 dp wide: 400 / 96 gives 4 columns, and the leftover 400 % 96 = 16 is spread
            // as 16 / 4 = 4 per column, half of which widens the icon to 50 dp. At 360 dp: 3
            // columns, 72 / 3 = 24, so 48 + 12 = 60 dp, right at the cap.
            final int columnCount = width / (visibleWidth * 2);
            // Below 96 dp no column fits, configure is skipped and the adapter stays not ready.
            if (columnCount != 0) {
                final int extraWidth = (width % (visibleWidth * 2)) / columnCount;
                visibleWidth = visibleWidth + extraWidth / 2;
                if (visibleWidth > 60) {
                    //图标过大时限制一下
                    visibleWidth = 60;
                }
                pagerAdapter.configure(columnCount,
                        AppUtils.dpToPx(getContext(), visibleWidth));
            }
        }
    }

    public void setApps(List<ServerInfo> apps) {
        // Before the grid geometry is known the list is only stored and marked pending; configure
        // renders it later.
        pagerAdapter.submitApps(apps);
    }

    /**
     * 设置按钮文字的颜色
     *
     * @param enabledColor  pinned 项的文字颜色
     * @param disabledColor 其余项的文字颜色
     */
    public void setTextColors(int enabledColor, int disabledColor) {
        this.disabledTextColor = disabledColor;
        this.enabledTextColor = enabledColor;
    }

    public void setPagerIndicator(int pagerIndicatorRes) {
        this.pagerIndicatorRes = pagerIndicatorRes;
    }

    public void setNotInstalledAppDrawableRes(int notInstalledDrawableRes) {
        this.notInstalledDrawableRes = notInstalledDrawableRes;
    }

    public Animation getAppPressAni() {
        // Shrinks the view to 70% around its centre in 100 ms. fillAfter holds the shrunk size
        // until getAppReleaseAni scales it back from 70% to 100%. A new animation is built on each
        // call.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    public Animation getAppReleaseAni() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    /**
     * 单页中按钮项的适配器
     */
    private class AppButtonAdapter extends BaseAdapter {

        /**
         * The slice of apps shown on one page, as handed over by instantiateItem through
         * createPage.
         */
        private List<ServerInfo> apps;

        //图标大小
        private int iconSize = 0;

        public AppButtonAdapter(List<ServerInfo> apps) {
            this.apps = apps;
        }

        public void setIconSize(int iconSize) {
            this.iconSize = iconSize;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used, because fillGrid calls getView directly by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // fillGrid always passes a null convertView, so every cell is built here, with its
            // holder stored as the tag for the touch listener.
            if (convertView == null) {
                LinearLayout container = new LinearLayout(getContext());
                container.setGravity(Gravity.CENTER);
                container.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                ImageView iconView = new ImageView(getContext());
                iconView.setLayoutParams(iconLp);
                iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                container.addView(iconView);
                // Three times the text size, e.g. 36 dp at 12 sp, so every cell has the same label
                // height whatever its title.
                int textViewHeight = AppUtils.dpToPx(getContext(), (textSizeSp * 3));
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, textViewHeight);
                textLp.topMargin = AppUtils.dpToPx(getContext(), 4);
                TextView titleView = new TextView(getContext());
                titleView.setTextSize(textSizeSp);
                titleView.setGravity(Gravity.CENTER_HORIZONTAL);
                titleView.setLayoutParams(textLp);
                container.addView(titleView);
                convertView = container;
                if (touchListener != null) {
                    convertView.setOnTouchListener(touchListener);
                }
                AppViewHolder holder = new AppViewHolder();
                holder.icon = iconView;
                holder.label = titleView;
                convertView.setTag(holder);
            }
            AppViewHolder holder = (AppViewHolder) convertView.getTag();
            holder.app = apps.get(position);
            PackageManager packageManager = getContext().getPackageManager();
            Drawable bg = null;
            try {
                // An installed app shows its own icon as the background, with a transparent
                // foreground over it.
                bg = packageManager.getApplicationIcon(holder.app.packageName);
                holder.icon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (PackageManager.NameNotFoundException e) {
                if (holder.app.iconUrl.startsWith("assets://")) {
                    String assetFile = holder.app.iconUrl.substring(9);
                    try {
                        bg = AppUtils.loadAssetDrawable(getContext(), assetFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    bg = getContext().getResources().getDrawable(R.drawable.ic_not_install);
                }
                // Pinned apps show only the background; the others also get the not-installed
                // overlay as foreground.
                if (!holder.app.pinned) {
                    holder.icon.setImageResource(notInstalledDrawableRes);
                }
            }
            holder.icon.setBackgroundDrawable(bg);
            holder.label.setText(holder.app.title);
            holder.label.setTextColor(holder.app.pinned ? enabledTextColor : disabledTextColor);
            return convertView;
        }
    }

    /**
     * 单页的网格布局
     */
    private class AppRowLayout extends LinearLayout {

        private int rows;

        private int columns;


        public AppRowLayout(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
        }

        private void setColumns(int columns) {
            this.columns = columns;
        }

        private void setRows(int rows) {
            this.rows = rows;
        }

        /**
         * Rebuilds the page as rows × columns cells, filled row by row: cell (i, j) shows item i *
         * columns + j, so with 3 columns the second row's last cell is item 5. Positions past the
         * adapter's count get empty Views, so the last page keeps the same column widths. Width 0
         * with weight 1 splits each row evenly, and height 0 with weight 1 splits the page between
         * the rows.
         */
        private void fillGrid(BaseAdapter adapter) {
            removeAllViews();
            for (int i = 0; i < rows; i++) {
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                for (int j = 0; j < columns; j++) {
                    int pos = i * columns + j;
                    View child = null;
                    if (pos >= adapter.getCount()) {
                        child = new View(getContext());
                    } else {
                        child = adapter.getView(pos, null, null);
                    }
                    LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    childLp.weight = 1;
                    row.addView(child, childLp);
                }
                //加到分页中
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                lp.weight = 1;
                addView(row, lp);
            }
        }
    }

    /**
     * 分页适配器
     */
    private class AppPagerAdapter extends PagerAdapter {

        private List<ServerInfo> apps;

        /**
         * Runs the deferred refresh and the indicator check on the thread that built the view.
         */
        private Handler handler = new Handler();


        /**
         * 行数
         */
        private int rowCount = 0;

        /**
         * 列数
         */
        private int columnCount = 0;

        /**
         * 图标大小
         */
        private int iconSizePx = 0;

        /**
         * 页数
         */
        private int pageCount = 0;

        /**
         * 单页项个数
         */
        private int itemsPerPage = 0;

        /**
         * 是否有数据未渲染到界面
         */
        private boolean pendingRender;

        /**
         * Re-submits the stored list once configure has made the adapter ready, performing the
         * render that submitApps deferred.
         */
        private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                submitApps(apps);
            }
        };

        /**
         * 是否已完成行列数和图标大小的计算
         */
        public boolean isReady() {
            // All three values must be positive; a pager shorter than one row yields rowCount 0,
            // so the adapter stays not ready.
            return columnCount > 0 && rowCount > 0 && iconSizePx > 0;
        }

        /**
         * 设置列数和图标大小，并据此计算行数
         */
        public void configure(int columns, int iconSizePx) {
            this.columnCount = columns;
            this.iconSizePx = iconSizePx;
            // Rows are the pager height divided by one row's height, which is the icon plus
            // itemHeightDp. At density 2, an 800 px pager with 120 px icons gives 800 / (96 + 120)
            // = 3 rows, and with 3 columns that is 9 items per page. onLayout calls this after
            // super.onLayout, so the pager already has its height.
            this.rowCount = viewPager.getHeight() / (AppUtils.dpToPx(getContext(), itemHeightDp) + iconSizePx);
            this.itemsPerPage = rowCount * columnCount;
            if (pendingRender) {
                // Posted so the render runs after the current layout pass instead of adding views
                // during it.
                handler.post(refreshRunnable);
            }
        }

        /**
         * 提交数据并刷新视图
         */
        public void submitApps(List<ServerInfo> apps) {
            this.apps = apps;
            if (isReady()) {
                renderPages();
                pendingRender = false;
            } else {
                pendingRender = true;
            }
        }

        /**
         * 渲染各扇页
         */
        private void renderPages() {
            // Ceiling division: 20 apps at 9 per page give 2 + 1 = 3 pages, and an empty list
            // gives 0. isReady guarantees that itemsPerPage is positive.
            pageCount = apps.size() / itemsPerPage + (apps.size() % itemsPerPage > 0 ? 1 : 0);
            // A checked id equals the 1-based page number. It is -1 when nothing is checked, which
            // falls back to page 1 below.
            int lastSelectedPage = indicatorGroup.getCheckedRadioButtonId();
            indicatorGroup.removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                indicatorGroup.addView(createPageIndicator(i + 1));
            }
            if (pageCount > 0) {
                // Clamps when the list has shrunk, e.g. page 4 was checked and now only 3 pages
                // exist.
                if (lastSelectedPage > pageCount) {
                    //恢复上次位置
                    lastSelectedPage = pageCount;
                }
                handler.postDelayed(new CheckRadioRunnable(lastSelectedPage <= 0 ? 1 : lastSelectedPage), 300);
            }
            // INVISIBLE rather than GONE keeps the indicator's space, so the pager's height does
            // not change with the page count.
            indicatorGroup.setVisibility(pageCount > 1 ? VISIBLE : INVISIBLE);
            // getItemPosition returns POSITION_NONE (-2), so this makes ViewPager drop and rebuild
            // every page with the new slices.
            notifyDataSetChanged();
        }

        private class CheckRadioRunnable implements Runnable {

            private int pageIndex;

            public CheckRadioRunnable(int pageIndex) {
                this.pageIndex = pageIndex;
            }

            @Override
            public void run() {
                if (indicatorGroup != null) {
                    // RadioGroup ignores a check of the id that is already checked, so clearing
                    // first makes check(pageIndex) register as a change every time. Only the
                    // indicator is updated here, not the pager.
                    indicatorGroup.check(-1);
                    indicatorGroup.check(pageIndex);
                }
            }
        }

        /**
         * 创建一个分页指示器
         */
        private View createPageIndicator(int i) {
            RadioButton button = new RadioButton(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setButtonDrawable(pagerIndicatorRes);
            button.setEnabled(false);
            // The id is the 1-based page number, which matches the +1 in pageChangeListener and
            // the id lookup in renderPages.
            button.setId(i);
            return button;
        }

        /**
         * 分页创建
         */
        private View createPage(List<ServerInfo> list) {
            AppButtonAdapter adapter = new AppButtonAdapter(list);
            adapter.setIconSize(iconSizePx);
            AppRowLayout row = new AppRowLayout(getContext());
            row.setGravity(Gravity.CENTER);
            row.setColumns(columnCount);
            row.setRows(rowCount);
            row.fillGrid(adapter);
            return row;
        }

        @Override
        public int getItemPosition(Object object) {
            //强制refresh
            return -2;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page 2 with 9 items per page covers items 18 to 26. endIndex is clamped to the list
            // size, so with 20 apps that page holds items 18 and 19.
            int index = position * itemsPerPage;
            int endIndex = index + itemsPerPage;
            View page = createPage(apps.subList(index, endIndex > apps.size() ? apps.size() : endIndex));
            container.addView(page);
            return page;
        }
    }

    private class PressTouchListener implements OnTouchListener {
        private boolean pressed = false;
        private float downX = 0;
        private float downY = 0;
        private float touchSlop = AppUtils.dpToPx(getContext(), 5);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event is consumed by returning true, so the view's own onTouchEvent never
            // runs; the click is raised here through performClick and the listener instead.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (!pressed) {
                        downX = event.getX();
                        downY = event.getY();
                        v.startAnimation(getAppPressAni());
                        pressed = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (pressed) {
                        v.startAnimation(getAppReleaseAni());
                        v.performClick();
                        pressed = false;
                        if (clickListener != null) {
                            // The tag is the AppViewHolder set in getView, and this listener is
                            // attached only to those cells.
                            AppViewHolder holder = (AppViewHolder) v.getTag();
                            clickListener.onAppClick(holder.app);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Moving farther than the slop on either axis, such as a swipe to the next
                    // page, cancels the press. The icon scales back, and the later UP no longer
                    // counts as a click.
                    if (pressed && (Math.abs(event.getX() - downX) > touchSlop
                            || Math.abs(event.getY() - downY) > touchSlop)) {
                        v.startAnimation(getAppReleaseAni());
                        pressed = false;
                    }
                    break;
                }
                default: {
                    // Any other action, notably CANCEL when a parent takes over the gesture,
                    // restores the icon without a click.
                    if (pressed) {
                        v.startAnimation(getAppReleaseAni());
                        pressed = false;
                    }
                    break;
                }
            }
            return true;
        }
    }


    /**
     * Attached as each cell's tag; app is rebound on every getView call and read on release.
     */
    private class AppViewHolder {
        ImageView icon;

        TextView label;

        ServerInfo app;

    }

    public interface OnAppClickListener {
        public void onAppClick(ServerInfo app);
    }
}
