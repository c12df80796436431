package com.galdarix.homecloud.file.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.support.lib.multichoiceadapter.MultiChoiceBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galdarix.homecloud.support.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/*
 * @title LocalAlbumAdapter.java
 * @package com.galdarix.homecloud.file.adapter
 * @description 本地相册缩略图展示<br>
 * <li>如果前缀为空，列表项图片类型为String或CommonFileInfo，使用ImageLoader加载本地文件</li>
 * <li>如果前缀不为空，使用前缀+编码后的图片地址<br>
 * 依赖{@link MultiChoiceBaseAdapter}进行多选操作</li>
 */
public class LocalAlbumAdapter extends MultiChoiceBaseAdapter {
    /**
     * May be null; every forwarding method checks it before use.
     */
    private ActionMode.Callback mActionModeCallback; // 外部activity/fragment传入的callback
    private List<?> mPhotoList; // 传入的相册列表

    // ImageLoader相关参数
    private DisplayImageOptions mOptions;
    /**
     * Empty or null means items load as local files; otherwise the URL-encoded path is appended to
     * this prefix.
     */
    private String mPrefixUrl; // 列表项图片url前缀
    /**
     * Both stay 0 until caculateItemSize runs, so views inflated before then get 0-by-0 image
     * layout params.
     */
    private int mWidth; // 列表项图片宽度
    private int mHeight; // 列表项图片高度

    /*
     * 构造方法
     * @param savedInstanceState 用于保存actionMode选中的列表项
     */
    public LocalAlbumAdapter(Bundle savedInstanceState, List<?> photoList,
            ActionMode.Callback callback, String photoPrefix) {
        super(savedInstanceState);
        // 初始化相册列表
        this.mPhotoList = photoList;

        // 初始化外部传入的callback
        this.mActionModeCallback = callback;

        // 初始化ImageLoader参数
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_list_image)
                .showImageOnFail(R.drawable.ic_list_image)
                .showImageOnLoading(R.drawable.ic_list_image)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // 图片加载前缀
        this.mPrefixUrl = photoPrefix;
    }

    /***************** ActionMode相关回调 **********************/
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false without a callback tells Android to abort entering action mode, so
        // multi-select only works when a callback was supplied.
        return mActionModeCallback != null ? mActionModeCallback
                .onCreateActionMode(mode, menu) : false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return mActionModeCallback != null ? mActionModeCallback
                .onActionItemClicked(mode, item) : false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return mActionModeCallback != null ? mActionModeCallback
                .onPrepareActionMode(mode, menu) : false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The base class does its own teardown first, and only then is the external callback told.
        super.onDestroyActionMode(mode);
        if (mActionModeCallback != null) {
            mActionModeCallback.onDestroyActionMode(mode);
        }
    }

    /*********************** 基本配置 *********************/

    @Override
    public int getCount() {
        // Reads the caller's list directly, so the caller must call notifyDataSetChanged after
        // changing it.
        return mPhotoList.size();
    }

    @Override
    public Object getItem(int position) {
        return  mPhotoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift when items are inserted or removed.
        return position;
    }

    @Override
    protected View getViewImpl(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Layout params are set only here, on first inflation, so a recycled view keeps the
            // cell size it was built with even if caculateItemSize runs again later.
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.local_album_item, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView
                    .findViewById(R.id.ablum_item_img);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    mWidth, mHeight);
            holder.image.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A CommonFileInfo supplies its thumbnail field, not its path; any item that is neither a
        // String nor a CommonFileInfo throws while its row is being drawn.
        Object item = mPhotoList.get(position);
        String filePath;
        if (item instanceof String) {
            filePath = (String) item;
        } else if (item instanceof CommonFileInfo) {
            filePath = ((CommonFileInfo) item).thumbnail;
        } else {
            throw new IllegalArgumentException(
                    "The photo item must be a path or CommonFileInfo object.");
        }
        try {
            String url = TextUtils.isEmpty(this.mPrefixUrl) ? "file://" + filePath
                    : this.mPrefixUrl + URLEncoder.encode(filePath, "UTF-8");
            ImageLoader.getInstance().displayImage(url, holder.image, mOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the row would keep whatever image it last showed.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * 
     * @title caculateItemSize
     * @return void
     * @description 计算列表项相册的宽度和高度
     */
    public void caculateItemSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // Example: on a 1080-pixel-wide display where 30dp converts to 90 px, each cell is (1080 -
        // 90) / 3 = 330 px square; integer division drops any remainder.
        int screenWidth = point.x;
        // 三列，减去共30dp的间距
        mHeight = mWidth = (screenWidth - Utils.dip2px(getContext(), 30)) / 3;
    }

    /**
     * Stored in the row's tag so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        public ImageView image;
        public CheckBox checkBox;
    }
}
