/*
 * Opens the about screen and checks its version label, the forum link intent and the agreement
 * dialog, then checks that a feedback commit thanks the user and closes at once.
 */
package com.galdarix.homecloud.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The about and feedback screens the more tab opens.
 */
public class AboutActivityTest extends RouterTestCase {

	@Test
	public void aboutShowsVersionForumAndAgreement() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("V 1.0", ((TextView) about.findViewById(R.id.app_versison)).getText().toString());

		about.findViewById(R.id.forum).performClick();
		Intent forum = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		// The forum row hands the address to a viewer through ACTION_VIEW; the test compares the
		// exact data string.
		assertEquals("http://bbs.example/forum/zhzz/", forum.getDataString());

		// the agreement is read in the encoding it was written in
		about.findViewById(R.id.agreement).performClick();
		// The agreement appears as the message of an alert dialog; the message is passed as the
		// failure text so a wrongly decoded file is easy to see.
		String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(text, text.startsWith("HomeCloud 用户协议"));
	}

	@Test
	public void feedbackCommitThanksAndCloses() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("Works well");
		feedback.findViewById(R.id.feedback_commit).performClick();
		// The feedback commit needs no waiting: the toast and the finish both happen during the
		// click.
		assertEquals(feedback.getString(R.string.commit_sucess), ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}
}
