/*
 * Checks photo search, which loads people from the photo index as chips. Tapping a chip adds it
 * once to a keyword row that is hidden at alpha 0 while empty, and searching shows the photos
 * linked to the chosen people through their face samples. A result opens the picture browser in
 * search mode. Two more tests cover a search made before the people have loaded, and an index with
 * no people, where the activity shows a message and closes.
 */
package com.galdarix.homecloud.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.PictureBrowserActivity;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Photo search: the people as chips, the chosen ones as keywords, the photos of all of them.
 */
public class PhotoSearchActivityTest extends PhotoTestCase {

	/**
	 * RecyclerView creates no child views until it is measured and laid out, so this lays it out
	 * at 1000 by 100 pixels before reading child i's keyword text.
	 */
	private String keyword(RecyclerView row, int i) {
		row.measure(0, 0);
		row.layout(0, 0, 1000, 100);
		return ((TextView) row.getChildAt(i).findViewById(R.id.search_item_keyword)).getText().toString();
	}

	@Test
	public void chosenPeopleAreSearchedAndAResultOpensTheBrowser() throws Exception {
		photo("My Pictures/a.jpg", 1500000000000L);
		photo("My Pictures/b.jpg", 1500100000000L);
		photo(".faces/1.jpg", 1500000000000L);
		mRouter.addFace("/.faces/1.jpg", "/My Pictures/b.jpg");
		PhotoIndexHelper helper = new PhotoIndexHelper(app());
		helper.createTag("Ann");
		// Bob is created second, so he is chip 1, and his face sample links him to photo b only.
		int bob = helper.createTag("Bob");
		helper.addSampleToTag(String.valueOf(bob), "/.faces/1.jpg");

		final PhotoSearchActivity activity = Robolectric.buildActivity(PhotoSearchActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.person_view).getVisibility() == View.VISIBLE;
			}
		});
		RecyclerView people = (RecyclerView) activity.findViewById(R.id.person_keyword_view);
		RecyclerView keywords = (RecyclerView) activity.findViewById(R.id.search_keyword_view);
		assertEquals(2, people.getAdapter().getItemCount());
		assertEquals("Bob", keyword(people, 1));
		// The keyword row stays invisible, at alpha 0, while no keyword is chosen.
		assertEquals(0f, keywords.getAlpha(), 0f);

		// Bob twice: one keyword
		people.getChildAt(1).performClick();
		people.getChildAt(1).performClick();
		assertEquals(1, keywords.getAdapter().getItemCount());
		assertEquals("Bob", keyword(keywords, 0));
		// The first keyword makes the row fully visible.
		assertEquals(1f, keywords.getAlpha(), 0f);

		activity.findViewById(R.id.search).performClick();
		final GridView results = (GridView) activity.findViewById(R.id.search_result_grid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return results.getVisibility() == View.VISIBLE;
			}
		});
		// Only b matches: it is the photo linked to Bob's one face sample.
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureBrowserActivity.class.getName(), intent.getComponent().getClassName());
		// The browser is told that it was opened from a search.
		assertTrue(intent.getBooleanExtra("search", false));
		List<CommonFileInfo> list = intent.getParcelableArrayListExtra("com.galdarix.homecloud.image.List");
		assertEquals("/My Pictures/b.jpg", list.get(0).path);

		// removing the last keyword hides the row again
		keywords.getChildAt(0).findViewById(R.id.search_item_del).performClick();
		assertEquals(0f, keywords.getAlpha(), 0f);
		// A child still sits at index 0 after the last keyword is removed, but its keyword text is
		// empty.
		assertEquals("", keyword(keywords, 0));
	}

	@Test
	public void aSearchBeforeThePeopleHaveLoadedFindsNothing() throws Exception {
		new PhotoIndexHelper(app()).createTag("Ann");
		final PhotoSearchActivity activity;
		synchronized (mRouter) {
			// the router answers no call while this is held, so the people are still loading
			activity = Robolectric.buildActivity(PhotoSearchActivity.class).setup().get();
			// The search is clicked inside the lock, while the people are still loading.
			activity.findViewById(R.id.search).performClick();
		}
		// The search reports no result instead of waiting for the people.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.no_result).getVisibility() == View.VISIBLE;
			}
		});
		// Once the lock is released the people still load, with Ann as the only chip.
		assertEquals(1, ((RecyclerView) activity.findViewById(R.id.person_keyword_view)).getAdapter()
				.getItemCount());
	}

	@Test
	public void withNoPeopleItSaysSoAndCloses() throws Exception {
		// No person exists in the index, so the activity closes itself once loading is done.
		final PhotoSearchActivity activity = Robolectric.buildActivity(PhotoSearchActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// Drains the main looper so that the toast posted on closing is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.none_face_tag), ShadowToast.getTextOfLatestToast());
	}
}
