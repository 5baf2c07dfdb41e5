/*
 * Runs the beginner quiz: it loads the questions, shows one at a time with its options in a list,
 * and advances only on a correct pick. getAnswerList fills list and calls freshAnswer, which
 * copies the current question's options into listOptions, the list the adapter was built on, and
 * updates the title and footer. onItemClick moves index forward and, after the last question,
 * submitOver reports completion, sets RESULT_OK and finishes. LoadDataLayout shows the loading,
 * error and no-network states, and its reload retries the fetch.
 */
package com.bravavan.sweetpraise.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ganxin.library.LoadDataLayout;
import com.bravavan.sweetpraise.App;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseActivity;
import com.bravavan.sweetpraise.adapter.AdapterAnswer;
import com.bravavan.sweetpraise.net.AsynHttpRequest;
import com.bravavan.sweetpraise.net.JsonHttpRepFailListener;
import com.bravavan.sweetpraise.net.JsonHttpRepSuccessListener;
import com.bravavan.sweetpraise.response.AnswerResponse;
import com.bravavan.sweetpraise.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问题回答
 */
public class AnswerActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private TextView tvTitle, tvFoot;
    private LoadDataLayout loadDataLayout;

    private AdapterAnswer adapterAnswer;
    /**
     * All questions from the server; index points at the one on screen.
     */
    private List<AnswerResponse.Answer> list;
    /**
     * Options of the current question; the adapter holds this same list, so it is refilled in
     * place rather than replaced.
     */
    private List<AnswerResponse.Option> listOptions;

    /**
     * Position of the current question; it starts at 0 and a reload does not reset it.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        setContentView(R.layout.activity_answer);
        initView();
        getAnswerList();
    }

    public void initView() {
        setTitles("新手任务");
        tvTitle = (TextView) findViewById(R.id.tv_answer_title);
        View footerView = getLayoutInflater().inflate(R.layout.view_answer_foot, null);
        tvFoot = (TextView) footerView.findViewById(R.id.tv_view_answer_foot);
        ListView listView = (ListView) findViewById(R.id.lv_answer_list);
        list = new ArrayList<>();
        listOptions = new ArrayList<>();
        adapterAnswer = new AdapterAnswer(this, listOptions);
        // The footer is not selectable, so taps on it give no item click; it is added before
        // setAdapter, which older Android releases require.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapterAnswer);
        listView.setOnItemClickListener(this);

        loadDataLayout = (LoadDataLayout) findViewById(R.id.loadDataLayout);
        loadDataLayout.setOnReloadListener(new LoadDataLayout.OnReloadListener() {
            @Override
            public void onReload(View v, int position) {
                getAnswerList();
            }
        });
    }


    /**
     * 获得问题
     */
    public void getAnswerList() {
        loadDataLayout.setStatus(LoadDataLayout.LOADING);
        Map<String, String> params = new HashMap<>();
        params.put("OP", "1013");
        String url = "http://api.example:8080/qz_api/app/api/doAction";
        AsynHttpRequest.httpPost(false, this, url, params, AnswerResponse.class, new JsonHttpRepSuccessListener<AnswerResponse>() {
            @Override
            public void onRequestSuccess(AnswerResponse data, String message) {
                try {
                    loadDataLayout.setStatus(LoadDataLayout.SUCCESS);
                    list.clear();
                    // The fetched questions replace the old ones, and freshAnswer then shows the
                    // one at index.
                    list.addAll(data.result);
                    freshAnswer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String code, String message) {
                loadDataLayout.setStatus(LoadDataLayout.ERROR);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                // Transport failures map to the no-network state and server-reported failures to
                // the error state; both offer reload.
                loadDataLayout.setStatus(LoadDataLayout.NO_NETWORK);
            }
        });
    }

    /**
     * 刷新题目与答案
     */
    private void freshAnswer() {
        // The title is the question's SORTCODE, a 、 separator and the question text.
        tvTitle.setText((list.get(index).SORTCODE) + "、" + list.get(index).CONTENT);
        listOptions.clear();
        listOptions.addAll(list.get(index).OPTIONS);
        adapterAnswer.notifyDataSetChanged();
        // The footer counts the remaining steps including the current one: with 5 questions it
        // reads 5 at index 0 and 1 at the last question.
        tvFoot.setText("亲，差" + (list.size() - index) + "步就可获得赞花哦~");
    }

    /**
     * 选对时进入下一题，全部答完后提交；选错时提示重新选择
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's Option for the tapped row.
        AnswerResponse.Option option = (AnswerResponse.Option) parent.getItemAtPosition(position);
        // Any ISRIGHT other than "1" counts as wrong and leaves index unchanged.
        if (option.ISRIGHT.equals("1")) {
            index++;
            // For example, with 3 questions a right pick on the third makes index 3, which equals
            // the size, so completion is submitted instead of refreshing.
            if (index >= list.size()){
                submitOver();
            }else {
                freshAnswer();
            }
        } else {
            Utils.showToast(AnswerActivity.this, "回答错误，请重新选择正确答案");
        }
    }

    /**
     * 新手任务完成
     */
    public void submitOver() {
        Map<String, String> params = new HashMap<>();
        params.put("OP", "1018");
        String url = "http://api.example:8080/qz_api/app/api/doAction";
        AsynHttpRequest.httpPost(true, this, url, params, Object.class, new JsonHttpRepSuccessListener<Object>() {
            @Override
            public void onRequestSuccess(Object data, String message) {
                Utils.showToast(AnswerActivity.this, message);
                // RESULT_OK tells a caller that opened this screen for a result that the task is
                // done.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRequestFail(String code, String message) {
                // On failure the screen stays on the last question; another correct pick raises
                // index further and calls submitOver again.
                Utils.showToast(AnswerActivity.this, message);
            }
        }, new JsonHttpRepFailListener() {
            @Override
            public void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers) {
                Utils.showToast(AnswerActivity.this, "请求失败或解析数据错误");
            }
        });
    }

}
