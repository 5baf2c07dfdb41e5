/*
 * Backs a grid of chosen pictures followed by one trailing camera cell. Each picture cell loads
 * remote paths (starting with "http") through Utils.showImage and local files through BitmapUtil.
 * Tapping a picture copies the whole list into the shared Const.listPics and opens
 * ImageCheckActivity at that index. The delete badge asks for confirmation and then hands the
 * index to OnDeleteDoneListener; the adapter itself never changes the list. The camera cell opens
 * SelectPictureDialog, whose choice makes onSelectDone start the picture selector for
 * CHOOSE_REQUEST, so the context must be a BaseAtActivity that handles that result.
 */
package com.bravavan.sweetpraise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.bravavan.sweetpraise.R;
import com.bravavan.sweetpraise.activity.BaseAtActivity;
import com.bravavan.sweetpraise.activity.ImageCheckActivity;
import com.bravavan.sweetpraise.net.Const;
import com.bravavan.sweetpraise.tools.BitmapUtil;
import com.bravavan.sweetpraise.tools.Utils;
import com.bravavan.sweetpraise.view.ConfirmDialog;
import com.bravavan.sweetpraise.view.SelectPictureDialog;

import java.util.List;

public class AdapterAddPics extends BaseAdapter implements SelectPictureDialog.OnSelectPictureListener {

    /**
     * Holds the picture paths shown before the camera cell; it may be null, which shows the camera
     * cell alone.
     */
    private List<String> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared by every picture cell so that all cells get the same square size and margins.
     */
    private FrameLayout.LayoutParams layoutParamsPic;
    private SelectPictureDialog selectPictureDialog;
    /**
     * Told which picture the user confirmed deleting; the list and the grid change only if this
     * listener changes them.
     */
    private OnDeleteDoneListener onDeleteDoneListener;

    public void setOnDeleteDoneListener(OnDeleteDoneListener onDeleteDoneListener) {
        this.onDeleteDoneListener = onDeleteDoneListener;
    }

    public AdapterAddPics(Context context, List<String> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        // Four square cells per row after 50dp of spacing, e.g. a 1080px screen at density 3 gives
        // (1080 - 150) / 4 = 232px per side.
        int width = (Utils.getScreenWidth(context) - Utils.dp2px(context, 50)) / 4;
        layoutParamsPic = new FrameLayout.LayoutParams(width, width);
        int dp10 = Utils.dp2px(context, 10);
        layoutParamsPic.topMargin = dp10;
        layoutParamsPic.rightMargin = dp10;
    }

    @Override
    public int getCount() {
        // The extra slot is the camera cell, so a list of 3 paths gives 4 cells.
        return list != null ? list.size() + 1 : 1;
    }

    @Override
    public String getItem(int position) {
        // Callers must pass a position below list.size(), because the trailing camera cell has no
        // item and list.get would throw for it.
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_add_pic, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_adapter_add_pic);
            holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_adapter_add_pic_del);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Applied on every bind because the ImageView may come from a recycled row.
        holder.imageView.setLayoutParams(layoutParamsPic);

        // Positions inside the list are pictures; the one position past the end is the camera
        // cell.
        if (list != null && position < list.size()) {
            final String path = getItem(position);
            // The "http" prefix also matches "https" addresses; anything else is treated as a
            // local file path.
            if (path.startsWith("http")) {
                Utils.showImage(context, path, R.drawable.no_pic, holder.imageView);
            } else {
                BitmapUtil.getImageViewBitmap(holder.imageView, path);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared first so that pictures from an earlier screen do not stay in the
                    // shared list.
                    Const.listPics.clear();
                    Const.listPics.addAll(list);
                    ((BaseAtActivity) context).mSwipeBackHelper.forward(
                            new Intent(context, ImageCheckActivity.class).putExtra("index", position));
                }
            });
            // Shown again here because a recycled camera cell had the badge hidden.
            holder.ivDel.setVisibility(View.VISIBLE);
            holder.ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(position);
                }
            });
        } else {
            // The camera branch resets the badge, image and click listener so that a recycled
            // picture cell keeps none of its old state.
            holder.ivDel.setVisibility(View.GONE);
            holder.imageView.setImageResource(R.drawable.icon_camera);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same limit of 9, less the pictures already listed, is the gallery's
                    // maxSelectNum.
                    if (list == null || list.size() < 9) {
                        showPhotoDialog();
                    } else {
                        Utils.showToast(context, "最多可上传9张照片");
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * The index is fixed when the cell is bound and is passed unchanged once the user confirms.
     */
    private void showConfirmDialog(final int index) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context, "确定要删除此图片吗？", "取消", "确定");
        confirmDialog.setOnConfirmDoneListener(new ConfirmDialog.OnConfirmDoneListener() {
            @Override
            public void onConfirmDone() {
                if (onDeleteDoneListener != null) {
                    onDeleteDoneListener.onDeleteDone(index);
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * The dialog is made on first use and reused afterwards, with this adapter as its listener.
     */
    private void showPhotoDialog() {
        if (selectPictureDialog == null) {
            selectPictureDialog = new SelectPictureDialog(context);
            selectPictureDialog.setOnSelectPictureListener(this);
        }
        selectPictureDialog.show();
    }

    /**
     * Both branches send the result to the hosting activity under PictureConfig.CHOOSE_REQUEST;
     * only the source and the selection limit differ.
     */
    @Override
    public void onSelectDone(boolean isTakePhoto) {
        if (isTakePhoto) {
            // The camera branch always passes 9 as maxSelectNum, whatever the list already holds.
            PictureSelector.create((BaseAtActivity) context)
                    .openCamera(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(9)
                    .minSelectNum(1)
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .previewImage(true)
                    .isCamera(true)
                    .isZoomAnim(true)
                    .enableCrop(false)
                    .compress(true)
                    .synOrAsy(true)
                    .glideOverride(160, 160)
                    .isGif(true)
                    .openClickSound(false)
                    .selectionMedia(null)
                    .minimumCompressSize(1024)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        } else {
            // The gallery limit is what is left of 9, e.g. 6 listed pictures allow 3 more.
            PictureSelector.create((BaseAtActivity) context)
                    .openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(list == null ? 9 : 9 - list.size())
                    .minSelectNum(1)
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .previewImage(true)
                    .isCamera(true)
                    .isZoomAnim(true)
                    .enableCrop(false)
                    .compress(true)
                    .synOrAsy(true)
                    .glideOverride(160, 160)
                    .isGif(true)
                    .openClickSound(false)
                    .selectionMedia(null)
                    .minimumCompressSize(1024)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }
    }

    /**
     * Caches the picture view and its delete badge so that getView looks them up only when it
     * inflates a row.
     */
    class ViewHolder {
        ImageView imageView;
        ImageView ivDel;
    }

    /**
     * Receives the list position of the picture whose deletion was confirmed.
     */
    public interface OnDeleteDoneListener {
        void onDeleteDone(int position);
    }

}
