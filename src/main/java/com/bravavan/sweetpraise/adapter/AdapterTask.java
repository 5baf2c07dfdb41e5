/*
 * Backs a task list with a title, a reward text and a status button whose label and background
 * both come from CSTATE and SENDTYPE. Only a task in state 1 reacts to a tap, by posting a claim
 * request. On success the item moves to state 2, its button is updated at once and the list is
 * redrawn.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.SubmitResponse;
import com.bravavan.sweetpraise.response.TaskListResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterTask extends BaseAdapter {
	private List<TaskListResponse> list;
	private LayoutInflater inflater;
	private Context context;

	public AdapterTask(Context c, List<TaskListResponse> l) {
		context = c;
		inflater = LayoutInflater.from(context);
		list = l;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TaskListResponse getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_task, null);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_adapter_task_title);
			holder.tvReward = (TextView) convertView.findViewById(R.id.tv_adapter_task_reward);
			holder.btnStatus = (Button) convertView.findViewById(R.id.btn_adapter_task_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final TaskListResponse data = getItem(position);
		holder.tvTitle.setText(data.TITLE);
		holder.tvReward.setText(data.CONTENT);
		// Text and background come from the same two fields through the helpers below, so they
		// match for any given state.
		holder.btnStatus.setText(getTaskStatus(data.CSTATE, data.SENDTYPE));
		holder.btnStatus.setBackgroundResource(getTaskBtnBg(data.CSTATE, data.SENDTYPE));
		holder.btnStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps in any other state do nothing, so once a claim has succeeded and set state
				// 2, later taps are ignored.
				if(data.CSTATE==1)
					getReward(data,holder);
			}
		});
		return convertView;
	}

	/**
	 * Posts the claim with the system task id and the user task id. On success the server's
	 * message is toasted and CSTATE is set to 2. The holder's button is changed directly for
	 * immediate feedback, and notifyDataSetChanged then rebinds every row through getTaskStatus
	 * and getTaskBtnBg.
	 */
	private void getReward(final TaskListResponse data, final ViewHolder holder) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("OP", "5031");
		map.put("TID", data.SYS_TASK_ID);
		map.put("UTID", data.USER_SYS_TASK_ID);
		AsynHttpRequest.httpPost(false, context, "http://app.server.example:8080/qz_api/app/api/doAction", map,
				SubmitResponse.class, new JsonHttpRepSuccessListener<SubmitResponse>() {
					@Override
					public void onRequestSuccess(SubmitResponse s, String msg) {
						try {

							Utils.showToast(context, msg);
							data.CSTATE=2;
							holder.btnStatus.setText("已领取");
							holder.btnStatus.setBackgroundResource(getTaskBtnBg(data.CSTATE, data.SENDTYPE));
							notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFail(String code, String message) {
						Utils.showToast(context, message);
					}
				}, new JsonHttpRepFailListener() {
					@Override
					public void onError(boolean isTimeout, int statusCode, byte[] responseBody,
										Map<String, String> headers) {
						Utils.showToast(context, "请求失败或解析数据错误");
					}
				});
	}

	/**
	 * State 0 gives yellow and state 1 gives green. State 2 gives red when SENDTYPE is 0 and grey
	 * for any other type. An unknown state returns 0, which clears the background.
	 */
	private int getTaskBtnBg(int taskStatus, int taskType) {
		if (taskStatus == 0)//未完成
			return R.drawable.five_yellow_bg;
		else if (taskStatus == 1)//领取
			return R.drawable.five_green_bg;
		else if (taskStatus == 2) {//已完成
			if (taskType == 0)
				return R.drawable.five_red_bg;
			else
				return R.drawable.five_gray_bg;
		}
		return 0;
	}

	/**
	 * Follows the same case split as getTaskBtnBg but returns the label for each state. An unknown
	 * state gives an empty label.
	 */
	private String getTaskStatus(int taskStatus, int taskType) {
		if (taskStatus == 0)//未完成
			return "未完成";
		else if (taskStatus == 1)//领取
			return "领取";
		else if (taskStatus == 2) {//已完成
			if (taskType == 0)
				return "已完成";
			else
				return "已领取";
		}
		return "";
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvReward;
		Button btnStatus;
	}

}
