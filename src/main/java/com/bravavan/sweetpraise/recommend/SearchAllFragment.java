/*
 * Shows the combined search result for one keyword: a single POST fills a user list and a
 * two-column staggered grid of circle posts from the same response. The keyword comes from the
 * fragment arguments under "key" and is read in initView, before onCreateView sends the first
 * request. LoadDataLayout mirrors the request state, and its reload callback repeats the same
 * request. Tapping a user or a post opens the matching detail screen. The two header taps move to
 * the user or circle tab by checking a radio button on the hosting SearchResultActivity.
 */
package com.bravavan.sweetpraise.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragment;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.adapter.AdapterCirclePBL;
import com.bravavan.sweetpraise.adapter.AdapterSearchUser;
import com.bravavan.sweetpraise.home.CommentActivity;
import com.bravavan.sweetpraise.home.HisPageActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.SearchResultResponse;
import com.bravavan.sweetpraise.view.MyListView;
import com.bravavan.sweetpraise.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchAllFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterCirclePBL.OnItemClickListener {
    /**
     * Root of the inflated layout; the success callback looks up both empty views inside it.
     */
    private View view;
    private LoadDataLayout loadDataLayout;

    private List<SearchResultResponse.SearchUser> listUser;
    private MyListView myListView;
    private AdapterSearchUser adapterSearchUser;

    private List<SearchResultResponse.SearchCircle> listCircle;
    private MyRecyclerView myRecyclerView;
    private AdapterCirclePBL adapterCirclePBL;
    /**
     * Search keyword from the fragment arguments; empty string when the bundle has no "key".
     */
    public String keyStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guard keeps initView and the first request to one run per fragment instance; later
        // calls only hand back the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_search_all, null);
            initView(view);
            getUserDynamicList();
        }

        return view;
    }

    private void initView(View view) {
        // SearchResultActivity sets a bundle with "key" before adding this fragment, so
        // getArguments() is non-null here.
        keyStr = getArguments().getString("key", "");
        myListView = (MyListView) view.findViewById(R.id.mlv_search_result_user);
        listUser = new ArrayList<>();
        adapterSearchUser = new AdapterSearchUser(activity, listUser);
        myListView.setAdapter(adapterSearchUser);
        myListView.setOnItemClickListener(this);

        myRecyclerView = (MyRecyclerView) view.findViewById(R.id.mrv_search_result_circle);
        listCircle = new ArrayList<>();
        adapterCirclePBL = new AdapterCirclePBL(activity, listCircle);
        // The adapter reports taps by position through onClick(int), which indexes listCircle
        // directly.
        adapterCirclePBL.setOnItemClickListener(this);
        // Two columns stacked vertically, so items of different heights stagger.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new
                StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        myRecyclerView.setLayoutManager(staggeredGridLayoutManager);

        myRecyclerView.setAdapter(adapterCirclePBL);

        // Both views take this fragment as their View.OnClickListener, which BaseFragment must
        // provide, since onClick(View) below calls super.
        view.findViewById(R.id.tv_search_sll_user).setOnClickListener(this);
        view.findViewById(R.id.tv_search_sll_circle).setOnClickListener(this);

        loadDataLayout = (LoadDataLayout) view.findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int status) {
                getUserDynamicList();
            }
        });
    }

    /**
     * Sends one unpaged request. On success both lists are cleared and refilled, so repeated calls
     * such as reloads never duplicate entries.
     */
    public void getUserDynamicList() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("OP", "3010");
        dataMap.put("KEYWORDS", keyStr);
        // Unlike the user and circle tabs, this request sends no PAGE or PAGESIZE and uses its own
        // TYPE value.
        dataMap.put("TYPE", "1");
        AsynHttpRequest.httpPost(false, activity, "http://api.example:8080/qz_api/app/api/doAction", dataMap, SearchResultResponse.class, new JsonHttpRepSuccessListener<SearchResultResponse>() {
            @Override
            public void onRequestSuccess(SearchResultResponse response, String msg) {
                try {
                    // The status is set before the lists are touched, so it stays SUCCESS even if
                    // a later step throws and lands in the catch.
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    listUser.clear();
                    listCircle.clear();
                    listUser.addAll(response.USERS);
                    adapterSearchUser.notifyDataSetChanged();
                    // This runs on every success; from then on, the list view shows this view
                    // whenever the user adapter is empty.
                    myListView.setEmptyView(view.findViewById(R.id.empty));

                    listCircle.addAll(response.DYNAMICS);
                    adapterCirclePBL.notifyDataSetChanged();
                    // The circle grid has no attached empty view, so empty2 and the grid are
                    // toggled by hand. No posts shows empty2 and hides the grid; otherwise it is
                    // the reverse.
                    if (response.DYNAMICS == null || response.DYNAMICS.size() == 0) {
                        view.findViewById(R.id.empty2).setVisibility(View.VISIBLE);
                        myRecyclerView.setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.empty2).setVisibility(View.GONE);
                        myRecyclerView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String errorCode, String errorMessage) {
                // On a server-reported failure, the server's message is shown and both lists keep
                // whatever the previous success left.
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
                loadDataLayout.setErrorText(errorMessage);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // A transport-level failure, separate from onRequestFail; the reload listener set
                // in initView retries from this state.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the user through the adapter view's item lookup and opens the profile screen with
        // its USER_ID as "uid".
        SearchResultResponse.SearchUser user = (SearchResultResponse.SearchUser) parent.getItemAtPosition(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, HisPageActivity.class).putExtra("uid", user.USER_ID));
    }

    @Override
    public void onClick(int position) {
        // position comes from AdapterCirclePBL and must be within listCircle; the post's DID goes
        // to the comment screen as "did".
        SearchResultResponse.SearchCircle circle = listCircle.get(position);
        ((BaseFragmentActivity) activity).mSwipeBackHelper.forward(new Intent(activity, CommentActivity.class).putExtra("did",
                circle.DID));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Checking a radio button fires SearchResultActivity.onCheckedChanged, which swaps in the
        // user or circle fragment. Other ids pass through unchanged.
        switch (v.getId()) {
            case R.id.tv_search_sll_circle:
                SearchResultActivity.instance.rbCircle.setChecked(true);
                break;
            case R.id.tv_search_sll_user:
                SearchResultActivity.instance.rbUser.setChecked(true);
                break;
        }
    }
}
