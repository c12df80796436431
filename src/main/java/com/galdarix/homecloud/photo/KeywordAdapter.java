/*
 * Binds a caller-owned list of search keywords to rows, each with a text and a delete icon whose
 * visibility is fixed by the deletable flag given at construction. Row taps and delete-icon taps
 * go to the optional listeners along with the row's current adapter position. The caller changes
 * the list and must notify the adapter itself.
 */
package com.galdarix.homecloud.photo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.homecloud.R;

import java.util.List;

/**
 * 搜索关键字列表：每项显示一个关键字，可删除时显示删除按钮。列表由调用者持有并修改。
 */
public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.ViewHolder> {

	private Context mContext;
	private List<String> mKeywordList;
	private boolean mDeletable;
	private OnItemDeleteListener mOnDeleteListener;
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemDeleteListener {
		void onItemDeleteListener(View view, int position);
	}

	public interface OnItemClickListener {
		void onItemClickListener(View view, int position);
	}

	public KeywordAdapter(Context context, List<String> keywordList, boolean deletable) {
		mContext = context;
		mKeywordList = keywordList;
		mDeletable = deletable;
	}

	public void setOnDeleteClickListener(OnItemDeleteListener listener) {
		mOnDeleteListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.photo_search_item, parent, false);
		final ViewHolder holder = new ViewHolder(view);
		// Set here rather than in onBindViewHolder because mDeletable cannot change after
		// construction, so every holder keeps the same visibility.
		holder.delete.setVisibility(mDeletable ? View.VISIBLE : View.GONE);
		// Positions are read when clicked, so a holder rebound to another row reports that row.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					// getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the row was
					// removed and layout has not yet run; listeners receive that value as it is.
					mOnItemClickListener.onItemClickListener(v, holder.getAdapterPosition());
				}
			}
		});
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no delete listener set, taps on the icon do nothing.
				if (mOnDeleteListener != null) {
					mOnDeleteListener.onItemDeleteListener(v, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Only the text changes on each bind, because the listeners were attached once per holder.
		holder.keyword.setText(mKeywordList.get(position));
	}

	@Override
	public int getItemCount() {
		// Read live from the caller's list, so the count follows its changes.
		return mKeywordList.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView keyword;
		ImageView delete;

		ViewHolder(View itemView) {
			super(itemView);
			keyword = (TextView) itemView.findViewById(R.id.search_item_keyword);
			delete = (ImageView) itemView.findViewById(R.id.search_item_del);
		}
	}
}
