/*
 * Shows the cloud home screen: a six-cell grid of file categories, a list of attached storages
 * with their usage, and an options menu for search, upload and transfers. Grid, menu and
 * upload-dialog taps only build Intents and start other activities, and some of them pass a
 * category under the CATEGORY extra. Each resume or unhide starts a StorageStateRunnable, which
 * fetches storage states on a worker thread and then posts the view rebuild through mHandler. Each
 * rebuild uses mViews to remove exactly the rows the previous one added. Formatting a new disk
 * follows the same worker-then-post pattern, started from a button inside a storage row.
 */
package com.galdarix.homecloud.file;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galdarix.homecloud.BaseFragment;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.StorageState;
import com.galdarix.homecloud.file.helper.FileAction;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.support.utils.MyHandler;
import com.galdarix.homecloud.support.utils.Utils;
import com.galdarix.homecloud.transmission.TransmissionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudFragment extends BaseFragment {

    /**
     * Root returned by onCreateView; storage rows are inflated against it for their layout params
     * but are never attached to it.
     */
    private ViewGroup mContentView;

    /**
     * Visible only when the latest refresh found no storage, and gone otherwise.
     */
    private TextView mTvNoStorage;

    private LinearLayout mStorageView;
    /**
     * Holds every divider and row this fragment added to mStorageView, so the next refresh can
     * remove just those and leave any other children of storage_list in place. The code here reads
     * and writes it only inside Runnables posted through mHandler.
     */
    private List<View> mViews = new ArrayList<View>();

    /**
     * Built while the fragment's fields are initialised, so it receives whatever mActivity holds
     * at that moment; every view update from the worker threads goes through it.
     */
    private MyHandler mHandler = new MyHandler(mActivity);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        mContentView = (ViewGroup) inflater.inflate(R.layout.cloud_fragment, container, false);
        mTvNoStorage = (TextView) mContentView.findViewById(R.id.no_storage);
        mStorageView = (LinearLayout) mContentView.findViewById(R.id.storage_list);

        GridView grid = (GridView) mContentView.findViewById(R.id.category_grid);
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

        // The icon and title arrays are paired by index, and their order fixes the grid positions
        // the click switch below relies on: position 0 is the all-files cell and 5 the other cell.
        // Reordering either array without the switch sends taps to the wrong screen.
        int[] imgResIds = new int[] {
                R.drawable.ic_file_all,
                R.drawable.ic_file_video,
                R.drawable.ic_file_doc,
                R.drawable.ic_file_audio,
                R.drawable.ic_file_picture,
                R.drawable.ic_file_other };
        String[] titles = new String[] {
                getResources().getString(R.string.file),
                getResources().getString(R.string.video),
                getResources().getString(R.string.doc),
                getResources().getString(R.string.audio),
                getResources().getString(R.string.picture),
                getResources().getString(R.string.other) };
        // Each map is one cell, and its "icon" and "title" keys must match the from-array given to
        // SimpleAdapter. SimpleAdapter takes an Integer bound to an ImageView as a drawable
        // resource id.
        for (int i = 0; i < imgResIds.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("icon", imgResIds[i]);
            map.put("title", titles[i]);
            data.add(map);
        }
        SimpleAdapter adapter =
                new SimpleAdapter(mActivity, data, R.layout.cloud_category_item, new String[] {
                        "icon", "title" }, new int[] { R.id.category_item_icon,
                        R.id.category_item_title });
        grid.setAdapter(adapter);
        // Positions 0 and 1 open their own activities with no extras. Positions 2 to 5 all open
        // CloudOtherFileActivity and differ only in the FileType ordinal stored under the CATEGORY
        // key; for example, a tap on position 3 stores AUDIO.ordinal(). An ordinal follows the
        // enum's declaration order, so reordering FileType changes what the receiver reads.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                switch (position) {
                    case 0: // All
                        intent.setClass(mActivity, CloudAllFileActivity.class);
                        break;
                    case 1: // Video
                        intent.setClass(mActivity, CloudVideoFileActivity.class);
                        break;
                    case 2: // Doc
                        bundle.putInt("com.galdarix.homecloud.file.CATEGORY",
                                FileAction.FileType.DOC.ordinal());
                        intent.putExtras(bundle);
                        intent.setClass(mActivity, CloudOtherFileActivity.class);
                        break;
                    case 3: // Audio
                        bundle.putInt("com.galdarix.homecloud.file.CATEGORY",
                                FileAction.FileType.AUDIO.ordinal());
                        intent.putExtras(bundle);
                        intent.setClass(mActivity, CloudOtherFileActivity.class);
                        break;

                    case 4: // Picture
                        bundle.putInt("com.galdarix.homecloud.file.CATEGORY",
                                FileAction.FileType.IMAGE.ordinal());
                        intent.putExtras(bundle);
                        intent.setClass(mActivity, CloudOtherFileActivity.class);
                        break;
                    case 5: // Other
                        bundle.putInt("com.galdarix.homecloud.file.CATEGORY",
                                FileAction.FileType.OTHER.ordinal());
                        intent.putExtras(bundle);
                        intent.setClass(mActivity, CloudOtherFileActivity.class);
                        break;
                    default:
                        break;
                }
                startActivity(intent);
            }
        });

        return mContentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cloud_options, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh worker thread for the storage query, so the list is redrawn
        // whenever the fragment comes back to the foreground.
        new Thread(new StorageStateRunnable()).start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reads the current state through isHidden() rather than the hidden argument, and starts a
        // refresh only when the fragment becomes visible.
        if (!isHidden()) {
            new Thread(new StorageStateRunnable()).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; any other id goes to the superclass, and its answer is
        // returned unchanged.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(mActivity, FileSearchActivity.class));
                break;
            case R.id.action_upload:
                showUploadDialog();
                break;
            case R.id.action_transmission:
                startActivity(new Intent(mActivity, TransmissionActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @SuppressLint("InflateParams")
    private void showUploadDialog() {
        // Four icons, paired by index with the labels in R.array.file_upload_category. The click
        // switch below treats position 0 as the album picker and positions 1 to 3 as
        // LocalFileActivity categories.
        final int[] categoryImgResIds = new int[] {
                R.drawable.ic_category_picture,
                R.drawable.ic_category_video,
                R.drawable.ic_category_audio,
                R.drawable.ic_category_doc };
        // Inflated with a null root because the view gets its parent only once the dialog shows
        // it, which is why the InflateParams lint warning is suppressed.
        GridView categoryView = (GridView) LayoutInflater.from(mActivity).inflate(
                R.layout.dialog_upload_type_grid, null);
        categoryView.setNumColumns(3);
        CategoryAdapter adapter = new CategoryAdapter(
                mActivity,
                categoryImgResIds,
                mActivity.getResources().getStringArray(
                        R.array.file_upload_category));
        categoryView.setAdapter(adapter);
        // Kept final so the click listener can dismiss the dialog before launching the next
        // screen.
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.upload_dialog_title)
                .setView(categoryView)
                .create();
        dialog.show();
        categoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                Intent intent = new Intent();
                // Position 0 opens the album set directly. Positions 1 to 3 pass the raw grid
                // position as the CATEGORY extra, so LocalFileActivity receives 1, 2 or 3 rather
                // than a FileType ordinal like the category grid sends. Any other position throws
                // IllegalArgumentException.
                switch (position) {
                    case 0:
                        startActivity(new Intent(mActivity, LocalAlbumSetActivity.class));
                        break;
                    case 1:
                    case 2:
                    case 3:
                        intent.putExtra("com.galdarix.homecloud.file.CATEGORY", position);
                        intent.setClass(mActivity, LocalFileActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown file type.");
                }
            }
        });
    }

    /**
     * Feeds the upload dialog grid from two parallel arrays held by reference. The item count
     * comes from the label array, so each label needs an icon at the same index.
     */
    private class CategoryAdapter extends BaseAdapter {
        private Context context;
        private int[] categoryIconResId;
        private String[] categoryList;

        public CategoryAdapter(Context context, int[] categoryIconResId, String[] categoryList) {
            this.context = context;
            this.categoryIconResId = categoryIconResId;
            this.categoryList = categoryList;
        }

        @Override
        public int getCount() {
            return categoryList.length;
        }

        @Override
        public Object getItem(int position) {
            return categoryList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh item on every call instead of reusing convertView, hence the
            // ViewHolder lint suppression.
            View view = LayoutInflater.from(context).inflate(R.layout.
                    dialog_upload_type_item, parent, false);
            // The padding values are raw pixels, not dp, so the cell's spacing changes with screen
            // density.
            view.setPadding(0, 45, 0, 40);
            ImageView imgType = (ImageView) view.findViewById(R.id.category_type_img);
            TextView txtType = (TextView) view.findViewById(R.id.category_type_name);
            imgType.setImageResource(categoryIconResId[position]);
            txtType.setText(categoryList[position]);
            return view;
        }
    }

    /**
     * Runs on a worker thread started by onResume or onHiddenChanged. The storage query happens
     * here, and only the view work is posted through mHandler.
     */
    private class StorageStateRunnable implements Runnable {
        @Override
        public void run() {
            // Final so the posted Runnable can read it. It must not be null, because size() is
            // called on it directly.
            final List<StorageState> storageList =
                    FileActionHelper.newInstance(mApp).getStorageState();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the previous refresh's rows and dividers first; without this, each
                    // resume would append another copy of the list.
                    for (int i = 0; i < mViews.size(); i++) {
                        mStorageView.removeView(mViews.get(i));
                    }
                    mViews.clear();

                    // An empty list shows the no-storage text and adds no rows.
                    if (storageList.size() == 0) {
                        mTvNoStorage.setVisibility(View.VISIBLE);
                    } else {
                        mTvNoStorage.setVisibility(View.GONE);
                        for (int i = 0; i < storageList.size(); i++) {
                            final StorageState state = storageList.get(i);
                            String total = Utils.formatBytes(state.total);
                            String used = Utils.formatBytes(state.used);
                            // A divider goes before every row except the first, so n storages add
                            // n - 1 dividers. For example, three storages put five views into both
                            // mStorageView and mViews.
                            if (i != 0) {
                                View v = new View(mActivity);
                                v.setBackgroundColor(mActivity.getResources().getColor(R.color.divider_line_color));
                                // The divider is one pixel tall, with the same horizontal margin
                                // computed by Utils.dip2px on both sides.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                lp.setMargins(Utils.dip2px(mActivity, 10.0F), 0, Utils.dip2px(mActivity, 10.0F), 0);
                                v.setLayoutParams(lp);
                                mStorageView.addView(v);
                                mViews.add(v);
                            }

                            LayoutInflater inflater = LayoutInflater.from(mActivity);
                            // mContentView is passed only so the row gets layout params.
                            // attachToRoot false keeps the row out of the content view so it can
                            // be added to mStorageView instead.
                            View view = inflater.inflate(R.layout.storage_state, mContentView,
                                    false);

                            final TextView name = (TextView) view.findViewById(R.id.storage_name);
                            TextView quota = (TextView) view.findViewById(R.id.storage_quota);
                            View storageStatus = view.findViewById(R.id.storage_status);
                            ProgressBar progress = (ProgressBar) view
                                    .findViewById(R.id.storage_progress);
                            final TextView btnFormat = (TextView) view.findViewById(R.id.format);

                            // Types 0 and 3 share a branch that hides the usage area: type 0
                            // labels the row new_disk and shows the format button, while type 3
                            // labels it format_success and hides the button. A type outside 0 to 3
                            // matches no case, and the row is added with its layout defaults.
                            switch (state.type) {
                                case 0: // new disk
                                case 3: // formatting
                                    storageStatus.setVisibility(View.GONE);
                                    name.setText(state.type == 0
                                            ? R.string.new_disk : R.string.format_success);
                                    btnFormat.setVisibility(state.type == 0
                                            ? View.VISIBLE : View.GONE);
                                    // The listener is also attached for type 3, but the button is
                                    // gone there, so it cannot be tapped.
                                    btnFormat.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The label changes and the button hides before the
                                            // format starts, so a second tap cannot launch another
                                            // format while the first is running.
                                            name.setText(R.string.format_success);
                                            btnFormat.setVisibility(View.GONE);
                                            new Thread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // formatDisk runs on its own thread, and its int
                                                    // result is handled through mHandler using the final
                                                    // name and btnFormat views captured from this row.
                                                    final int result = FileActionHelper
                                                            .newInstance(mApp).formatDisk();
                                                    mHandler.post(new Runnable() {
                                                        public void run() {
                                                            // Result 1 sets no_disk, and 3 restores the button
                                                            // with the format_fail_1 toast. Result 2 leaves the
                                                            // label at format_success, and any other value
                                                            // restores the button with an internal-error toast.
                                                            // The next refresh replaces this row either way.
                                                            if (result == 1) {
                                                                name.setText(R.string.no_disk);
                                                            } else if (result == 3) {
                                                                name.setText(R.string.new_disk);
                                                                btnFormat.setVisibility(View.VISIBLE);
                                                                mActivity.showToast(R.string.format_fail_1);
                                                            } else if (result != 2) {
                                                                name.setText(R.string.new_disk);
                                                                btnFormat.setVisibility(View.VISIBLE);
                                                                mActivity.showToast(R.string.internal_error);
                                                            }
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    });
                                    break;
                                case 1: // hard disk
                                    btnFormat.setVisibility(View.GONE);
                                    name.setText(R.string.hd_storage);
                                    // Shows "used/total", built from the two formatted strings
                                    // computed above.
                                    quota.setText(new StringBuilder(used).append("/").append(total)
                                            .toString());
                                    // Multiplying by 100L widens the product to long before the
                                    // division, so large byte counts do not overflow int. For
                                    // example, used=250 and total=1000 give a progress of 25. A
                                    // total of 0 (a storage not fully mounted) shows 0.
                                    progress.setProgress(state.total == 0 ? 0
                                            : (int) (state.used * 100L / state.total));
                                    break;
                                case 2: // USB storage
                                    btnFormat.setVisibility(View.GONE);
                                    name.setText(R.string.usb_storage);
                                    quota.setText(new StringBuilder(used).append("/").append(total)
                                            .toString());
                                    // Uses the same guarded percentage as the hard-disk case; for
                                    // example, used=3 and total=4 give 75.
                                    progress.setProgress(state.total == 0 ? 0
                                            : (int) (state.used * 100L / state.total));
                                    break;
                            }

                            // Recording the row in mViews as well lets the next refresh remove it.
                            mStorageView.addView(view);
                            mViews.add(view);
                        }
                    }
                }
            });
        }
    }
}
