/*
 * A Parse-backed model of a posted picture, stored as a "PictureImage" row. It exposes the
 * picture's image and thumbnail files, size, type, caption, like and comment counts, author, app
 * and category as fields. The static fetch methods build ParseQuery objects that sort by newest or
 * by likes and eager-load the pointed-to category and app. The newest and popular queries also
 * keep only rows that have an author and load that author too. LoadOption carries the filters, and
 * a null option falls back to the fixed no-argument queries. Every fetch calls find(), which
 * blocks until the server answers.
 */
package jp.co.vellato.android.funpicty.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.gallery.model.SodaApp;

@ParseClassName("PictureImage")
public class PictureImage extends ParseObject implements Serializable{

	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String IMAGE_FILE = "imageFile";
	private static final String THUMBNAIL_FILE = "thumbnailFile";
	private static final String FILE_TYPE = "fileType";
	private static final String AUTHOR = "author";
	private static final String APPLICATION = "application";
	public static final String CAPTION = "caption";
	public static final String LIKE_COUNT = "likeCount";
	public static final String COMMENT_COUNT = "commentCount";
	public static final String CATEGORY = "category";
	/**
	 * Defaults to true, which leaves category optional. Setting it to false makes both newest
	 * queries and the filtered popular query drop rows that have no category.
	 */
	public static boolean DISABLE_CATEGORY = true;
	private static final long serialVersionUID = 1L;
	
	/**
	 * A daysAgo of zero or less turns off the date filter. A null targetApp or category means that
	 * field is not filtered.
	 */
	public static class LoadOption {
		public int daysAgo = -1; 
		public int limit = 30;
		public SodaApp targetApp;
		public ContentsCategory category;
	}
	
	/**
	 * Parse subclasses need a public no-argument constructor so the SDK can build them from query
	 * results.
	 */
	public PictureImage (){
		super();
	}
	
	public int getLikeCount(){
		// getInt returns 0 when the field is absent, so an unset count reads as zero.
		return getInt(LIKE_COUNT);
	}
	
	public void setLikeCount(int value){
		put(LIKE_COUNT, value);
	}
	
	public int getCommentCount(){
		return getInt(COMMENT_COUNT);
	}
	
	public void setCommentCount(int value){
		put(COMMENT_COUNT, value);
	}
	
	public String getImageUrl(){
		ParseFile file = getParseFile(IMAGE_FILE);
		return (file == null)? null: file.getUrl();
	}
	
	public String getThumbnailUrl(){
		ParseFile file = getParseFile(THUMBNAIL_FILE);
		return (file == null)? null: file.getUrl();
	}
	
	public void setApplication(SodaApp app){
		put(APPLICATION, app);
	}
	public SodaApp getApplication(){
		return (SodaApp)getParseObject(APPLICATION);
	}
	public void setCategory(ContentsCategory category){
		put(CATEGORY, category);
	}
	public ContentsCategory getCategory(){
		// Checks has() first and then null, so an absent or cleared category both yield null.
		return (has(CATEGORY) && getParseObject(CATEGORY) != null)?
			(ContentsCategory)getParseObject(CATEGORY): null;
	}
	public void setAuthor(ParseUser user){
		put(AUTHOR, user);
	}
	public String getScreenName(){
		ParseUser user = getParseUser(AUTHOR);
		// Returns an empty string rather than null when no author is set.
		return (user == null)? "": user.getString(FunpictyUser.SCREEN_NAME);
	}
	public String getProfileImageUrl() {
		ParseUser user = getParseUser(AUTHOR);
		String result = null;
		if (user != null) {
			ParseFile file = user.getParseFile(FunpictyUser.PROFILE_IMAGE);
			result = (file == null) ? null : file.getUrl();
		}
		return result;
	}
	public void setImageFile(ParseFile file){
		put(IMAGE_FILE, file);
	}
	
	public void setThumbnailFile(ParseFile file){
		put(THUMBNAIL_FILE, file);
	}
	
	public void setImageWidth(int width){
		put(WIDTH, width);
	}
	
	public int getImageWidth(){
		return getInt(WIDTH);
	}
	
	public void setImageHeight(int height){
		put(HEIGHT, height);
	}
	
	public int getImageHeight(){
		return getInt(HEIGHT);
	}
	
	public void setFileType(String fileType){
		put(FILE_TYPE, fileType);
	}
	
	public String getFileType(){
		return getString(FILE_TYPE);
	}
	
	public void setCaption(String caption){
		put(CAPTION, caption);
	}
	
	public String getCaption(){
		String result = getString(CAPTION);
		// An absent caption becomes "" so callers can display it without a null check.
		return (result == null)? "": result;
	}
	
	public FunpictyUser getAuthor(){
		// Wraps whatever getParseUser returns, even null, leaving the wrapper's null checks to
		// handle a missing author.
		return new FunpictyUser(getParseUser(AUTHOR));
	}
	
	
	public static List<PictureImage> fetchPictureImages(LoadOption opt) throws ParseException {
		List<PictureImage> list;
		
		// A null option delegates to the fixed query, which is capped at 100 rows.
		if (opt == null) {
			list = PictureImage.fetchPictureImages();
		} else {
			ParseQuery<PictureImage> query = new ParseQuery<PictureImage>(PictureImage.class);
			query.orderByDescending("createdAt");
			
			query.whereExists(AUTHOR);
			query.include(AUTHOR);
			
			query.setLimit(opt.limit);
			
			if (DISABLE_CATEGORY == false){
				query.whereExists(CATEGORY);
			}
			query.include(CATEGORY);
			
			query.include("category");
			// For example, a daysAgo of 14 moves the calendar back 14 days from now, so only rows
			// created after that moment match.
			if (opt.daysAgo > 0){
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, - opt.daysAgo);
				query.whereGreaterThan("createdAt", cal.getTime());
			}
			
			if (opt.targetApp != null) {
				// The pointer match uses the object id, so a SodaApp carrying only its id is
				// enough.
				query.whereEqualTo(APPLICATION, opt.targetApp);
			}
			if (opt.category != null) {
				query.whereEqualTo(CATEGORY, opt.category);
			}
			
			query.include(APPLICATION);
			list = query.find();
		}
		return list;
	}
	
	public static List<PictureImage> fetchPictureImages() throws ParseException{
		ParseQuery<PictureImage> query = new ParseQuery<PictureImage>(PictureImage.class);
		query.orderByDescending("createdAt");
		query.whereExists(AUTHOR);
		query.include(AUTHOR);
		// A larger fixed cap than LoadOption's default of 30.
		query.setLimit(100);
		if (DISABLE_CATEGORY == false){
			query.whereExists(CATEGORY);
		}
		query.include(CATEGORY);
		query.include(APPLICATION);
		return query.find();
	}
	
	public static List<PictureImage> fetchPopularPictureImages(LoadOption opt) throws ParseException {
		List<PictureImage> list;
		if (opt == null) {
			list = PictureImage.fetchPopularPictureImages();
		} else {
			ParseQuery<PictureImage> query = new ParseQuery<PictureImage>(PictureImage.class);
			// Sorts mainly by like count, with ties broken newest first.
			query.orderByDescending(LIKE_COUNT);
			query.addDescendingOrder("createdAt");
			
			// 作者が存在するもののみ
			query.whereExists(AUTHOR);
			
			// 情報の取得に作者を含める。
			query.include(AUTHOR);
			
			if (DISABLE_CATEGORY == false){
				query.whereExists(CATEGORY);
			}
			query.include(CATEGORY);
			
			query.setLimit(opt.limit);
			if (opt.daysAgo > 0){
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, - opt.daysAgo);
				query.whereGreaterThan("createdAt", cal.getTime());
			}
			if (opt.targetApp != null) {
				query.whereEqualTo(APPLICATION, opt.targetApp);
			}
			if (opt.category != null) {
				query.whereEqualTo(CATEGORY, opt.category);
			}
			query.include(APPLICATION);
			
			list = query.find();
		}
		
		return list;
	}
	
	/**
	 * Sets no limit, so the query's default page size applies, and never requires a category.
	 */
	public static List<PictureImage> fetchPopularPictureImages() throws ParseException{
		ParseQuery<PictureImage> query = new ParseQuery<PictureImage>(PictureImage.class);
		query.orderByDescending(LIKE_COUNT);
		query.addDescendingOrder("createdAt");
		
		// 作者が存在するもののみ
		query.whereExists(AUTHOR);
		
		// 情報の取得に作者を含める。
		query.include(AUTHOR);
		query.include(APPLICATION);
		return query.find();
	}
	
	/**
	 * ユーザが投稿したもの
	 * @param loginUser
	 * @return
	 * @throws ParseException 
	 */
	public static List<PictureImage> fetchMyPost(FunpictyUser loginUser) throws ParseException{
		List<PictureImage> list;
		// Returns null, not an empty list, when the user is not authenticated, so callers must
		// handle null.
		if (!loginUser.isLoginedUser()){
			Logger.d("User is not logined");
			list = null;
		} else {
			ParseQuery<PictureImage> query = new ParseQuery<PictureImage>(PictureImage.class);
			query.orderByDescending("createdAt");
			// Matches rows whose author pointer is this user. No date or count limit is set here.
			query.whereEqualTo(AUTHOR, loginUser.getParseUser());
			query.include(CATEGORY);
			query.include(APPLICATION);
			 list = query.find();
		}
		
		return list;
	}
}
