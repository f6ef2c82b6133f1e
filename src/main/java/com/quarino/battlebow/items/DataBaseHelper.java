/*
 * Copies the bundled items.sqlite asset over the app's database file and opens that file
 * read-write. onCreate and onUpgrade do nothing, so every table comes from the asset. Callers must
 * run createDatabase and then openDatabase before reading the public database field. close shuts
 * both that connection and the helper's own.
 */
package com.quarino.battlebow.items;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2d.config.ccMacros;

/**
 * Item Database Activation
 *
 */

public class DataBaseHelper extends SQLiteOpenHelper {
	private static String databaseFileName = "items.sqlite";
	private String databasePath = "";
	private final Context context;
	public SQLiteDatabase database;
	
	
	public DataBaseHelper (Context ctx) {
		super(ctx, databaseFileName, null, 1);
		// The target path is the app's standard database location for items.sqlite; the asset copy
		// is written here.
		databasePath = ctx.getDatabasePath(databaseFileName).toString();
		ccMacros.CCLOGWARNING("DataBaseHelper", databasePath);
		this.context = ctx;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	public void createDatabase()
	{
		// Opening through the helper first creates the database directory and file, so the
		// FileOutputStream below has somewhere to write; the helper keeps this connection until
		// close.
		this.getReadableDatabase();
	
		try {
			copyDatabaseFromAssets();
		} catch (IOException e) {
			// A failed copy becomes an unchecked Error, so callers get no checked exception to
			// handle.
			throw new Error("Error copying database");
		}
	}
	
	private void copyDatabaseFromAssets() throws IOException 
	{
		InputStream inputStream = context.getAssets().open(databaseFileName);
        OutputStream outStream = new FileOutputStream(databasePath);

        byte[] buffer = new byte[1024];
        int length;
        
        // read returns -1 at end of stream, ending the loop; each pass copies up to 1024 bytes.
        // Because the output stream truncates the file, every createDatabase call replaces the
        // whole database with the asset.
        while ((length = inputStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, length);
        }
        outStream.flush();
        outStream.close();
        inputStream.close();
	}
	
	public void openDatabase () 
	{
		database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	@Override
	public synchronized void close() 
	{ 
		// database is still null if openDatabase was never called.
		if (database != null) 
		    database.close(); 
	    super.close(); 
	}
	
}
