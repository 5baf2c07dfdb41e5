/*
 * Extends ListView with a pull-down header and a load-more footer. Touch moves grow or shrink the
 * header by shifting its content's top margin. Releasing past the content's full height sets the
 * refreshing flag and calls onRefresh, and the header stays open until stopRefresh collapses it.
 * The footer is added on the first setAdapter call. It fires onLoadMore when clicked, or when a
 * scroll stops with the last position visible, and stays in the loading state until stopLoadMore.
 * The view registers itself as ListView's scroll listener and relays every scroll event to the
 * listener given to setOnScrollListener. A load-more request is refused while a refresh runs.
 */
package com.bravavan.sweetpraise.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 下拉头部超过头部高度后松手调用 onRefresh；点击底部或滑到底部停下时调用 onLoadMore。
 * 刷新头部固定占 position 0，列表项要用 getItemAtPosition 取。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Finger travel is divided by this before it changes the header height, so a 90px drag grows
     * the header by 50px.
     */
    private static final float OFFSET_RADIO = 1.8f; // 下拉阻尼

    /**
     * The caller's listener; this view stays registered with ListView itself and relays every
     * event here.
     */
    private OnScrollListener mScrollListener;
    private IXListViewListener mListViewListener;

    private LinearLayout mHeaderView;
    private View mHeaderContent;
    private TextView mHeaderHint;
    /**
     * Full height of the header content, read from its layout params. It is both the release
     * threshold and the height the header holds while refreshing.
     */
    private int mHeaderHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;

    private View mFooterView;
    private TextView mFooterHint;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    private boolean mIsFooterReady = false;

    /**
     * Raw Y of the previous touch event; -1 means no gesture baseline yet.
     */
    private float mLastY = -1;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        // Calls super because the overriding setOnScrollListener below only stores the caller's
        // listener; this keeps the view's own callbacks flowing.
        super.setOnScrollListener(this);
        LayoutInflater inflater = LayoutInflater.from(context);
        // 头部：外层高度随下拉变化，内容贴底
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.view_xlistview_header, this, false);
        mHeaderContent = mHeaderView.findViewById(R.id.layout_xlistview_header_content);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.tv_xlistview_header_hint);
        // Taken from the inflated layout params, so the header content layout must declare a fixed
        // pixel height rather than a wrap or match constant.
        mHeaderHeight = mHeaderContent.getLayoutParams().height;
        // Starts collapsed: height 0 gives a top margin of minus the full height, which pushes the
        // content out of view.
        setHeaderHeight(0);
        // The header is not selectable and holds position 0, so list rows begin at position 1.
        addHeaderView(mHeaderView, null, false);

        mFooterView = inflater.inflate(R.layout.view_xlistview_footer, this, false);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.tv_xlistview_footer_hint);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Load-more starts disabled with its hint hidden; a footer click still reaches
        // startLoadMore, which returns at once.
        setPullLoadEnable(false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 底部在第一次设置适配器时加入，保证它在最后
        if (!mIsFooterReady) {
            // The flag keeps later adapter swaps from adding a second footer, and adding it before
            // super.setAdapter lets the adapter ListView builds include it.
            mIsFooterReady = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    /**
     * 是否允许下拉刷新
     */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // Disabling hides the content but keeps its space; onTouchEvent then ignores pulls.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 是否允许加载更多
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Enabling or disabling also drops any load in progress and restores the idle hint.
        mPullLoading = false;
        mFooterHint.setText("查看更多");
        mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * 刷新完成
     */
    public void stopRefresh() {
        mPullRefreshing = false;
        mHeaderHint.setText("下拉刷新");
        // Collapses the header fully. Callers must call this after onRefresh, or further pulls and
        // load-more requests stay blocked.
        setHeaderHeight(0);
    }

    /**
     * 加载更多完成
     */
    public void stopLoadMore() {
        // Resets only when a load is running, so a stray call leaves the hint alone.
        if (mPullLoading) {
            mPullLoading = false;
            mFooterHint.setText("查看更多");
        }
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        // Negative heights clamp to 0. With 60px content, height 0 gives topMargin -60 (hidden),
        // and 90 gives +30, leaving 90px of header visible.
        lp.topMargin = Math.max(height, 0) - mHeaderHeight;
        mHeaderContent.setLayoutParams(lp);
        // Every height change, including the snap back and the collapse, is reported to a listener
        // that implements OnXScrollListener.
        if (mScrollListener instanceof OnXScrollListener) {
            ((OnXScrollListener) mScrollListener).onXScrolling(this);
        }
    }

    private int getHeaderHeight() {
        // Inverse of setHeaderHeight for heights of 0 or more: a topMargin of -60 plus 60 reads
        // back as 0.
        return ((LinearLayout.LayoutParams) mHeaderContent.getLayoutParams()).topMargin + mHeaderHeight;
    }

    private void startLoadMore() {
        // Ignored when disabled, already loading, or while a refresh runs.
        if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
            return;
        }
        mPullLoading = true;
        mFooterHint.setText("正在加载...");
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a gesture whose ACTION_DOWN never reached this method: the first move then
        // measures from its own position, with zero delta.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header follows the finger only at the top of the list. While part of it
                // shows, an upward drag can shrink it again.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // 在顶部继续下拉：拉出头部
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
                    // Past the full content height, the hint switches to release-to-refresh.
                    mHeaderHint.setText(getHeaderHeight() > mHeaderHeight ? "松开刷新数据" : "下拉刷新");
                    // Keeps the list pinned to the top while the header grows.
                    setSelection(0);
                }
                break;
            default:
                // Every action other than down and move ends the gesture here, including
                // ACTION_CANCEL. Only ACTION_UP past the threshold starts a refresh; anything else
                // collapses the header.
                mLastY = -1;
                if (!mPullRefreshing && getHeaderHeight() > 0) {
                    if (getHeaderHeight() > mHeaderHeight && ev.getAction() == MotionEvent.ACTION_UP) {
                        mPullRefreshing = true;
                        mHeaderHint.setText("正在刷新...");
                        // Shrinks a taller header back to exactly the content height, where it
                        // stays until stopRefresh.
                        setHeaderHeight(mHeaderHeight);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The event is always passed on, so the list still scrolls alongside the header handling.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滑到底部停下时自动加载更多
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * 滚动监听，头部高度变化时另外回调 onXScrolling
     */
    public interface OnXScrollListener extends OnScrollListener {
        void onXScrolling(View view);
    }

    /**
     * 刷新、加载更多回调
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
