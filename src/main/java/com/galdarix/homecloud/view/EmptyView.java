/*
 * Shows a placeholder panel for empty or loading screens by inflating empty_layout into this
 * layout and filling its image and text from the EmptyView XML attributes. The public setters
 * later swap the image or text, start a loading animation, or show and hide the image and refresh
 * button.
 */
package com.galdarix.homecloud.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.homecloud.R;

public class EmptyView extends LinearLayout {
	private ImageView mEmptyImage;
	private TextView mEmptyText;
	private Button mRefreshButton;

	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// With a root and no attach flag, inflate attaches the children to this layout and returns
		// this layout, so v is this view itself.
		View v = LayoutInflater.from(context).inflate(R.layout.empty_layout,
				this);
		mEmptyImage = (ImageView) v.findViewById(R.id.empty_image);
		mEmptyText = (TextView) v.findViewById(R.id.empty_text);
		mRefreshButton = (Button) v.findViewById(R.id.empty_refresh);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.EmptyView);
		// Attributes missing from the XML yield null here, which leaves the image and text blank.
		Drawable emptyImage = typedArray.getDrawable(R.styleable.EmptyView_empty_image);
		String emptyText = typedArray.getString(R.styleable.EmptyView_empty_text);

		mEmptyImage.setImageDrawable(emptyImage);
		mEmptyText.setTextColor(context.getResources().getColor(
				R.color.light_gray));
		mEmptyText.setText(emptyText);
		// Reading must finish before recycle, since the array is returned to a shared pool.
		typedArray.recycle();
	}

	public void setLoadingImage(int res) {
		mEmptyImage.setImageResource(res);
		// The resource must be an animation-list drawable, or this cast throws ClassCastException.
		AnimationDrawable loading = (AnimationDrawable) mEmptyImage
				.getDrawable();
		loading.start();
	}

	public void setEmptyImage(int res) {
		mEmptyImage.setImageResource(res);
	}

	public void setEmptyText(int res) {
		mEmptyText.setText(res);
	}

	public void setEmptyImageVisibility(int visibility) {
		mEmptyImage.setVisibility(visibility);
	}

	public void setRefreshButtonVisibility(int visibility) {
		mRefreshButton.setVisibility(visibility);
	}

}
