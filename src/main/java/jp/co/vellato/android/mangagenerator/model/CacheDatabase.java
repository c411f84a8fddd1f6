/*
 * Caches products, their items and each item's scene file names in a local SQLite database, and
 * rebuilds model objects from it. A DatabaseHelper creates the three tables on first open. The
 * constructor opens one writable connection, and every method shares it until close is called.
 * Writes go through SQLite replace, so a row with an existing primary key is overwritten.
 * replaceProduct also writes the product's items, and replaceSceneData writes an item row before
 * its scene row. Reads map cursors back through the private result-set methods, and each product
 * read runs a further item query keyed by ref_product_id.
 */
package jp.co.vellato.android.mangagenerator.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;

/**
 * 
 * Cache database is caching Data from SPCMS server.
 *
 */
public final class CacheDatabase {
	/**
	 * Owns the connection that close() shuts down.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Writable connection opened once in the constructor and used by every read and write; it is
	 * no longer usable after close().
	 */
	private SQLiteDatabase mDb;
	
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "manga_cache.db";
	public static final String ITEM_TABLE = "items_cache_table";
	public static final String PRODUCT_TABLE = "products_cahce_table";
	public static final String SCENEDATA_TABLE = "scene_data_table";
	
	public static final String PRODUCT_ID_COL = "product_id";
	public static final String PRODUCT_NAME_COL = "product_name";
	public static final String PRODUCT_NAME_JA_COL = "product_name_ja";
	public static final String PRODUCT_SERVICE_ID_COL = "product_service_id";
	public static final String PRODUCT_DETAIL_COL = "product_detail";
	public static final String PRODUCT_DETAIL_JA_COL = "product_detail_ja";
	public static final String PRODUCT_IS_CHARGED_COL = "product_charged";
	public static final String PRODUCT_UPDATE_COL = "product_updatedate";
	public static final String PRODUCT_EXTRA_INFO01_COL = "product_extra01";
	public static final String PRODUCT_EXTRA_INFO01_JA_COL = "product_extra01_ja";
	public static final String PRODUCT_EXTRA_INFO02_COL = "product_extra02";
	public static final String PRODUCT_EXTRA_INFO02_JA_COL = "product_extra02_ja";
	public static final String PRODUCT_EXTRA_INFO03_COL = "product_extra03";
	public static final String PRODUCT_EXTRA_INFO03_JA_COL = "product_extra03_ja";
	
	public static final String ITEM_ID_COL = "item_id";
	public static final String REF_PRODUCT_ID_COL = "ref_product_id";
	public static final String ITEM_NAME_COL = "item_name";
	public static final String ITEM_DETAIL_COL = "item_DETAIL";
	public static final String ITEM_UPDATE_COL = "item_updatedate";
	public static final String ITEM_NAME_JA_COL = "item_name_ja";

	public static final String BG_FILENAME_COL = "bg_name_text";
	public static final String SF_FILENAME_COL = "sf_name_text";
	
	public static final String PRODUCT_TYPE = "product_type";

	
	/**
	 * Opening the writable database here makes SQLiteOpenHelper run onCreate on first use, or
	 * onUpgrade when the stored version differs, before any method can query.
	 */
	public CacheDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Closing the helper closes mDb as well; nothing reopens it, so the instance should not be
	 * used afterwards.
	 */
	public void close(){
		mDatabaseHelper.close();
		Logger.d("Transaction DB is closed");
	}
	
	/**
	 * Counts the stored records, where a record counts when replaceSceneData returns anything but
	 * -1; an empty list returns 0.
	 */
	public int replaceSceneDataList(List<SceneData> contents) {
		int result = 0;
		for(SceneData m : contents){
			int ret = replaceSceneData(m);
			if( ret != -1){
				++result;
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @param contents
	 * @param reference_id product id.
	 */
	public int replaceItemList(List<Item> contents, int reference_id) {
		// Uses the same counting as replaceSceneDataList, and each item is stored under
		// reference_id rather than its own product id.
		int result = 0;
		for(Item m : contents){
			int ret = replaceItemData(m, reference_id);
			if( ret != -1){
				++result;
			}
		}
		return result;
	}
	
	/**
	 * Returns the item with this id combined with its scene file names, or null when no item row
	 * has the id. Because of the outer join, an item without a scene row still comes back, with
	 * null background and surface names.
	 */
	public SceneData findSceneDataById(int id){
		Cursor c = null;
		SceneData result = null;
		
		try {
			// left outer join item and scene data with query
			String query = "select * "
					 + "from " + ITEM_TABLE + " " 
					 + "left outer join " + SCENEDATA_TABLE + " " 
					 + "on " + ITEM_TABLE + "."+ ITEM_ID_COL + " = " + SCENEDATA_TABLE + "."+ITEM_ID_COL + " " 
					 + "where " + ITEM_TABLE + "."+ ITEM_ID_COL + " = " + id;
			// The id is an int, so concatenating it yields a plain numeric literal in the SQL.
			c = mDb.rawQuery(query, null);
					
			if( c != null){
				List<SceneData> items = sceneDataListResultSet(c);
				if(items.size() > 0){
					result = items.get(0);
					// The id is set from the argument because each joined row carries an item_id
					// column from both tables, and the scene table's copy is null for items
					// without scenes.
					result.setId(id);
					Logger.d("Found Scene data id is " + id + " and " + (result.hasSceneData() ? " has scenes" : "does not have scenes"));
				}
			} else {
				Logger.d("Cursor is null, many be something wrong");
			}
		} finally {
			if( c != null){
				c.close();
				c = null;
			}
		}
		
		
		return result;
	}
	
	/**
	 * Expected : SQL statements, left outer join with items, scene data table.
	 * @param c
	 */
	private List<SceneData> sceneDataListResultSet(Cursor c){
		// member of item.
		int item_id = c.getColumnIndex(ITEM_ID_COL);
		int product_id = c.getColumnIndex(REF_PRODUCT_ID_COL);
		int name = c.getColumnIndex(ITEM_NAME_COL);
		int detail = c.getColumnIndex(ITEM_DETAIL_COL);
		int update = c.getColumnIndex(ITEM_UPDATE_COL);
		int name_ja = c.getColumnIndex(ITEM_NAME_JA_COL);
		
		// memember of scene data
		int bg_name = c.getColumnIndex(BG_FILENAME_COL);
		int sf_name = c.getColumnIndex(SF_FILENAME_COL);
		
		// Presized to the row count; reading starts from the cursor's current position, which
		// right after a query is before the first row.
		List<SceneData> result = new ArrayList<SceneData>(c.getCount()); 
		
		while(c.moveToNext()){
			Item m = new Item();
			m.setId(c.getInt(item_id));
			m.setProductId(c.getInt(product_id));
			m.setName(c.getString(name));
			m.setName(c.getString(name_ja), "ja");
			m.setDetail(c.getString(detail));
			m.setUpdateTime(c.getString(update));
			
			// These two columns come only from scene_data_table and are null when the outer join
			// found no scene row.
			String bg = c.getString(bg_name);
			String sf = c.getString(sf_name);
			
			// Each joined row becomes one SceneData that wraps the item together with its two file
			// names.
			SceneData data = new SceneData(m, bg, sf);
			result.add(data);
		}
		return result;
	}
	
	/**
	 * Uses the same column mapping as sceneDataListResultSet but without scene columns; the caller
	 * keeps the cursor and closes it.
	 */
	private List<Item> itemListResultSet(Cursor c){
		// member of item.
		int item_id = c.getColumnIndex(ITEM_ID_COL);
		int product_id = c.getColumnIndex(REF_PRODUCT_ID_COL);
		int name = c.getColumnIndex(ITEM_NAME_COL);
		int detail = c.getColumnIndex(ITEM_DETAIL_COL);
		int update = c.getColumnIndex(ITEM_UPDATE_COL);
		int name_ja = c.getColumnIndex(ITEM_NAME_JA_COL);

		
		List<Item> result = new ArrayList<Item>(c.getCount()); 
		
		while(c.moveToNext()){
			Item m = new Item();
			m.setId(c.getInt(item_id));
			m.setProductId(c.getInt(product_id));
			m.setName(c.getString(name));
			m.setName(c.getString(name_ja), "ja");
			m.setDetail(c.getString(detail));
			m.setUpdateTime(c.getString(update));
			
			result.add(m);
		}
		return result;
	}
	

	/**
	 * Builds one Product per row and runs a separate item-table query for each one, matching
	 * ref_product_id to the product id, so n products cost n+1 queries.
	 */
	private List<Product> productListResultSet(Cursor c){
		int idIndex = c.getColumnIndex(PRODUCT_ID_COL);
		int nameIndex = c.getColumnIndex(PRODUCT_NAME_COL);
		int name_ja_Index = c.getColumnIndex(PRODUCT_NAME_JA_COL);
		int serviceIdIndex = c.getColumnIndex(PRODUCT_SERVICE_ID_COL);
		int updateTimeIndex = c.getColumnIndex(PRODUCT_UPDATE_COL);
		int detailIndex = c.getColumnIndex(PRODUCT_DETAIL_COL);
		int detail_ja_Index = c.getColumnIndex(PRODUCT_DETAIL_JA_COL);
		
		int extra01 = c.getColumnIndex(PRODUCT_EXTRA_INFO01_COL);
		int extra01_ja = c.getColumnIndex(PRODUCT_EXTRA_INFO01_JA_COL);
		int extra02 = c.getColumnIndex(PRODUCT_EXTRA_INFO02_COL);
		int extra02_ja = c.getColumnIndex(PRODUCT_EXTRA_INFO02_JA_COL);
		int extra03 = c.getColumnIndex(PRODUCT_EXTRA_INFO03_COL);
		int extra03_ja = c.getColumnIndex(PRODUCT_EXTRA_INFO03_JA_COL);
		int chargedIndex = c.getColumnIndex(PRODUCT_IS_CHARGED_COL);
		int categoryIndex = c.getColumnIndex(PRODUCT_TYPE);
		
		List<Product> result = new ArrayList<Product>(c.getCount());
		while(c.moveToNext()){
			Product p = new Product();
			p.setId(c.getInt(idIndex));
			p.setName(c.getString(nameIndex));
			p.setName(c.getString(name_ja_Index), "ja");
			p.setDetail(c.getString(detailIndex));
			p.setDetail(c.getString(detail_ja_Index), "ja");
			p.setServiceId(c.getString(serviceIdIndex));
			p.setUpdateTime(c.getString(updateTimeIndex));
			// replaceProduct stores 1 for charged and 0 otherwise, and any non-zero value reads
			// back as charged.
			p.setChargedProduct(c.getInt(chargedIndex) != 0);
			
			// The six values keep the fixed order extra01, extra01_ja, extra02, extra02_ja,
			// extra03, extra03_ja, which are the positions replaceProduct reads from; empty
			// columns come back as null entries.
			List<String> extrainfos = new ArrayList<String>(6);
			extrainfos.add(c.getString(extra01));
			extrainfos.add(c.getString(extra01_ja));
			extrainfos.add(c.getString(extra02));
			extrainfos.add(c.getString(extra02_ja));
			extrainfos.add(c.getString(extra03));
			extrainfos.add(c.getString(extra03_ja));
			p.setExtrainfos(extrainfos);
			
			// Only the Advertisement category code maps back to Advertisement, and any other
			// stored code becomes NormalItem.
			int category = c.getInt(categoryIndex);
			if( category == Product.Category.Advertisement.categoryCode()){
				p.setCategoryId(Product.Category.Advertisement);
			} else {
				p.setCategoryId(Product.Category.NormalItem);
			}
			
			// make item list.
			Cursor itemcursor = null;
			try{
				// This nested cursor runs on the same connection while the product cursor is still
				// open, and the finally block closes it after each product.
				itemcursor = mDb.query(ITEM_TABLE,
									null, 
									REF_PRODUCT_ID_COL + " =?", 
									new String[]{String.valueOf(p.getId())}, null, null, null);
				if( itemcursor != null){
					List<Item> items = itemListResultSet(itemcursor);
					if(items != null){
						p.setItems(items);
					}
				}
			} finally {
				if( itemcursor!= null){
					itemcursor.close();
					itemcursor = null;
				}
			}
			result.add(p);
		}
		return result;
	}
	
	/**
	 * Supplies the literal appended to the ORDER BY clause in findAllProducts.
	 */
	public enum SortOrder {
		OrderAsc("asc"),
		OrderDes("desc"),
		;
		
		private String mOrderName;
		private SortOrder(String ordername){
			mOrderName = ordername;
		}
		public String getSort(){
			return mOrderName;
		}
	}

	/**
	 * Writes the item row first and the scene row keyed by the same item id only after that
	 * succeeds, so a failed item write leaves the scene table untouched. Returns the scene table's
	 * row id, which equals the item id for its integer primary key, or -1 on either failure.
	 */
	public int replaceSceneData(SceneData m) {
		ContentValues values = new ContentValues();
		values.put(ITEM_ID_COL, m.getId());
		values.put(REF_PRODUCT_ID_COL, m.getProductId());
		values.put(ITEM_NAME_COL, m.getName());
		values.put(ITEM_NAME_JA_COL, m.getName("ja"));
		values.put(ITEM_DETAIL_COL, m.getDetail());
		values.put(ITEM_UPDATE_COL, m.getUpdateTime());
		// table : items_cache_table
		long row = mDb.replace(ITEM_TABLE, null, values);	// Replace returns the row ID on success (also includes "Update" order even if there is no row on table)
		// The long row id is narrowed to int; with an integer primary key it is the item id
		// itself, for example 42 for item 42.
		int result = (int) row;	// ignore over flow.
		
		// SQLiteDatabase.replace returns -1 when the write fails.
		if(result != -1){	// can replace ?
			ContentValues datavalues = new ContentValues();
			datavalues.put(ITEM_ID_COL, m.getId());
			datavalues.put(SF_FILENAME_COL, m.getStoredSurfaceName());
			datavalues.put(BG_FILENAME_COL, m.getStoredBackgroundName());
			// table : scene_data_table
			row = mDb.replace(SCENEDATA_TABLE, null, datavalues);
			// From here the result reflects only the scene write, replacing the earlier item row
			// id.
			result = (int) row;	// ignore over flow.
			if(result != -1){
				Logger.d("SceneData repcale is success");
			} else {
				Logger.d("SceneData repcale is failed");
			}

		} else {
			Logger.d("SceneData repcale is failed");
		}
		return result;
	}
	
	/**
	 * Stores the item under ref_product_id, which is the column findProductById and
	 * productListResultSet later query by. Returns the row id, equal to the item id, or -1.
	 */
	public int replaceItemData(Item m, int ref_product_id) {
		ContentValues values = new ContentValues();
		values.put(ITEM_ID_COL, m.getId());
		values.put(REF_PRODUCT_ID_COL, ref_product_id);
		values.put(ITEM_NAME_COL, m.getName());
		values.put(ITEM_NAME_JA_COL, m.getName("ja"));
		values.put(ITEM_DETAIL_COL, m.getDetail());
		values.put(ITEM_UPDATE_COL, m.getUpdateTime());
		// table : items_cache_table
		long row = mDb.replace(ITEM_TABLE, null, values);	// Replace returns the row ID on success (also includes "Update" order even if there is no row on table)
		int ret = (int) row;	// ignore over flow.
		
		// Zero or more means success, since replace signals failure only with -1.
		if( ret >= 0){
			Logger.d("Item meta data is replaced, Referenced product id is " + ref_product_id + " replcaed item id is " + ret);
		} else {
			Logger.e("ret is -1 failed to replacement");
		}

		return ret;
	}

	
	/**
	 * A product counts here only when its returned row id is above 0, so a product with id 0 is
	 * written but not counted.
	 */
	public int replaceProductList(List<Product> contents) {
		int result = 0;
		for(Product p : contents){
			int ret = replaceProduct(p);
			if( ret > 0){
				++result;
			}
		}
		return result;
		
	}
	/**
	 * Deletes only from the item table, and returns the id it was given rather than the number of
	 * rows removed.
	 */
	public int deleteSceneData(int id){
		// remove record.
		mDb.delete(ITEM_TABLE, 
				ITEM_ID_COL + "=?", 
				new String[]{String.valueOf(id)});
		return id;
	}
	
	/**
	 * Empties the item table first and then the scene table; the returned count covers scene rows
	 * only.
	 */
	public int deleteAllSceneData(){
		// remove all records from table
		mDb.delete(ITEM_TABLE, null, null);
		return mDb.delete(SCENEDATA_TABLE, null, null);
	}
	
	/**
	 * Removes every product row; rows in the item table are left as they are.
	 */
	public int deleteAllProductData(){
		return mDb.delete(PRODUCT_TABLE, null, null);
	}
	
	/**
	 * Inner class for database helper
	 *
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{
		/**
		 * Version 1 is recorded in the database file, and an existing file with a different stored
		 * version triggers onUpgrade.
		 */
		private DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * Runs only when the database file does not exist yet, and creates all three tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createItemTable(db);
			cretaeProductTable(db);
			createSceneDataTable(db);
			
			Logger.d("Create new tables ");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db,
				int oldVersion, int newVersion) {
			// Switches on the target version. When it equals DATABASE_VERSION (1) nothing happens.
			// Any other target drops and recreates all three tables, which discards every cached
			// row.
			switch(newVersion){
			case DATABASE_VERSION:
				break;
			default:
				Logger.d("Database upgrade from old: " + oldVersion + " to: " + newVersion);
				db.execSQL("drop table if exists " + ITEM_TABLE);
				createItemTable(db);
				
				db.execSQL("drop table if exists " + PRODUCT_TABLE);
				cretaeProductTable(db);
				
				db.execSQL("drop table if exists " + SCENEDATA_TABLE);
				createSceneDataTable(db);
				break;
			}
		}
		
		private void createItemTable(SQLiteDatabase db){
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(ITEM_TABLE + "(");
			// item_id is an integer primary key, so a replace with the same item id overwrites the
			// existing row instead of adding a second one.
			sb.append(ITEM_ID_COL + " integer primary key, ");
			sb.append(REF_PRODUCT_ID_COL + " integer not null, ");
			sb.append(ITEM_NAME_COL + " text not null, ");
			sb.append(ITEM_NAME_JA_COL + " text, ");
			sb.append(ITEM_DETAIL_COL + " text, ");
			sb.append(ITEM_UPDATE_COL + " text");	// text = String format.
			sb.append(")");		// end create table parenthesis.
			
			db.execSQL(sb.toString());
		}
		
		/**
		 * Table for scenedata table.
		 * @param db
		 */
		private void createSceneDataTable(SQLiteDatabase db){
			// Holds one row per item, keyed by the same item_id as the item table;
			// findSceneDataById pairs the two tables on that column.
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(SCENEDATA_TABLE + "(");
			sb.append(ITEM_ID_COL + " integer primary key, ");
			sb.append(BG_FILENAME_COL + " text, ");
			sb.append(SF_FILENAME_COL + " text");
			sb.append(")");		// end create table parenthesis.
			
			db.execSQL(sb.toString());
		}

		
		private void cretaeProductTable(SQLiteDatabase db){
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(PRODUCT_TABLE + "(");
			sb.append(PRODUCT_ID_COL + " integer primary key, ");
			sb.append(PRODUCT_NAME_COL + " text not null, ");
			sb.append(PRODUCT_NAME_JA_COL + " text, ");
			sb.append(PRODUCT_DETAIL_COL + " text, ");
			sb.append(PRODUCT_DETAIL_JA_COL + " text, ");
			sb.append(PRODUCT_UPDATE_COL + " text, ");	// text = String format.
			sb.append(PRODUCT_SERVICE_ID_COL + " text, ");
			sb.append(PRODUCT_EXTRA_INFO01_COL + " text, ");
			sb.append(PRODUCT_EXTRA_INFO01_JA_COL + " text, ");
			sb.append(PRODUCT_EXTRA_INFO02_COL + " text, ");
			sb.append(PRODUCT_EXTRA_INFO02_JA_COL + " text, ");
			sb.append(PRODUCT_EXTRA_INFO03_COL + " text, ");
			sb.append(PRODUCT_EXTRA_INFO03_JA_COL + " text, ");
			// product_type and product_charged are not null, so replaceProduct always puts both; a
			// row missing either would make replace return -1.
			sb.append(PRODUCT_TYPE + " integer not null, ");
			sb.append(PRODUCT_IS_CHARGED_COL + " integer not null");
			sb.append(")");		// end create table parenthesis.
			
			db.execSQL(sb.toString());
		}
	}

	/**
	 * Replaces the product row and, when that succeeds and the product has items, replaces its
	 * items under the product id. The returned value is the product row id alone and says nothing
	 * about the items.
	 */
	public int replaceProduct(Product p) {
		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID_COL, p.getId());
		values.put(PRODUCT_NAME_COL, p.getName());
		values.put(PRODUCT_NAME_JA_COL, p.getName("ja"));
		values.put(PRODUCT_SERVICE_ID_COL, p.getServiceId());
		values.put(PRODUCT_DETAIL_COL, p.getDetail());
		values.put(PRODUCT_DETAIL_JA_COL, p.getDetail("ja"));
		values.put(PRODUCT_UPDATE_COL, p.getUpdateTime());
		values.put(PRODUCT_IS_CHARGED_COL, p.isChargedProduct()? 1 : 0);
		values.put(PRODUCT_TYPE, p.getCategory().categoryCode());

		
		// Writes up to six extras by position. For a list of size 2, only extra01 and extra01_ja
		// are put, and because replace rewrites the whole row, the other extra columns become
		// null.
		List<String> extrainfos = p.getExtrainfos();
		if(extrainfos.size() > 0){
			values.put(PRODUCT_EXTRA_INFO01_COL, extrainfos.get(0));
		}
		if(extrainfos.size() > 1){
			values.put(PRODUCT_EXTRA_INFO01_JA_COL, extrainfos.get(1));
		}
		if(extrainfos.size() > 2){
			values.put(PRODUCT_EXTRA_INFO02_COL, extrainfos.get(2));
		}
		if(extrainfos.size() > 3){
			values.put(PRODUCT_EXTRA_INFO02_JA_COL, extrainfos.get(3));
		}
		if(extrainfos.size() > 4){
			values.put(PRODUCT_EXTRA_INFO03_COL, extrainfos.get(4));
		}
		if(extrainfos.size() > 5){
			values.put(PRODUCT_EXTRA_INFO03_JA_COL, extrainfos.get(5));
		}
		long row = mDb.replace(PRODUCT_TABLE, null, values);	// Replace returns the row ID on success (also includes "Update" order even if there is no row on table)
		int result = (int) row;	// ignore over flow.
		
		// Items are written only after the product row is stored, so a failed product write leaves
		// that product's items untouched.
		if(result >= 0){
			// item list memberd update.
			if(p.hasItems()){
				replaceItemList(p.getItems(), p.getId());
			}
		}
		return result;
	}
	
	/**
	 * Returns every cached product with its items, ordered by the update-time column as text in
	 * the given direction, or null if the cursor is null.
	 */
	public List<Product> findAllProducts(SortOrder order){
		Cursor c = null;
		List<Product> result = null;
		
		try {
			c = mDb.query(PRODUCT_TABLE, 
					null, 
					null, 
					null, null, 
					null, 
					PRODUCT_UPDATE_COL + " " + order.getSort());

			if( c != null){
				result = productListResultSet(c);
				Logger.d("Getting items count is " + result.size());
			}
		} finally {
			if( c != null){
				c.close();
				c = null;
			}
		}
		return result;
	}
	
	/**
	 * Returns the product with this id together with its items, or null when exactly one matching
	 * row is not found.
	 */
	public Product findProductById(int id){
		Cursor c = null;
		Product result = null;
		
		try {
			c = mDb.query(PRODUCT_TABLE, 
					null, 
					PRODUCT_ID_COL + " =?", // selection
					new String[]{String.valueOf(id)}, 	// selection args
					null,
					null,
					null);
					
			// Requires exactly one row; since product_id is the primary key, getting zero rows
			// means the product is not cached.
			if( c != null && c.getCount() == 1){
				List<Product> mgnlist = productListResultSet(c);
				result = mgnlist.get(0);
			} 
		} finally {
			if( c != null){
				c.close();
				c = null;
			}
		}
		
		if( result != null){
			// make item list.
			try{
				// Reuses c after the first cursor is closed to query items whose ref_product_id
				// equals the product's id, and sets them as the product's item list.
				c = mDb.query(ITEM_TABLE,
									null, 
									REF_PRODUCT_ID_COL + " =?", 
									new String[]{String.valueOf(result.getId())}, null, null, null);
				if( c != null){
					List<Item> items = itemListResultSet(c);
					if(items != null){
						result.setItems(items);
					}
				}
			} finally {
				if( c != null){
					c.close();
					c = null;
				}
			}
		}
		
		return result;
	}
}
