/*
 * Stores bitmaps as compressed files in one directory and tracks them in ImageMap, an
 * insertion-ordered map from cache key to file path whose file names are the keys themselves.
 * putImage and putOptImage compress into memory, write cacheDir/key and then register the key;
 * adding a new key can trigger removeEldestEntry, which deletes the oldest file once maxEntry is
 * exceeded. hasImage also checks the disk and drops entries whose files are gone, while getImage
 * relies on the map alone. The constructor can rebuild the map from files already in the
 * directory.
 */
package jp.co.vellato.android.mangagenerator.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;

/**
 * Imageデータをローカルにキャッシュするユーティリティークラスです
 */
public class ImageCache {
    /** キャッシュ情報を保持するMap */
	private ImageMap map;
	/** キャッシュとして保存する画像のタイプ(デフォルト「PNG」) */
	private CompressFormat mCacheFormat = CompressFormat.PNG;

    /**
     * コンストラクタを定義します<br>
     * ネガティブな値に対しては IllegalArgumentException を発行します
     * @param i_cacheDirPath キャッシュディレクトリ
     * @param i_maxEntry 最大格納エントリ数(0の場合は最大数を規定しない)
     * @param i_cachesGarbageCollect 既存のキャッシュファイルからキャッシュ情報を再構築するか
     */
    public ImageCache(String i_cacheDirPath, int i_maxEntry, boolean i_cachesGarbageCollect) {
        // Zero means no limit, so only negative values are rejected.
        if (i_maxEntry < 0) {
            throw new IllegalArgumentException("MaxEntry must be more than 0. at ImageCache#Imagecache");
        }
        
        map = new ImageMap(i_cacheDirPath, i_maxEntry);
        
        // mkdir creates only the last directory level, and the map is rebuilt only when the
        // directory already existed.
        File cache = new File(map.getCacheDir());
        if (cache.exists() == false) {
            cache.mkdir();
        } else if (i_cachesGarbageCollect) {
            File[] cacheFiles = cache.listFiles();
            if (cacheFiles != null) {
                reconstructCacheMap(cacheFiles);
            }
        }
    }

    /**
     * キャッシュファイルの所在を指定して初期化します。この場合デフォルトの最大キャッシュ数は0となります。
     * @param i_cacheDirPath キャッシュディレクトリのフルパス
     */
    public ImageCache(String i_cacheDirPath) {
        this(i_cacheDirPath, false);
    }

    /**
     * キャッシュファイルの所在を指定して初期化します
     * @param i_cacheDirPath キャッシュディレクトリのフルパス
     * @param i_max 最大キャッシュ保持数
     */
    public ImageCache(String i_cacheDirPath, int i_max) {
        this(i_cacheDirPath, i_max, false);
    }

    /**
     * コンストラクタを定義します<br>
     * 最大格納エントリ数は規定しません
     * @param i_fullPath キャッシュディレクトリ
     * @param i_cachesGarbageCollect 既存のキャッシュファイルからキャッシュ情報を再構築するか
     */
    public ImageCache(String i_fullPath, boolean i_cachesGarbageCollect) {
        this(i_fullPath, 0, i_cachesGarbageCollect);
    }

    /**
     * 既に存在しているキャッシュファイルからキャッシュ情報を再構成させます<br>
     * 
     * @param cacheFiles 原キャッシュファイル群
     */
    private void reconstructCacheMap(File[] cacheFiles) {
        // Files go in in listFiles order, which then serves as the age order for eviction. With a
        // limit set and more files than maxEntry, each put past the limit deletes the eldest file
        // from disk during the rebuild.
        for (int i = 0; i < cacheFiles.length; i++) {
            map.put(cacheFiles[i].getName(), cacheFiles[i].getAbsolutePath());
        }
    }

    /**
     * 指定したキーに対応したキャッシュ画像を取得します
     * @param i_fileName キャッシュ名
     * @return Bitmap 画像、存在しない場合はnull
     */
    public Bitmap getImage(String i_fileName) {
        // data存在チェック
        String cacheObj = map.get(i_fileName);
        Bitmap result = null;
        if (cacheObj != null) {
            // decodeFile gives null when the file is missing or cannot be decoded, so a stale map
            // entry also yields null.
            result = BitmapFactory.decodeFile(cacheObj);
        }
        return result;
    }
    
    /**
     * 指定したCacheFileNameに対応した画像を保存します<br>
     * 保存に失敗した場合はログを出力します
     * @param i_cacheFileName 画像の名前
     * @param i_image 画像
     */
    public void putImage(String i_cacheFileName, Bitmap i_image) {
        String path = map.getCachePath(i_cacheFileName);
        ByteArrayOutputStream buffer = null;
        FileOutputStream out = null;
        try {
            buffer = new ByteArrayOutputStream();
            // Quality 50 matters only for lossy formats; PNG, the default, ignores it. The whole
            // image is compressed in memory before the file is opened.
            i_image.compress(mCacheFormat, 50, buffer);
            out = new FileOutputStream(path);
            out.write(buffer.toByteArray(), 0, buffer.toByteArray().length);
            out.flush();
            // Reached only after the write; an IOException is logged instead of thrown, and the
            // key is then not registered.
            map.put(i_cacheFileName, map.getCachePath(i_cacheFileName));
        }catch(IOException e) {
            Logger.e(String.valueOf(e.getMessage()));
        }finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * 指定したキャッシュ名に関するキャッシュ画像をデータから削除します
     * @param i_cacheFileName キャッシュ画像名
     * @return boolean 削除に失敗した場合はfalse
     */
    public boolean deleteImage(String i_cacheFileName) {
        boolean result = false;
        String cachePath = map.getCachePath(i_cacheFileName);
        File properCacheImage = new File(cachePath);
        // The entry is removed only when the file delete succeeds, so a key whose file is already
        // gone returns false and stays; hasImage is what prunes such keys.
        if (properCacheImage.delete()) {
            map.remove(i_cacheFileName);
            result = true;
        }
        return result;
    }
    
    /**
     * <pre>
     * 指定したCacheFileNameに対応した画像を保存します<br>
     * 引数にquality(JPEGの場合圧縮率)のパラメータを新たに受け取るoverload</pre>
     * @see #putImage
     * @param i_cacheFileName 画像の名前
     * @param i_image 画像
     * @param i_quality JPEGの場合の圧縮率(0以下の場合は100)
     */
    public void putOptImage(String i_cacheFileName, Bitmap i_image, int i_quality) throws IOException {
        // Non-positive quality becomes 100, e.g. -5 gives 100 while 80 stays 80. Unlike putImage,
        // IO errors propagate to the caller.
        int quality = i_quality <= 0 ? 100 : i_quality;
        String path = map.getCachePath(i_cacheFileName);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        i_image.compress(mCacheFormat, quality, buffer);
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(buffer.toByteArray(), 0, buffer.toByteArray().length);
            out.flush();
        } finally {
            out.close();
        }
        // Runs only after the file is written and closed, so a failed write never registers the
        // key.
        map.put(i_cacheFileName, map.getCachePath(i_cacheFileName));
        if (buffer != null) {
            buffer.close();
        }
    }

    /**
     * 現在のキャッシュサイズを取得します
     * @return キャッシュサイズ
     */
    public int getSize() {
        return map.size();
    }
    
    /**
     * 存在チェックを行う<br>
     * map上に存在していてもファイルが削除されている可能性があるので<br>
     * ファイルの存在チェックも行う<br>
     * 
     * その際、map上に存在するけど実際に存在しない幽霊ファイルに対しては
     * 例外的にmap上から削除を行う
     * @param i_cacheFileName 存在チェックを行いたいエントリー
     * @return 既に存在する場合はtrue
     */
    public boolean hasImage(String i_cacheFileName) {
        // mapに入っているファイルが外部から削除されている可能性があるので
        // 実際ファイルシステムに存在しているかもチェックする事
        if (map.containsKey(i_cacheFileName)) {
            // Builds the same path as getCachePath.
            StringBuilder sb = new StringBuilder()
                    .append(map.cacheDir)
                    .append(File.separator)
                    .append(i_cacheFileName);
            
            File input = new File(sb.toString());
            if (input.exists()) {
                return true;
            } else {
                // A key whose file was removed outside this class is dropped here, so later checks
                // for it fail at the map lookup.
                map.remove(i_cacheFileName);
            }
        }
        return false;
    }
    
    /**
     * 使用しているキャッシュ領域をクリアしてデータを空にします<br>
     * キャッシュディレクトリ直下のファイルのみ削除します.
     */
    public void clearCache() {
        File cacheDir = new File(map.getCacheDir());
        File[] cacheFiles = cacheDir.listFiles();
        // If the directory cannot be listed the map is left as it is; otherwise the map is cleared
        // even when some deletions fail.
        if (cacheFiles != null) {
            for (int i = 0; i < cacheFiles.length; i++) {
                // Subdirectories and their contents are kept.
                if (cacheFiles[i].isFile()) {
                    cacheFiles[i].delete();
                }
            }
            map.clear();
        }
    }
    
	
    /**
     * キャッシュディレクトリのファイルパスを返します
     * @return ファイルパス
     */
    public String getCacheDir() {
        return map.cacheDir;
    }
    
    /**
     * キャッシュファイルのフォーマットを取得します
     * @return フォーマットタイプ
     */
    public CompressFormat getCacheFormat() {
        return mCacheFormat;
    }
    
    /**
     * キャッシュファイルのフォーマットを設定します
     * @param type フォーマットタイプ
     */
    public void setCacheFormat(CompressFormat type) {
        // Affects only later writes; files already cached keep their format, and names stay the
        // keys as given.
        mCacheFormat = type;
    }

    /**
     * ファイルキャッシュ情報を保持したMapを継承します
     * 格納、削除、取得の機能を提供します。
     */
    private class ImageMap extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;

        // キャッシュの最大格納数
        private int maxEntry = 0;
        // キャッシュディレクトリ
        private String cacheDir;
        
        ImageMap(String i_cacheDirPath, int i_maxEntry) {
            this.cacheDir = i_cacheDirPath;
            this.maxEntry = i_maxEntry;
        }

        // キャッシュディレクトリを返します
        public String getCacheDir() {
            return this.cacheDir;
        }

        /**
         * 指定ファイル名での保存パスを生成して返します
         * @param i_cacheFileName キャッシュファイル名
         * @return キャッシュファイルのフルパス
         */
        public String getCachePath(String i_cacheFileName) {
            // Joins the directory and key with the platform separator without checking that the
            // key is a plain file name.
            StringBuilder sb = new StringBuilder()
                    .append(cacheDir)
                    .append(File.separator)
                    .append(i_cacheFileName);
            return sb.toString();
        }
        
        /**
         * 登録時にサイズが最大格納数より大きい場合（maxEntry > 0）に最も古い要素のキャッシュファイルを削除し、
         * 削除できた場合はmapからも削除します。
         * このメソッドは登録時に毎回呼ばれるので単独呼びはしない事。この返り値がtrueの場合はremoveされる。
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // LinkedHashMap calls this after every put, but the size exceeds maxEntry only when
            // the put added a new key. With maxEntry 3, adding a fourth key deletes the eldest
            // key's file; if that delete fails the entry stays and the map grows past the limit.
            boolean result = false;
            // 設定がない時、または超えない時は捨て無し
            if (!(maxEntry > 0 && size() > maxEntry)) {
                return result;
            }
            
            String key = eldest.getKey();
            String filePath = getCachePath(key);
            File f = new File(filePath);
            if (f.delete()) {
                result = true;
            } else {
                // キャッシュファイル削除に失敗した場合はmapからも消さない
                result = false;
            }
            return result;
        }
    }
}
