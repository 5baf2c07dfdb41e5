/*
 * Hosts the task center: a radio group switches between three task-list fragments in one
 * container, and a header shows the user's total score fetched by getMyScore. Each fragment is
 * added the first time its tab is chosen and afterwards only hidden or shown, so each keeps its
 * view, list and paging state. onAttachFragment refills the fragment fields when the system
 * restores fragments, which lets the init methods skip adding a second copy. The new-task fragment
 * is shown first.
 */
package com.bravavan.sweetpraise.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseFragmentActivity;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.MyScoreResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务界面
 */
public class TaskListActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener {

	private TextView tvScore;
    private ImageView ivTree, ivClose;
	/**
	 * Each fragment field stays null until its tab is first chosen or the fragment is restored;
	 * the init methods and hideFragment treat null as not yet added.
	 */
	private TaskTotalFragment taskTotalFragment;
	private TaskNewFragment taskNewFragment;
	private TaskDailyFragment taskDailyFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so restored fragments reach onAttachFragment before initView
		// calls initNewFragment.
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setContentView(R.layout.activity_task_list);
		initView();
        getMyScore();
	}

	private void initView() {
		setTitles("任务中心");
		RadioGroup rg = (RadioGroup) findViewById(R.id.rg_task);
		rg.setOnCheckedChangeListener(this);
		tvScore = (TextView) findViewById(R.id.tv_task_list_score);

        ivTree = (ImageView) findViewById(R.id.iv_task_tree);
        ivClose = (ImageView) findViewById(R.id.iv_task_tree_close);
        ivTree.setOnClickListener(this);
        ivClose.setOnClickListener(this);

		// Shows the new-task tab by default; a restored instance is only shown, not added again.
		initNewFragment();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 重建时把恢复的Fragment放回字段，免得再添加一份
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The null checks keep the first instance of each type that attaches.
		if (fragment instanceof TaskNewFragment && taskNewFragment == null) {
			taskNewFragment = (TaskNewFragment) fragment;
		} else if (fragment instanceof TaskDailyFragment && taskDailyFragment == null) {
			taskDailyFragment = (TaskDailyFragment) fragment;
		} else if (fragment instanceof TaskTotalFragment && taskTotalFragment == null) {
			taskTotalFragment = (TaskTotalFragment) fragment;
		}
	}

    /**
     * 获取我的总积分
     */
    public void getMyScore() {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "2033");

        // Only the success path updates the score; a failed or unreachable request leaves the
        // label unchanged.
        AsynHttpRequest.httpPost(false, TaskListActivity.this, "http://api.host.example:8080/qz_api/app/api/doAction", params, MyScoreResponse.class, new JsonHttpRepSuccessListener<MyScoreResponse>() {
            @Override
            public void onRequestSuccess(MyScoreResponse response, String msg) {
                try {
                    tvScore.setText(String.valueOf(response.INTEGRAL));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String errorString) {

            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {

            }
        });
    }

	private void initNewFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fTransaction = fm.beginTransaction();
		// Added only once; later calls reuse the same instance.
		if (taskNewFragment == null) {
			taskNewFragment = new TaskNewFragment();
			fTransaction.add(R.id.layout_task, taskNewFragment);
		}
		// Every existing fragment is hidden, this one included, and the show that follows in the
		// same transaction leaves only this one visible.
		hideFragment(fTransaction);
		fTransaction.show(taskNewFragment);
		fTransaction.commit();
	}

	private void initDailyFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fTransaction = fm.beginTransaction();
		if (taskDailyFragment == null) {
			taskDailyFragment = new TaskDailyFragment();
			fTransaction.add(R.id.layout_task, taskDailyFragment);
		}
		hideFragment(fTransaction);
		fTransaction.show(taskDailyFragment);
		fTransaction.commit();
	}

	private void initTotalFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fTransaction = fm.beginTransaction();
		if (taskTotalFragment == null) {
			taskTotalFragment = new TaskTotalFragment();
			fTransaction.add(R.id.layout_task, taskTotalFragment);
		}
		hideFragment(fTransaction);
		fTransaction.show(taskTotalFragment);
		fTransaction.commit();
	}

	/**
	 * Fields that are still null, tabs never opened, are skipped.
	 */
	private void hideFragment(FragmentTransaction fTransaction) {
		if (taskNewFragment != null)
			fTransaction.hide(taskNewFragment);
		if (taskDailyFragment != null)
			fTransaction.hide(taskDailyFragment);
		if (taskTotalFragment != null)
			fTransaction.hide(taskTotalFragment);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_task_daily:
			initDailyFragment();
			break;
		case R.id.rb_task_new:
			initNewFragment();
			break;
		case R.id.rb_task_total:
			initTotalFragment();
			break;

		// Any other checked id is ignored.
		default:
			break;
		}
	}

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_task_tree:
                mSwipeBackHelper.forward(new Intent(this, TreeComposeActivity.class));
                break;
            case R.id.iv_task_tree_close:
                // Hides both the image and its close button; nothing in this class shows them
                // again.
                ivTree.setVisibility(View.GONE);
                ivClose.setVisibility(View.GONE);
                break;
        }

    }
}
