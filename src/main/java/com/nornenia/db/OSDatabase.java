package com.nornenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OSDatabase extends SQLiteOpenHelper {

	private static final String TAG = "OSDatabase->";
	
	private String dbName;
	private SQLiteDatabase db;
	private Context ctx;
	
	public OSDatabase(Context context, String databaseName) {
		super(context, databaseName, null, 1);
		
		this.ctx = context;
		this.dbName = databaseName;
	}
	
	public void open(){
		
		try{
			
			// The database lives in the app's private databases folder under the same name as the
			// bundled asset.
			String dbPath = ctx.getDatabasePath(this.dbName).getPath();
			File file	= new File(dbPath);
			if(!file.exists()){
				// Copy the bundled database from the assets on first use
				try{
					// Opening through the helper first creates the databases folder and an empty
					// file, so the FileOutputStream below has a folder to write into. That connection
					// is closed before the file is overwritten.
					this.getReadableDatabase();
					this.close();
					InputStream is = ctx.getAssets().open(this.dbName);
					OutputStream os = new FileOutputStream(dbPath);
					byte[] buffer = new byte[1024];
					int length;  
			        // read returns -1 at end of stream, so the loop stops after the last chunk is
			        // written.
			        while ((length = is.read(buffer)) > 0) {  
			            os.write(buffer, 0, length);  
			        }
			        os.flush();  
			        os.close();  
			        is.close();  
				}catch(IOException e){
					// a partial copy is dropped, so the next open copies again
					new File(dbPath).delete();
				}
			}
			// CREATE_IF_NECESSARY means a failed copy still leaves an empty, openable database
			// rather than a missing one.
			this.db	= SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
			
		}catch (SQLiteException e) {

		}		
	}
	
	/**
	 * Throws a NullPointerException if open has not run or failed to open the database. The caller
	 * owns and must close the returned Cursor.
	 */
	public Cursor executeQuery(String sql){
		return this.db.rawQuery(sql, null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		
	}

}
