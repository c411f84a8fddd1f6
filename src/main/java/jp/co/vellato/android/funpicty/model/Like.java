package jp.co.vellato.android.funpicty.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's like of one picture.
 */
@ParseClassName("Like")
public class Like extends ParseObject {
	private static final String USER = "user";
	private static final String PICTURE = "picture";

	public Like() {
		super();
	}

	/**
	 * The logged-in user's likes, newest first, with their pictures; empty when nobody is logged
	 * in. Blocking: call off the UI thread.
	 */
	public static List<Like> getMyFavors(int limit) throws ParseException {
		FunpictyUser user = FunpictyUser.getCurrentUser();
		if (user == null || !user.isLoginedUser()) {
			return new ArrayList<Like>();
		}
		ParseQuery<Like> query = new ParseQuery<Like>(Like.class);
		query.whereEqualTo(USER, user.getParseUser());
		query.include(PICTURE);
		query.orderByDescending("createdAt");
		query.setLimit(limit);
		return query.find();
	}
}
