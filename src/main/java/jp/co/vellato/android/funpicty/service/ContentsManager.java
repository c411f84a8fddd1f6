package jp.co.vellato.android.funpicty.service;

import com.parse.ParseException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.vellato.android.funpicty.model.ContentsCategory;
import jp.co.vellato.android.funpicty.model.Like;
import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.gallery.model.MessageDetail;
import jp.co.vellato.android.gallery.model.SodaApp;

/**
 * Holds what the fetch service loaded last, for every screen. The fetch threads write, the UI
 * reads; a list is null until loaded or after its fetch failed.
 */
public class ContentsManager {

	private static ContentsManager sInstance;

	private volatile List<PictureImage> mNewestImages;
	private volatile List<PictureImage> mPopularImages;
	private volatile List<PictureImage> mMyPosts;
	private volatile List<MessageDetail> mMessages;
	private volatile List<ContentsCategory> mCategory;
	private volatile List<Like> mMyLikes;
	private volatile List<SodaApp> mApps;
	/** The last error of each data set, by key (e.g. "key_newest_error"). */
	private final Map<String, ParseException> mLastErrorMap = new ConcurrentHashMap<String, ParseException>();

	private ContentsManager() {
	}

	public static synchronized ContentsManager getInstance() {
		if (sInstance == null) {
			sInstance = new ContentsManager();
		}
		return sInstance;
	}

	public List<PictureImage> getNewestImages() {
		return mNewestImages;
	}

	public void setNewestImages(List<PictureImage> list) {
		mNewestImages = list;
	}

	public List<PictureImage> getPopularImages() {
		return mPopularImages;
	}

	public void setPopularImages(List<PictureImage> list) {
		mPopularImages = list;
	}

	public List<PictureImage> getMyPosts() {
		return mMyPosts;
	}

	public void setMyPosts(List<PictureImage> list) {
		mMyPosts = list;
	}

	public List<MessageDetail> getMessages() {
		return mMessages;
	}

	public void setMessageDetails(List<MessageDetail> list) {
		mMessages = list;
	}

	public List<ContentsCategory> getCategory() {
		return mCategory;
	}

	public void setCategory(List<ContentsCategory> list) {
		mCategory = list;
	}

	/**
	 * Looks the id up among the loaded categories; null when they are not loaded or none has it.
	 */
	public ContentsCategory getCategoryById(String objectId) {
		List<ContentsCategory> list = mCategory;
		if (list != null) {
			for (ContentsCategory category : list) {
				if (category.getObjectId().equals(objectId)) {
					return category;
				}
			}
		}
		return null;
	}

	public List<Like> getMyLikes() {
		return mMyLikes;
	}

	public void setMyLikes(List<Like> list) {
		mMyLikes = list;
	}

	public List<SodaApp> getApps() {
		return mApps;
	}

	public void setApps(List<SodaApp> list) {
		mApps = list;
	}

	public Map<String, ParseException> getLastErrorMap() {
		return mLastErrorMap;
	}
}
