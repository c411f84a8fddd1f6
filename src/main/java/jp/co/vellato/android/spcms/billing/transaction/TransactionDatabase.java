/*
 * Keeps one SQLite row per order id, written by storeTransaction and read back by query, sorted by
 * purchase time. Each instance opens a writable database in its constructor and must be closed;
 * BillingService opens one per request and closes it in finally. Rows carry no state column, so
 * everything read back is rebuilt as PURCHASED.
 */
package jp.co.vellato.android.spcms.billing.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.billing.Consts;

/**
 * 購入済みの注文を保存する購入履歴DBです。
 * 保存するのは PURCHASED の注文だけで、ほかの状態の通知はその注文を削除します。
 */
public class TransactionDatabase {

	private static final String DATABASE_NAME = "spcms_transaction.db";
	/**
	 * Raising this runs onUpgrade, which drops the table and every stored purchase with it.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "purchased_transactions";
	private static final String ORDER_ID_COL = "order_id";
	private static final String PRODUCT_ID_COL = "product_id";
	private static final String PURCHASE_TIME_COL = "purchase_time";
	private static final String PAYLOAD_COL = "developer_payload";

	private final DatabaseHelper mHelper;
	private final SQLiteDatabase mDb;

	public TransactionDatabase(Context context) {
		mHelper = new DatabaseHelper(context);
		// Creates the file and runs onCreate on first use; throws SQLiteException if the database
		// cannot be opened.
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * @return 購入済みの注文として保存したら true
	 */
	public boolean storeTransaction(PaymentTransaction pt) {
		if (pt.getPurchaseState() != Consts.PurchaseState.PURCHASED) {
			// Deleting an order id that has no row changes nothing; false is returned either way.
			mDb.delete(TABLE, ORDER_ID_COL + "=?", new String[]{pt.getOrderId()});
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(ORDER_ID_COL, pt.getOrderId());
		values.put(PRODUCT_ID_COL, pt.getProductId());
		values.put(PURCHASE_TIME_COL, pt.getPurchaseTime());
		values.put(PAYLOAD_COL, pt.getDeveloperPayload());
		// replace is INSERT OR REPLACE: a second PURCHASED notice for the same order id overwrites
		// its row. It returns -1 on failure, for example a null product id against the not-null
		// column.
		return mDb.replace(TABLE, null, values) != -1;
	}

	/**
	 * @return 商品(サービスID)の購入済みの注文。無ければ null
	 */
	public PaymentTransaction getTransactionByProductId(String productId) {
		// Rows are sorted by purchase time ascending, so when several orders share a product the
		// earliest one is returned.
		List<PaymentTransaction> list = query(PRODUCT_ID_COL + "=?", new String[]{productId});
		return list.isEmpty() ? null : list.get(0);
	}

	public List<PaymentTransaction> getAllTransactions() {
		return query(null, null);
	}

	private List<PaymentTransaction> query(String selection, String[] args) {
		// Ascending order by purchase_time for every caller.
		Cursor c = mDb.query(TABLE, null, selection, args, null, null, PURCHASE_TIME_COL);
		try {
			// getCount only sizes the list.
			List<PaymentTransaction> result = new ArrayList<PaymentTransaction>(c.getCount());
			while (c.moveToNext()) {
				result.add(new PaymentTransaction(
						c.getString(c.getColumnIndex(ORDER_ID_COL)),
						c.getString(c.getColumnIndex(PRODUCT_ID_COL)),
						Consts.PurchaseState.PURCHASED,
						c.getLong(c.getColumnIndex(PURCHASE_TIME_COL)),
						c.getString(c.getColumnIndex(PAYLOAD_COL))));
			}
			return result;
		} finally {
			// The cursor is closed even if a column lookup throws.
			c.close();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + "("
					+ ORDER_ID_COL + " text primary key, "
					+ PRODUCT_ID_COL + " text not null, "
					+ PURCHASE_TIME_COL + " integer, "
					+ PAYLOAD_COL + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 版が変わったら表を作り直します
			db.execSQL("drop table if exists " + TABLE);
			onCreate(db);
		}
	}
}
