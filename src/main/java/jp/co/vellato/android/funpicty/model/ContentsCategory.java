package jp.co.vellato.android.funpicty.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * A category a picture can be posted under (PictureImage's "category" pointer).
 */
@ParseClassName("Category")
public class ContentsCategory extends ParseObject {

	public ContentsCategory() {
		super();
	}

	/**
	 * Every category, oldest first. Blocking: call off the UI thread.
	 */
	public static List<ContentsCategory> fetchAllCategory() throws ParseException {
		ParseQuery<ContentsCategory> query = new ParseQuery<ContentsCategory>(ContentsCategory.class);
		query.orderByAscending("createdAt");
		return query.find();
	}
}
