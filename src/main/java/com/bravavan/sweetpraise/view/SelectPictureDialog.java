/*
 * Bottom sheet with camera, album and cancel options. A click always dismisses the sheet, then
 * reports true for the camera or false for the album to the optional listener; cancel reports
 * nothing.
 */
package com.bravavan.sweetpraise.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravavan.sweetpraise.R;

/**
 * 底部弹出：拍照 / 从相册选择 / 取消
 */
public class SelectPictureDialog extends Dialog implements View.OnClickListener {

    private OnSelectPictureListener onSelectPictureListener;

    public void setOnSelectPictureListener(OnSelectPictureListener onSelectPictureListener) {
        this.onSelectPictureListener = onSelectPictureListener;
    }

    public SelectPictureDialog(Context context) {
        super(context, R.style.ShareDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_picture_dialog);
        findViewsInit();
    }

    private void findViewsInit() {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Applies the mystyle window animation to the sheet anchored at the bottom.
        window.setWindowAnimations(R.style.mystyle);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attrs.dimAmount = 0.5f;
        window.setAttributes(attrs);

        findViewById(R.id.tv_select_picture_camera).setOnClickListener(this);
        findViewById(R.id.tv_select_picture_album).setOnClickListener(this);
        findViewById(R.id.tv_select_picture_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The sheet is dismissed before the callback and even when no listener is set, so the
        // handler runs with the sheet already closing.
        dismiss();
        if (onSelectPictureListener == null) {
            return;
        }
        // The cancel id matches no case, so it only dismisses.
        switch (v.getId()) {
            case R.id.tv_select_picture_camera:
                onSelectPictureListener.onSelectDone(true);
                break;
            case R.id.tv_select_picture_album:
                onSelectPictureListener.onSelectDone(false);
                break;
        }
    }

    public interface OnSelectPictureListener {
        /**
         * @param isPhotos true相机 false相册
         */
        void onSelectDone(boolean isPhotos);
    }
}
