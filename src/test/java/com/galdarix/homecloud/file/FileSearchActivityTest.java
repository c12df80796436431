/*
 * Types a keyword into FileSearchActivity, presses search, and checks the results listed, what a
 * tap on each kind of file starts, and the keywords kept in mSp. search() only fills the field and
 * clicks, so a test waits for the progress view to hide before it reads the list. A second
 * activity built afterwards shows that the saved keyword is offered again.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.transmission.download.Downloads;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Searching the disk by name, with the recent keywords.
 */
public class FileSearchActivityTest extends FileTestCase {

	private FileSearchActivity mActivity;

	/**
	 * Does not wait for results; callers watch the progress view.
	 */
	private void search(String keyword) {
		((AutoCompleteTextView) mActivity.findViewById(R.id.keyword)).setText(keyword);
		mActivity.findViewById(R.id.search).performClick();
	}

	@Test
	public void keywordFindsFilesAndIsOfferedNextTime() throws Exception {
		disk("Trip/beach.png");
		disk("Trip/sea.png");
		disk("beach & sea.mp3");
		disk("beach.txt");
		disk("notes.txt");
		mActivity = Robolectric.buildActivity(FileSearchActivity.class).setup().get();
		final ListView list = (ListView) mActivity.findViewById(R.id.file_list);
		// The upper-case keyword finds lower-case names, while notes.txt and Trip/sea.png hold no
		// "beach" and are left out.
		search("BEACH");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.findViewById(R.id.progress).getVisibility() == View.GONE;
			}
		});
		List<String> found = paths(list);
		// The results are compared as sets, so their order is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("/Trip/beach.png", "/beach & sea.mp3", "/beach.txt")),
				new HashSet<String>(found));
		// The keyword is kept as typed, under "keyword" in mSp.
		assertEquals(new HashSet<String>(Arrays.asList("BEACH")),
				mActivity.mSp.getStringSet("keyword", null));

		// an image opens the browser on the images found
		int image = found.indexOf("/Trip/beach.png");
		list.performItemClick(null, image, image);
		Intent browse = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PictureBrowserActivity.class.getName(), browse.getComponent().getClassName());
		List<CommonFileInfo> pictures = browse.getParcelableArrayListExtra("com.galdarix.homecloud.image.List");
		// Only one result is an image, so the browser gets that one picture and no other pictures
		// from the disk.
		assertEquals(1, pictures.size());

		// audio streams, other files are fetched to be opened
		int audio = found.indexOf("/beach & sea.mp3");
		list.performItemClick(null, audio, audio);
		String prefix = "http://127.0.0.1/api/v1/download?token=" + app().getToken() + "&path=";
		assertEquals("beach & sea.mp3", played(shadowOf(mActivity).getNextStartedActivity()));
		int text = found.indexOf("/beach.txt");
		list.performItemClick(null, text, text);
		// Only the text file is queued, because the audio tap streamed instead.
		assertEquals(Arrays.asList(prefix + "%2Fbeach.txt"),
				column(Downloads.ALL_DOWNLOADS_CONTENT_URI, Downloads.COLUMN_URI));

		FileSearchActivity again = Robolectric.buildActivity(FileSearchActivity.class).setup().get();
		AutoCompleteTextView keyword = (AutoCompleteTextView) again.findViewById(R.id.keyword);
		// The new screen's autocomplete holds exactly the one saved keyword.
		assertEquals(1, keyword.getAdapter().getCount());
		assertEquals("BEACH", keyword.getAdapter().getItem(0));
	}

	@Test
	public void emptyKeywordDoesNothing() throws Exception {
		mActivity = Robolectric.buildActivity(FileSearchActivity.class).setup().get();
		search("");
		// An empty keyword neither shows the progress view nor saves a keyword set.
		assertEquals(View.GONE, mActivity.findViewById(R.id.progress).getVisibility());
		assertNull(mActivity.mSp.getStringSet("keyword", null));
	}
}
