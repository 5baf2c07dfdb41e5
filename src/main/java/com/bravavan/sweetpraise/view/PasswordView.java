/*
 * Builds a vertical keypad for a six-digit code: a row of six boxes that show one dot per entered
 * digit, then four rows of three keys. Key clicks edit the shared password buffer and call
 * showBoxes to redraw the boxes. Reaching six digits fires inputFinish. Callers read the digits
 * through getStrPassword and reset them with clear.
 */
package com.bravavan.sweetpraise.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavan.sweetpraise.tools.Utils;

/**
 * 6位支付密码输入：上面6个格子显示圆点，下面是数字键盘，输满6位回调 inputFinish
 */
public class PasswordView extends LinearLayout {
    private static final int LENGTH = 6;
    /**
     * The twelve entries fill four rows of three. A one-character entry is a digit key, the empty
     * entry is a blank cell with no click handler, and the longer last entry is the delete key.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "删除"};

    private TextView[] boxes = new TextView[LENGTH];
    /**
     * Holds only digits and never more than LENGTH of them.
     */
    private StringBuilder password = new StringBuilder();
    private OnPasswordInputFinish onPasswordInputFinish;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Each box is a 45dp square; margin is the 15dp space above and below the box row.
        int box = Utils.dp2px(context, 45);
        int margin = Utils.dp2px(context, 15);

        LinearLayout boxRow = new LinearLayout(context);
        boxRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < LENGTH; i++) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setStroke(Utils.dp2px(context, 1), Color.parseColor("#999999"));
            boxes[i] = new TextView(context);
            boxes[i].setGravity(Gravity.CENTER);
            boxes[i].setTextColor(Color.parseColor("#343434"));
            boxes[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            boxes[i].setBackground(bg);
            boxRow.addView(boxes[i], new LayoutParams(box, box));
        }
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, margin, 0, margin);
        addView(boxRow, rowParams);

        // 数字键盘：4行3列
        LinearLayout keyRow = null;
        for (int i = 0; i < KEYS.length; i++) {
            // Every third key starts a new row. Because index 0 qualifies, keyRow is never null
            // when a key is added.
            if (i % 3 == 0) {
                keyRow = new LinearLayout(context);
                keyRow.setBackgroundColor(Color.parseColor("#E8E8E8"));
                addView(keyRow, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 50)));
            }
            final String key = KEYS[i];
            TextView keyView = new TextView(context);
            keyView.setText(key);
            keyView.setGravity(Gravity.CENTER);
            keyView.setTextColor(Color.parseColor("#343434"));
            keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // Digit keys get a white cell, while the blank cell and the delete key show the row's
            // gray.
            keyView.setBackgroundColor(key.length() == 1 ? Color.WHITE : Color.parseColor("#E8E8E8"));
            LayoutParams keyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            // The 1px margins let the row's gray background show through as grid lines.
            keyParams.setMargins(1, 1, 1, 1);
            keyRow.addView(keyView, keyParams);
            if (key.length() == 0) {
                continue;
            }
            keyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete key removes the last digit and does nothing when the buffer is
                    // already empty.
                    if (key.length() > 1) {
                        if (password.length() > 0) {
                            password.deleteCharAt(password.length() - 1);
                        }
                        showBoxes();
                    } else if (password.length() < LENGTH) {
                        password.append(key);
                        showBoxes();
                        if (password.length() == LENGTH && onPasswordInputFinish != null) {
                            onPasswordInputFinish.inputFinish();
                        }
                    }
                }
            });
        }
    }

    private void showBoxes() {
        for (int i = 0; i < LENGTH; i++) {
            // The first password.length() boxes show a dot and the rest are blanked, so the
            // entered digits themselves are never displayed.
            boxes[i].setText(i < password.length() ? "●" : "");
        }
    }

    public void setOnFinishInput(OnPasswordInputFinish onPasswordInputFinish) {
        this.onPasswordInputFinish = onPasswordInputFinish;
    }

    public String getStrPassword() {
        return password.toString();
    }

    /**
     * 清空已输入的密码
     */
    public void clear() {
        // setLength(0) empties the buffer in place; showBoxes is still needed to blank the dots.
        password.setLength(0);
        showBoxes();
    }

    public interface OnPasswordInputFinish {
        void inputFinish();
    }
}
