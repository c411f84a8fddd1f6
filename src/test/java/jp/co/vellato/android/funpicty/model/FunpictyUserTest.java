/*
 * Runs a user through sign-up, logout, synchronous and callback login, and a profile upload
 * against a live Parse server. It then reads the stored user back with a query to check that the
 * screen name and image were saved.
 */
package jp.co.vellato.android.funpicty.model;

import static jp.co.vellato.android.funpicty.FunpictyTests.unique;
import static jp.co.vellato.android.funpicty.FunpictyTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
public class FunpictyUserTest {

	@Test
	public void signUpLoginLogoutAndProfileAgainstTheServer() throws Exception {
		String name = unique("u");
		// Signing up also logs the user in.
		new FunpictyUser(name, "secret1", name + "@example.com").signUp();
		assertTrue(FunpictyUser.isLogined());
		FunpictyUser current = FunpictyUser.getCurrentUser();
		assertEquals(name, current.getParseUser().getUsername());
		// logout returns true on success, after which there is no current user.
		assertTrue(current.logout());
		assertFalse(FunpictyUser.isLogined());
		assertNull(FunpictyUser.getCurrentUser());

		FunpictyUser.login(name, "secret1");
		assertTrue(FunpictyUser.isLogined());
		FunpictyUser.getCurrentUser().logout();
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// The callback stores the user on success or the exception on failure, so a non-null
		// result means either outcome arrived.
		FunpictyUser.login(name, "secret1", (user, e) -> result.set(e == null ? user : e));
		waitFor(() -> result.get() != null);
		assertTrue(result.get() instanceof ParseUser);

		File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
		// Any bytes serve as the profile image; only its upload is checked.
		FileEx.writeByteArray(new byte[] { 1, 2, 3 }, icon.getAbsolutePath());
		Map<String, String> params = new HashMap<String, String>();
		params.put(FunpictyUser.SCREEN_NAME, "Manga Fan");
		params.put(FunpictyUser.PROFILE_IMAGE, icon.getAbsolutePath());
		final AtomicReference<ParseException> saved = new AtomicReference<ParseException>();
		// A separate flag is needed because a successful save reports a null exception, which
		// saved alone cannot tell apart from not done yet.
		final boolean[] done = new boolean[1];
		FunpictyUser.getCurrentUser().uploadProfile(params, e -> { saved.set(e); done[0] = true; });
		waitFor(() -> done[0]);
		assertNull(saved.get());

		// Queries the server so the assertions check stored values, not the local object.
		ParseUser stored = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
		assertEquals("Manga Fan", stored.getString(FunpictyUser.SCREEN_NAME));
		assertNotNull(stored.getParseFile(FunpictyUser.PROFILE_IMAGE).getUrl());
	}
}
