/*
 * Searches photos by face tags. A background thread fetches every face tag and, on the main
 * thread, fills the person row with the tag names. Tapping a person adds that name to the search
 * row. The search button maps the chosen names back to tag ids and runs a filter task, and
 * mHandler shows the result in a new grid adapter. Each keyword row holds a single "" placeholder
 * while it has nothing real in it, and the search row is made fully transparent then. The activity
 * finishes if the tags cannot be loaded or there are none.
 */
package com.galdarix.homecloud.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.homecloud.BaseActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.PictureBrowserActivity;
import com.galdarix.homecloud.file.adapter.LocalAlbumAdapter;
import com.galdarix.homecloud.photo.helper.PhotoIndexAction;
import com.galdarix.homecloud.photo.helper.PhotoIndexAsyncTask;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import com.galdarix.homecloud.support.utils.MyHandler;

import java.util.ArrayList;
import java.util.List;

public class PhotoSearchActivity extends BaseActivity {

    private View mPersonView;
    private RecyclerView mSearchKeywordView;
    private RecyclerView mPersonKeywordView;
    private KeywordAdapter mSearchKeywordAdapter;
    private KeywordAdapter mPersonKeywordAdapter;
    /**
     * Written by the thread in generatePersonData and read on the main thread by the search button
     * and the posted refill.
     */
    private List<AlbumTag> mTagList;
    private ImageView mImgSearch;
    private TextView mTvNoResult;
    private ProgressBar mPbProgress;
    private GridView mResultGrid;
    /**
     * The backing list of mSearchKeywordAdapter. It holds the placeholder "" instead of ever being
     * empty.
     */
    private List<String> mSearchKeywordList = new ArrayList<String>();
    /**
     * The backing list of mPersonKeywordAdapter, one tag name per entry once the tags load.
     */
    private List<String> mPersonKeywordList = new ArrayList<String>();
    private MyHandler mHandler = new MyHandler(this) {

        @Override
        public void handleMessage(Message msg) {
            // Only the filter action is started here, so msg.what is not checked.
            Object obj = msg.obj;
            // A null result is a failed search. The progress bar is hidden and the previous grid
            // and texts stay as search() left them, that is, hidden.
            if (obj == null) {
                mPbProgress.setVisibility(View.GONE);
                Toast.makeText(PhotoSearchActivity.this, R.string.search_fail, Toast.LENGTH_SHORT).show();
            } else {
                @SuppressWarnings("unchecked")
                final ArrayList<CommonFileInfo> list = (ArrayList<CommonFileInfo>) obj;
                if (list.size() == 0) {
                    mPbProgress.setVisibility(View.GONE);
                    mTvNoResult.setVisibility(View.VISIBLE);
                } else {
                    mPbProgress.setVisibility(View.GONE);
                    mTvNoResult.setVisibility(View.GONE);
                    mResultGrid.setVisibility(View.VISIBLE);
                    String prefixUrl = mApp.getHost() + "/api/v1/download?token=" + mApp.getToken() + "&path=";
                    // A new adapter is built for each result. No action-mode callback is passed,
                    // so the results offer no selection mode.
                    LocalAlbumAdapter adapter = new LocalAlbumAdapter(null, list, null, prefixUrl);
                    adapter.setAdapterView(mResultGrid);
                    // Returning true consumes every long press, so nothing else on the grid reacts
                    // to one.
                    mResultGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            return true;
                        }
                    });
                    adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("com.galdarix.homecloud.image.POSITION", position);
                            bundle.putParcelableArrayList("com.galdarix.homecloud.image.List", list);
                            // The browser is told the list came from a search.
                            bundle.putBoolean("search", true);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            intent.setClass(PhotoSearchActivity.this, PictureBrowserActivity.class);
                            startActivity(intent);
                        }
                    });
                    adapter.caculateItemSize();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.hide();
        setContentView(R.layout.photo_search_activity);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        MyLinearLayoutManager searchLayoutManager = new MyLinearLayoutManager(this);
        searchLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mSearchKeywordView = (RecyclerView) findViewById(R.id.search_keyword_view);
        // The placeholder gives the row one item before any keyword is chosen.
        mSearchKeywordList.add("");
        mSearchKeywordAdapter = new KeywordAdapter(this, mSearchKeywordList, true);
        mSearchKeywordView.setAdapter(mSearchKeywordAdapter);
        mSearchKeywordView.setLayoutManager(searchLayoutManager);
        mSearchKeywordAdapter.setOnDeleteClickListener(new KeywordAdapter.OnItemDeleteListener() {
            
            @Override
            public void onItemDeleteListener(View view, int position) {
                // If the last real keyword is removed, the placeholder is put back and the row
                // hidden. For example, deleting the only keyword turns [A] into [] and then into
                // [""] with alpha 0.
                mSearchKeywordList.remove(position);
                if (mSearchKeywordList.size() == 0) {
                    mSearchKeywordList.add("");
                    mSearchKeywordView.setAlpha(0.0f);
                }
                mSearchKeywordAdapter.notifyDataSetChanged();
            }
        });

        MyLinearLayoutManager personLayoutManager = new MyLinearLayoutManager(this);
        personLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPersonView = findViewById(R.id.person_view);
        mPersonKeywordView = (RecyclerView) findViewById(R.id.person_keyword_view);
        mPersonKeywordList.add("");
        mPersonKeywordAdapter = new KeywordAdapter(this, mPersonKeywordList, false);
        mPersonKeywordView.setAdapter(mPersonKeywordAdapter);
        mPersonKeywordView.setLayoutManager(personLayoutManager);
        mPersonKeywordAdapter.setOnItemClickListener(new KeywordAdapter.OnItemClickListener() {
            
            @Override
            public void onItemClickListener(View view, int position) {
                String keyword = mPersonKeywordList.get(position);
                // A name already in the search row is not added twice.
                if (!mSearchKeywordList.contains(keyword)) {
                    // The first real keyword replaces the placeholder and makes the row visible
                    // again. Later keywords are simply appended.
                    if (mSearchKeywordList.size() == 1 && "".equals(mSearchKeywordList.get(0).trim())) {
                        mSearchKeywordList.remove(0);
                        mSearchKeywordView.setAlpha(1.0f);
                    }
                    mSearchKeywordList.add(keyword);
                    mSearchKeywordAdapter.notifyDataSetChanged();
                }
            }
        });

        mImgSearch = (ImageView) findViewById(R.id.search);
        mImgSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < mSearchKeywordList.size(); i++) {
                    String keyword = mSearchKeywordList.get(i);
                    // mTagList is filled on a background thread, so it is null until
                    // generatePersonData finishes; until then no keyword matches. Keywords with no
                    // matching tag name, such as the placeholder, are left out, and a tag whose
                    // name appears more than once adds more than one id.
                    for (int j = 0; mTagList != null && j < mTagList.size(); j++) {
                        AlbumTag tag = mTagList.get(j);
                        if (keyword.equals(tag.tagname)) {
                            list.add(String.valueOf(tag.tagid));
                        }
                    }
                }
                search(savedInstanceState, list);
            }
        });
        mPbProgress = (ProgressBar) findViewById(R.id.progress);
        mTvNoResult = (TextView) findViewById(R.id.no_result);
        mResultGrid = (GridView) findViewById(R.id.search_result_grid);
        // Started last, after every view field is assigned, because the posted refill uses
        // mPersonView and mPbProgress.
        generatePersonData();
    }

    private void generatePersonData() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Runs on the new thread, so this network call does not block the main thread.
                mTagList = PhotoIndexHelper.newInstance(mApp).getAllFaceTags();
                if (mTagList == null) {
                    showToast(R.string.get_face_tag_fail);
                    // A null tag list is a failed fetch. The activity closes, since search needs
                    // the tags to map names to ids.
                    finish();
                } else {
                    if (mTagList.size() != 0) {
                        // The refill is posted through mHandler so it runs on the main thread,
                        // where the adapter's list may be changed.
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                // mPersonKeywordList is the adapter's list, so it is refilled here
                                // on the main thread together with the notification.
                                mPersonKeywordList.clear();
                                for (int i = 0; i < mTagList.size(); i++) {
                                    mPersonKeywordList.add(mTagList.get(i).tagname);
                                }
                                if (mPersonKeywordList.size() != 0) {
                                    mPersonKeywordAdapter.notifyDataSetChanged();
                                }
                                mPersonView.setVisibility(View.VISIBLE);
                                mPbProgress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // With no face tags there is nothing to search, so the activity closes as
                        // well.
                        showToast(R.string.none_face_tag);
                        finish();
                    }
                }
            }
        }).start();
    }

    private void search(Bundle bundle, List<String> tagIds) {
        // Hides any previous result and the no-result text while the new search runs. mHandler
        // shows the outcome. An empty tagIds list is still sent when no keyword matched a tag.
        mPbProgress.setVisibility(View.VISIBLE);
        mTvNoResult.setVisibility(View.GONE);
        mResultGrid.setVisibility(View.GONE);
        // The filter action is used with a list of tag-id strings as the argument.
        new PhotoIndexAsyncTask(this, mHandler, PhotoIndexAction.PHOTO_INDEX_FILTER_BY_TAG,
                new PhotoIndexHelper(mApp)).execute(tagIds);
    }
}
