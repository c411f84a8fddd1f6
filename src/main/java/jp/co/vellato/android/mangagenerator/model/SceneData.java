/*
 * Wraps an Item with the file names of a scene's background and surface images, which live in one
 * directory shared by every instance through the static contentsDir. setContentsData(File) drives
 * the flow: unZip extracts the archive into a temporary sibling directory through internalUnZip
 * and renames bg.jpg and sf.png to timestamped names. Those files are then copied into contentsDir
 * and their new names recorded, after which the temporary directory is emptied and removed. The
 * getStoredAbsolute methods join the recorded names onto contentsDir, so contentsDir must be set
 * before extraction or lookup.
 */
package jp.co.vellato.android.mangagenerator.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.spcms.model.Item;

/**
 * 背景とコンテンツを別に保持するためのデータクラス
 * @see Item
 */
public final class SceneData extends Item{
    /** 背景画像のファイル名 */
    private static final String BG_FILE_NAME = "bg.jpg";
    /** コンテンツのファイル名 */
    private static final String SF_FILE_NAME = "sf.png";
    /** バッファ */
    private static final int BUFFER_SIZE = 8192;
    /** 背景データを保持しているディレクトリのファイルパス */
    public static File contentsDir;
    
    /**
     * Name joined onto contentsDir by getStoredAbsoluteSfFile; after a successful extraction it
     * holds the copied file's timestamped name, e.g. sf_12345.png, and null means no surface.
     */
    private String mStoredSurfaceName;
    /**
     * Background counterpart of mStoredSurfaceName, e.g. bg_12345.jpg after extraction.
     */
    private String mStoredBackgroundName;

    /**
     * Copies the Item's id, detail, default name, Japanese name, product id, type and update time
     * one by one; both stored file names stay null.
     */
    public SceneData(Item item) {
        super.setId(item.getId());
        super.setDetail(item.getDetail());
        super.setName(item.getName());
        super.setName(item.getName("ja"), "ja");
        super.setProductId(item.getProductId());
        super.setType(item.getType());
        super.setUpdateTime(item.getUpdateTime());
    }

    /**
     * Takes the two names as given without checking that any file exists; the getStoredAbsolute
     * methods later join them onto contentsDir.
     */
    public SceneData(Item item, String bgFilePath, String sfFilePath) {
        this(item);
        this.mStoredBackgroundName = bgFilePath;
        this.mStoredSurfaceName = sfFilePath;
    }
    
    /**
     * コンテンツデータのファイル名を取得します
     * @return ファイル名
     */
    public String getStoredSurfaceName() {
        return mStoredSurfaceName;
    }
    
    /**
     * 背景データのファイル名を取得します
     * @return ファイル名
     */
    public String getStoredBackgroundName() {
        return mStoredBackgroundName;
    }
    
    /**
     * 背景画像ファイルを絶対パスとして取得します
     * @return ファイル参照
     */
    public File getStoredAbsoluteBgFile() {
        // Returns null when no name is recorded or contentsDir is unset or missing; it does not
        // check that the file itself exists, so a reader must still handle a missing file.
        if (this.mStoredBackgroundName == null ||
                contentsDir == null ||
                !contentsDir.exists()) {
            return null;
        }
        return new File(contentsDir, this.mStoredBackgroundName);
    }
    
    /**
     * コンテンツファイルを絶対パスとして取得します
     * @return ファイル参照
     */
    public File getStoredAbsoluteSfFile() {
        // Same rules as getStoredAbsoluteBgFile, applied to the surface name.
        if (this.mStoredSurfaceName == null ||
                contentsDir == null ||
                !contentsDir.exists()) {
            return null;
        }
        return new File(contentsDir, this.mStoredSurfaceName);
    }
    
    /**
     * 背景またはコンテンツのいずれかが存在する場合はtrueを返却します
     * @return 存在する場合はtrue
     */
    public boolean hasSceneData() {
        // True as soon as either name is set, so a scene with only a surface or only a background
        // counts.
        return (this.mStoredBackgroundName != null || this.mStoredSurfaceName != null);
    }
    
    /**<pre>
     * 背景データとコンテンツデータを含むzipファイルを展開します<br>
     * zip内のbg.jpgを背景、sf.pngをコンテンツとして判別し、コンテンツディレクトリへコピーします
     * 
     * なお、このメソッドでtrueが返却されこのクラスインスタンス内で保持しているファイル
     * のみを、展開時に正常にファイル移動処理を行ったファイルという想定で処理が行われるので、直接
     * コンテンツディレクトリの中をいじる等の行為はお薦めしません。</pre>
     * 
     * @param i_zip 指定zipファイル
     * @return 成功した場合はtrue、そうでない場合はfalseが返される
     * @throws IOException 展開の際に発生
     */
    public boolean setContentsData(File i_zip) throws IOException {
        // Stays false on every early exit; only the final success path returns true.
        boolean result = false;
        if (!i_zip.exists()) {
            Logger.e(
                    i_zip.getAbsolutePath()
                    + " is not found, return false at "
                    + this.getClass().getName() + "# setContentsData(File)");
            return result;
        }
        
        if (contentsDir == null) {
            Logger.e("Saved directory path is null");
            return result;
        }
        
        // mkdir creates only the last path level, so the parent of contentsDir must already exist
        // or the method returns false here.
        if (contentsDir.exists() == false) {
            // 指定ディレクトリがないので作る
            if(contentsDir.mkdir() == false) {
                Logger.e("Failed to create directory at " + contentsDir.getAbsolutePath());
                return result;
            }
        }

        /*
         * 後片付け対象のディレクトリ名
         * unZip adds it to the zip file's path: milliseconds and "_tmp".
         */
        StringBuilder sb = new StringBuilder()
                .append(Long.toString(System.currentTimeMillis()))
                .append("_tmp");
        // unZip appends this straight onto the zip's absolute path with no separator, so for
        // /x/a.zip and millis 12345 the work directory is /x/a.zip12345_tmp, a sibling of the zip.
        String dstDirName = sb.toString();
        
        // zipファイルの中身を解凍して転写
        Map<String, File> fileList = unZip(i_zip, dstDirName);
        // Must match the path unZip built; it is emptied before delete because File.delete removes
        // only an empty directory.
        File cleanup = new File(i_zip.getAbsolutePath() + dstDirName);
        
        // An archive holding neither bg.jpg nor sf.png, including an empty one, returns false and
        // leaves both recorded names unchanged.
        if (fileList.size() == 0) {
            deleteAllFiles(cleanup);
            cleanup.delete();
            return result;
        }

        // 解凍したファイルからコンテンツデータを参照
        if (fileList.containsKey(SF_FILE_NAME)) {
            File source = fileList.get(SF_FILE_NAME);
            String name = source.getName();
         
            // The copy keeps the timestamped name from unZip, so a later extraction does not
            // overwrite an earlier scene's files in contentsDir.
            if (FileEx.copyFile(source,
                    contentsDir.getAbsolutePath() + File.separator
                    + name) == false) {
                Logger.d("Failed to move file of surface");
                // A failed copy clears both names, including values from earlier calls, so
                // hasSceneData then reports false.
                this.mStoredBackgroundName = null;
                this.mStoredSurfaceName = null;
                deleteAllFiles(cleanup);
                cleanup.delete();
                return result;
            }
            this.mStoredSurfaceName = name;
        }
        
        if (fileList.containsKey(BG_FILE_NAME)) {
            File bg = fileList.get(BG_FILE_NAME);
            String name = bg.getName();

            // If this copy fails after the surface copy succeeded, the surface file stays in
            // contentsDir while both names are cleared.
            if (FileEx.copyFile(bg,
                    contentsDir.getAbsolutePath() + File.separator
                    + name) == false) {
                Logger.d("Failed to move file of background file");
                this.mStoredBackgroundName = null;
                this.mStoredSurfaceName = null;
                deleteAllFiles(cleanup);
                cleanup.delete();
                return result;
            }
            this.mStoredBackgroundName = name;
        }
        
        // Cleanup runs on success too, so only the copies in contentsDir outlive the call.
        deleteAllFiles(cleanup);
        cleanup.delete();
        Logger.d("Call cleanup at setContentData, this means finish method call collectlly");
        return true;
    }
    
    /**
     * 背景データとコンテンツデータのファイル名を明示的に指定して設定します.<br>
     * 
     * @param bgPath 背景データのファイル名
     * @param sfPath コンテンツデータのファイル名
     * @return 常にtrue
     */
    public boolean setContentsData(String bgPath, String sfPath) {
        // Sets both names without touching the file system; passing null clears a name, and two
        // nulls make hasSceneData false.
        this.mStoredBackgroundName = bgPath;
        this.mStoredSurfaceName = sfPath;
        return true;
    }
    
    /**
     * <pre>
     * 同期的にファイルを解凍させる<br>
     * 
     * また、解凍先に既にファイルが存在する場合は一度、そのディレクトリ内のファイルをすべて
     * 削除した後、改めて解凍するようになっています</pre>
     * @param i_zip 解凍ファイル
     * @param i_dstDirName zipファイルのパスに付加する出力先ディレクトリ名
     * @return 解凍後のファイルリスト(展開されたファイルのMapを返す)
     */
    private synchronized Map<String, File> unZip(File i_zip, String i_dstDirName) throws IOException{
        // Builds the same work path as setContentsData, the zip path plus the suffix. Being
        // synchronized, calls on one instance run one at a time.
        String dstDirName = i_zip.getAbsolutePath() + i_dstDirName;
        File dstDir = new File(dstDirName);
        
        // A leftover directory of the same name is emptied rather than reused as is, so stale
        // files are not picked up as bg.jpg or sf.png.
        if (dstDir.exists()) {
            Logger.d("Delete old same name directory");
            deleteAllFiles(dstDir);
        } else {
            dstDir.mkdir();
        }

        //ZIPファイルを解凍
        internalUnZip(i_zip, dstDir);
        
        //解凍したファイルの一覧を取得
        File[] filelist = dstDir.listFiles();
        
        // Read separately from the directory suffix, so it may differ from the millis in the
        // directory name; both renamed files share it, e.g. bg_12345.jpg and sf_12345.png.
        String timestamp = Long.toString(System.currentTimeMillis());
    
        // Keyed by the original names BG_FILE_NAME and SF_FILE_NAME, so it holds at most two
        // entries; any other extracted file is left for cleanup.
        Map<String, File> fileMap = new HashMap<String, File>(5);
        for (File f : filelist) {
            
            if (f.getName().equals(BG_FILE_NAME)) {
                File dstFile =
                        new File(
                                dstDirName + File.separator
                                + "bg_" + timestamp + ".jpg");
                // A failed rename leaves the image out of the map, so the caller treats it as
                // absent.
                if (f.renameTo(dstFile)) {
                    fileMap.put(BG_FILE_NAME, dstFile);
                    Logger.d("Found " + BG_FILE_NAME + ", renamed to " + dstFile.getName());
                }
                
            } else if (f.getName().equals(SF_FILE_NAME)) {
                File dstFile =
                        new File(
                                dstDirName + File.separator
                                + "sf_" + timestamp + ".png");
                
                if (f.renameTo(dstFile)) {
                    fileMap.put(SF_FILE_NAME, dstFile);
                    Logger.d("Found " + SF_FILE_NAME + ", renamed to " + dstFile.getName());
                }
            }
        }
        return fileMap;
    }

    /**
     * Deletes files at every depth below dstDir but no directory, dstDir included; callers then
     * delete dstDir, which File.delete does only when it is empty.
     */
    private void deleteAllFiles(File dstDir) {
        if (dstDir != null && dstDir.isDirectory()) {
            File[] cleanuplist = dstDir.listFiles();
            for (File f : cleanuplist) {
                if (f.isDirectory()) {
                    deleteAllFiles(f);
                } else {
                    f.delete();
                }
            }
        }
    }

    /**
     * zipファイルの解凍を行います
     * @param i_zip 解凍するzip
     * @param i_dstDir 出力先ディレクトリ。エントリはディレクトリ構造を除いたファイル名で出力されます。
     */
    private void internalUnZip(File i_zip, File i_dstDir) throws IOException {
    	// Writes each entry into i_dstDir under the last part of its name, so a/bg.jpg lands as
    	// bg.jpg and entries sharing a base name overwrite each other, the later one winning.
    	ZipInputStream zis = null;
    	FileInputStream fis = null;
    	FileOutputStream fos = null;
    	
    	try {
        	fis = new FileInputStream(i_zip);
            zis = new ZipInputStream(fis);
            
            ZipEntry ze;
             
            byte[] buffer = new byte[BUFFER_SIZE];
            
            
            // getNextEntry moves to the next entry; read then returns -1 at the end of that entry,
            // not of the archive.
            while( (ze = zis.getNextEntry()) != null) {
                File filename = new File(ze.getName());
                
                // fos is replaced per entry and closed at the end of each pass, so at most one
                // output file is open at a time.
                fos = new FileOutputStream(i_dstDir + File.separator + filename.getName());
                
                int size;
                while((size = zis.read(buffer)) != -1 ) {
                	fos.write(buffer, 0, size);
                }
                
                fos.flush();
                fos.close();
            }
        }
    	finally {
    		// An entry that failed part way still has its output open.
    		if (fos != null) {
    			fos.close();
    		}
    		if (zis != null){
				 zis.close();
             }

             if (fis != null) {
				 fis.close();
             }
    	}
        //強制的にGCする。
        System.gc();
    }
    
    /** 
     * オブジェクトをダンプします
     * @see Item#dumpObject()
     */
    @Override
    protected StringBuilder dumpObject() {
        StringBuilder rootDump = super.dumpObject();
        // Appends the two stored names one per line, writing null literally when unset; the
        // background line is labelled bf_name.
        rootDump.append("sf_name:").append(this.mStoredSurfaceName == null?"null":this.mStoredSurfaceName).append("\n")
        .append("bf_name:").append(this.mStoredBackgroundName == null?"null":this.mStoredBackgroundName).append("\n");
        return rootDump;
    }
}
