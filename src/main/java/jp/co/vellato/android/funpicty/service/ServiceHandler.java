package jp.co.vellato.android.funpicty.service;

import com.parse.ParseException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the completions of the fetch threads to the registered observers. Called from any
 * thread; each observer delivers on its activity's UI thread.
 */
public class ServiceHandler {

	public enum HandlerType {
		MyPost, Messages, Category, MyFavor, Apps, Newest, Popular
	}

	private static final List<FetchServiceObserver> sObservers = new CopyOnWriteArrayList<FetchServiceObserver>();

	public static void registerObserver(FetchServiceObserver observer) {
		if (observer != null && !sObservers.contains(observer)) {
			sObservers.add(observer);
		}
	}

	public static void unregisterObserver(FetchServiceObserver observer) {
		sObservers.remove(observer);
	}

	/**
	 * @param e
	 *            null when the fetch succeeded
	 * @param type
	 *            which data set finished
	 */
	public static void completeFetchData(ParseException e, HandlerType type) {
		for (FetchServiceObserver observer : sObservers) {
			observer.post(e, type);
		}
	}
}
