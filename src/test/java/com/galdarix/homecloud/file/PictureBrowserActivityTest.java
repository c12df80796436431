/*
 * Opens the picture browser with two router pictures and a start position of 1, passed in extras
 * the way the category list and the search pass them. The pager must start on the second page with
 * that picture's name as the title. Both pages must load the 40x30 image from the router and hide
 * their loading views. On the first page, the info menu must show the name, size and path, and the
 * download menu must queue one row whose uri is the download url with the token and the encoded
 * path.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.transmission.download.Downloads;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import uk.co.senab.photoview.PhotoView;

/**
 * The picture browser, as the category list and the search open it.
 */
public class PictureBrowserActivityTest extends FileTestCase {

	@Test
	public void pagesFromTheGivenPictureWithImagesFromTheRouter() throws Exception {
		// The two pictures are put on the router's disk in different folders, one of them outside
		// My Pictures.
		disk("My Pictures/one.png");
		disk("Trip/two.png");
		ArrayList<CommonFileInfo> pictures = new ArrayList<CommonFileInfo>();
		for (String path : new String[] { "/My Pictures/one.png", "/Trip/two.png" }) {
			CommonFileInfo info = new CommonFileInfo();
			info.path = path;
			// This size is what the info dialog later shows as "100 B".
			info.size = 100;
			pictures.add(info);
		}
		Intent intent = new Intent(app(), PictureBrowserActivity.class)
				.putExtra("com.galdarix.homecloud.image.POSITION", 1)
				.putParcelableArrayListExtra("com.galdarix.homecloud.image.List", pictures);
		final PictureBrowserActivity activity = Robolectric.buildActivity(PictureBrowserActivity.class, intent)
				.setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.browser_picture_pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("two.png", activity.getTitle().toString());

		// both pages show the 40x30 picture read through the download url
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < pager.getChildCount(); i++) {
					View page = pager.getChildAt(i);
					Drawable image = ((PhotoView) page.findViewById(R.id.image)).getDrawable();
					if (image == null || image.getIntrinsicWidth() != 40
							|| page.findViewById(R.id.loading).getVisibility() != View.GONE) {
						return false;
					}
				}
				// Every child must be loaded and there must be two of them, so a pager that has
				// built only one page does not pass.
				return pager.getChildCount() == 2;
			}
		});

		// Switching pages changes the title to that page's file name.
		pager.setCurrentItem(0);
		assertEquals("one.png", activity.getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.action_pic_info);
		String info = shadowOf(dialog()).getMessage().toString();
		assertTrue(info, info.contains("one.png") && info.contains("100 B") && info.contains("/My Pictures/one.png"));

		shadowOf(activity).clickMenuItem(R.id.action_download);
		idle();
		assertEquals(activity.getString(R.string.add_to_download), ShadowToast.getTextOfLatestToast());
		// The path is percent-encoded, with each slash as %2F and the space as %20.
		assertEquals(Arrays.asList("http://127.0.0.1/api/v1/download?token=" + app().getToken()
				+ "&path=%2FMy%20Pictures%2Fone.png"), column(Downloads.ALL_DOWNLOADS_CONTENT_URI, Downloads.COLUMN_URI));
	}
}
