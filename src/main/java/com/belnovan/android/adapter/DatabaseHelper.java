/*
 * Builds and evolves the app's SQLite schema through SQLiteOpenHelper. A fresh install runs
 * onCreate, which creates every table and then applies the column additions, reaching the
 * version-25 layout in one pass. An existing database runs onUpgrade instead, which applies only
 * the steps whose version range the stored version crosses. Both paths seed data: one groups row
 * per category string, one preferences row and one news row. Most upgrade steps sit in try blocks
 * that swallow or log errors, so a failing step does not stop the steps after it.
 */
package com.belnovan.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.util.Preferences;

import incomeincloud.android.activity.R;

/**
 * Creates the local database and migrates it between schema versions.
 */

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Column additions shared by onCreate and the versioned steps of onUpgrade; ALTER TABLE ADD
	 * COLUMN throws when the column already exists, which the upgrade steps catch.
	 */
	private static final String DATABASE_ALTER_TRANSARION_ALARM = "ALTER TABLE transactions ADD COLUMN is_notify integer;";
	private static final String DATABASE_ALTER_PREFERENCES_2 = "ALTER TABLE preferences ADD COLUMN filter_acumulado integer;";
	private static final String DATABASE_ALTER_PREFERENCES = "ALTER TABLE preferences ADD COLUMN filter_default integer;";
	private static final String DATABASE_ALTER_TRANSACTION_IS_FAT_PAY = "ALTER TABLE transactions ADD COLUMN is_fat_pay integer;";
	private static final String DATABASE_ALTER_TRANSARION_TRANSF = "ALTER TABLE transactions ADD COLUMN is_transf integer;";
	private static final String DATABASE_ALTER_TRANSARION_LOTE = "ALTER TABLE transactions ADD COLUMN lote__id integer;";
	private static final String DATABASE_ALTER_ACCOUNT_INI = "ALTER TABLE accounts ADD COLUMN transaction__id integer;";
	private static final String DATABASE_ALTER_TRANSARION_FAT = "ALTER TABLE transactions ADD COLUMN fat__id integer;";

	/**
	 * Card columns on accounts; is_card, is_deb_conta and db_conta_from carry default 0, so rows
	 * that already exist read 0 instead of null after the upgrade.
	 */
	private static final String DATABASE_CARD_IS_CARD = "ALTER TABLE accounts ADD COLUMN is_card integer default 0;";
	private static final String DATABASE_CARD_IS_DEB_CONTA = "ALTER TABLE accounts ADD COLUMN is_deb_conta integer default 0;";
	private static final String DATABASE_CARD_DT_FATURA = "ALTER TABLE accounts ADD COLUMN dt_fat integer;";
	private static final String DATABASE_CARD_DEB_CONTA = "ALTER TABLE accounts ADD COLUMN db_conta_from integer default 0;";
	private static final String DATABASE_CARD_DT_FAT_PG = "ALTER TABLE accounts ADD COLUMN dt_fat_pg integer;";
	private static final String DATABASE_CARD_DT_FAT_VENC = "ALTER TABLE accounts ADD COLUMN dt_fat_venc integer;";
	private static final String DATABASE_CARD_LIMIT = "ALTER TABLE accounts ADD COLUMN card_limit real;";	
	
	private static final String DATABASE_CREATE_GROUP =
	        "CREATE TABLE IF NOT EXISTS groups (_id integer primary key autoincrement, name text not null);";

	private static final String DATABASE_CREATE_ACCOUNT =
	        "CREATE TABLE IF NOT EXISTS accounts (_id integer primary key autoincrement, name text not null, color integer);";

	private static final String DATABASE_CREATE_TRANSACTION =
	        "CREATE TABLE IF NOT EXISTS transactions (_id integer primary key autoincrement, desc text, group__id integer, date integer not null, date_created integer not null, cost integer not null, confirm integer, value real not null, account__id integer not null, favorite integer, " +
	        		"FOREIGN KEY(group__id) REFERENCES groups(_id) ON DELETE CASCADE," +
	        		"FOREIGN KEY(account__id) REFERENCES accounts(_id) ON DELETE CASCADE);";

	private static final String DATABASE_CREATE_AUTHENTICATION =
	        "CREATE TABLE IF NOT EXISTS authentication (_id integer primary key autoincrement, mail text not null, password text not null, logged integer, request integer);";

	private static final String DATABASE_CREATE_LOTE =
	        "CREATE TABLE IF NOT EXISTS lotes (_id integer primary key autoincrement, date_created integer not null);";
	
	/**
	 * The table already includes filter_acumulado, so onCreate never runs
	 * DATABASE_ALTER_PREFERENCES_2; filter_default is still added afterwards by
	 * DATABASE_ALTER_PREFERENCES.
	 */
	private static final String DATABASE_CREATE_PREFERENCES =
	        "CREATE TABLE IF NOT EXISTS preferences (calendar_total_projetado integer default 1 not null, chart_total_projetado integer default 1 not null, filter_acumulado integer);";
	
	private static final String DATABASE_CREATE_NEWS =
	        "CREATE TABLE IF NOT EXISTS news (confirm integer default 0 not null);";
	
	private static final String DATABASE_CREATE_FATURA =
	        "CREATE TABLE IF NOT EXISTS fatura(_id integer primary key autoincrement, dt_pagamento integer, id_pagamento integer, dt_vencimento integer not null, id_card integer not null);";
	
	/**
	 * Unlike the other create statements this one has no IF NOT EXISTS, so running it on a
	 * database that has the table throws; the version-22 step catches and logs that.
	 */
	private static final String DATABASE_CREATE_GOAL =
			"create table goal (_id integer primary key autoincrement, "
		            + "categoryId integer, "
		            + "objectId text, "
		            + "type integer, "
		            + "updatedAt integer, "
		            + "userId text, "
		            + "value real, "
		            + "FOREIGN KEY(categoryId) REFERENCES "+FinancasPessoaisContract.Category.TABLE_NAME+"(_id) ON DELETE CASCADE"
	        		+ ");";
	
	/**
	 * Sets is_fat_pay to 1 on every transaction whose _id appears as id_pagamento in any fatura
	 * row; the is_fat_pay column must exist before this runs.
	 */
	private static final String DATABASE_PAY_FAT_DATA =
			"UPDATE "+DbAdapter.getDatabaseTableTransaction()+" SET is_fat_pay = 1 WHERE _id IN (SELECT id_pagamento FROM fatura)";
	
    private static final String DATABASE_NAME = "data";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade with both when the stored one is lower, so each new step needs a range check
     * against oldVersion.
     */
    private static final int DATABASE_VERSION = 25;

    /**
     * Needed for the category string array in onCreate and for the Preferences calls in onUpgrade.
     */
    private final Context mCtx;
    
    public DatabaseHelper(Context ctx) {

        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.mCtx = ctx;
        
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_GROUP);
        db.execSQL(DATABASE_CREATE_ACCOUNT);
        db.execSQL(DATABASE_CREATE_TRANSACTION);
        
        // Cria as categorias iniciais
		ContentValues gruposIniciais = new ContentValues();
		// Each entry of categories_array becomes one groups row; a single ContentValues is reused
		// and cleared after each insert.
		String[] valoresIniciais = mCtx.getResources().getStringArray(R.array.categories_array);
		for(String valor : valoresIniciais){
			gruposIniciais.put("name", valor);
			db.insert(DbAdapter.getDatabaseTableGroup(), null, gruposIniciais);
			gruposIniciais.clear();
		}        
        
        db.execSQL(DATABASE_CREATE_AUTHENTICATION);
        db.execSQL(DATABASE_CREATE_LOTE);
        // lote__id is added right after lotes is created, the same order the version-3 upgrade
        // step uses.
        db.execSQL(DATABASE_ALTER_TRANSARION_LOTE);
        db.execSQL(DATABASE_CREATE_PREFERENCES);
        
        ContentValues preference = new ContentValues();
		// The values are passed as strings, but the integer column affinity makes SQLite store
		// them as integers.
		preference.put("calendar_total_projetado", "1");
		preference.put("chart_total_projetado", "1");
		// This row is inserted before filter_default exists, so that column is null in it.
		db.insert(DbAdapter.getDatabaseTablePreferences(), null, preference);
		
        db.execSQL(DATABASE_ALTER_PREFERENCES);
        
        db.execSQL(DATABASE_CREATE_NEWS);

        ContentValues news = new ContentValues();
		news.put("confirm", "0");
		db.insert(DbAdapter.getDatabaseTableNews(), null, news);
        db.execSQL(DATABASE_ALTER_TRANSARION_TRANSF);
        
        db.execSQL(DATABASE_ALTER_ACCOUNT_INI);
        db.execSQL(DATABASE_CARD_IS_CARD);
        
        
        db.execSQL(DATABASE_CARD_DT_FAT_PG);
        db.execSQL(DATABASE_CARD_DT_FATURA);
        db.execSQL(DATABASE_CARD_IS_DEB_CONTA);
        db.execSQL(DATABASE_CARD_DT_FAT_VENC);
        
        db.execSQL(DATABASE_CREATE_FATURA);
        db.execSQL(DATABASE_ALTER_TRANSARION_FAT);
        db.execSQL(DATABASE_CARD_LIMIT);
        db.execSQL(DATABASE_CARD_DEB_CONTA);
        
        db.execSQL(DATABASE_ALTER_TRANSARION_ALARM);
        db.execSQL(DATABASE_CREATE_GOAL);
        db.execSQL(DATABASE_ALTER_TRANSACTION_IS_FAT_PAY);

		
	}

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Logged on every upgrade with both version numbers.
        Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        
        // Only a database stored at exactly version 1 gets here; any error is silently dropped.
        if(oldVersion == 1){
	        try{
	        	db.execSQL(DATABASE_CREATE_AUTHENTICATION);
	        }
	        catch(Exception ex){}
        }
        
        // Example: oldVersion 2 and newVersion 25 enter this block; oldVersion 3 and newVersion 25
        // do not, because oldVersion is not below 3.
        if(newVersion == 3 || (oldVersion < 3 && newVersion >= 4)){
	        try{
		        db.execSQL(DATABASE_CREATE_LOTE);
		        db.execSQL(DATABASE_ALTER_TRANSARION_LOTE);
		        db.execSQL(DATABASE_CREATE_PREFERENCES);
		        
		        ContentValues preference = new ContentValues();
				preference.put("calendar_total_projetado", "1");
				preference.put("chart_total_projetado", "1");

				db.insert(DbAdapter.getDatabaseTablePreferences(), null, preference);
	        }
	        catch(Exception ex){}
        }

        
        if(newVersion >= 4 && oldVersion < 4){
	        try{
		        db.execSQL(DATABASE_ALTER_PREFERENCES);
		        
		        db.execSQL(DATABASE_CREATE_NEWS);

		        ContentValues news = new ContentValues();
				news.put("confirm", "0");
				db.insert(DbAdapter.getDatabaseTableNews(), null, news);
	        }
	        catch(Exception ex){}
        }
        
        // Runs on every upgrade whose target is 5 or more, not just once, resetting confirm to 0
        // in all news rows each time.
        if(newVersion >= 5){
	        try{
		        ContentValues news = new ContentValues();
				news.put("confirm", "0");
				db.update(DbAdapter.getDatabaseTableNews(), news, null, null);
	        }
	        catch(Exception ex){}
        }
        
        if(newVersion >= 8 && oldVersion < 8){
	        try{
	        	db.execSQL(DATABASE_ALTER_PREFERENCES_2);
	        }
	        catch(Exception ex){}
        }        
        

        // From here each step uses newVersion >= N and oldVersion < N, so it runs exactly when the
        // upgrade crosses N; upgrading 16 to 25 runs steps 17 through 23 and the final budget
        // block.
        if(newVersion >= 15 && oldVersion < 15){
            try{
            	db.execSQL(DATABASE_ALTER_TRANSARION_TRANSF);
            }
            catch(Exception ex){
            	 Log.e("DbAdapter", ex.getMessage());
            }
        }
        
        if(newVersion >= 16 && oldVersion < 16){
            try{
            	// Transactions with no group are marked as transfers; rows that have a group keep
            	// a null is_transf until the version-18 step.
            	db.execSQL("UPDATE transactions SET is_transf = 1 WHERE group__id IS NULL");
            }
            catch(Exception ex){
            	 Log.e("DbAdapter", ex.getMessage());
            }
        }
        
        if(newVersion >= 17 && oldVersion < 17){
            try{
            	db.execSQL(DATABASE_ALTER_ACCOUNT_INI);
            }
            catch(Exception ex){
            	 Log.e("DbAdapter", ex.getMessage());
            }
        }  
        
        if(newVersion >= 18 && oldVersion < 18){
            try{
            	// Together with the version-16 step, this leaves is_transf at 1 for rows without a
            	// group and 0 for rows with one when upgrading from below 16.
            	db.execSQL("UPDATE transactions SET is_transf = 0 WHERE group__id IS NOT NULL");
            }
            catch(Exception ex){
            	 Log.e("DbAdapter", ex.getMessage());
            }
        }  
        
        if(newVersion >= 19 && oldVersion < 19){
        	try{
        		// The four statements share one try, so if one throws, the ones after it in this
        		// block are skipped and only the message is logged.
        		db.execSQL(DATABASE_CARD_IS_CARD);
            	db.execSQL(DATABASE_CARD_DT_FAT_PG);
            	db.execSQL(DATABASE_CARD_DT_FATURA);
            	db.execSQL(DATABASE_CARD_IS_DEB_CONTA);
        	}
        	catch(Exception ex){
        		Log.e("DbAdapter", ex.getMessage());
        	}
        }
        
        if(newVersion >= 20 && oldVersion < 20){
        	try{

            	db.execSQL(DATABASE_CARD_DT_FAT_VENC);
            	// fatura is created here with IF NOT EXISTS, and fat__id on transactions is added
            	// in the same block.
            	db.execSQL(DATABASE_CREATE_FATURA);
            	db.execSQL(DATABASE_ALTER_TRANSARION_FAT);
            	db.execSQL(DATABASE_CARD_LIMIT);
            	db.execSQL(DATABASE_CARD_DEB_CONTA);
        	}
        	catch(Exception ex){
        		Log.e("DbAdapter", ex.getMessage());
        	}
        }        
        if(newVersion >= 21 && oldVersion < 21){
        	try{
        		db.execSQL(DATABASE_ALTER_TRANSARION_ALARM);
        	}
        	catch(Exception ex){
        		Log.e("DbAdapter", ex.getMessage());
        	}
        }      
        
        if(newVersion >= 22 && oldVersion < 22){
        	try{
        		db.execSQL(DATABASE_CREATE_GOAL);
        	}
        	catch(Exception ex){
        		Log.e("DbAdapter", ex.getMessage());
        	}
        }

        
        if(newVersion >= 23 && oldVersion < 23){
        	try{
        		// The column must be added before DATABASE_PAY_FAT_DATA runs; if the ALTER throws,
        		// the update is skipped too because both share the try.
        		db.execSQL(DATABASE_ALTER_TRANSACTION_IS_FAT_PAY);
        		db.execSQL(DATABASE_PAY_FAT_DATA);
        	}
        	catch(Exception ex){
        		Log.e("DbAdapter", ex.getMessage());
        	}
        }
        
        // Runs only when starting from exactly version 23, not for any lower oldVersion.
        if(newVersion >= 24 && oldVersion == 23){
        	try{
        		db.execSQL(DATABASE_ALTER_FATURA_ADD_PAGAMENTO_DEPRECATED);
        	}
        	catch(Exception ex){
        		Log.e("DbAdapter", ex.getMessage());
        	}
        }
        
        //INICIA FUNCIONALIDADE ORÇAMENTO
        if(oldVersion < 25){
    		// Runs for any upgrade from below 25, whatever newVersion is; these calls take the
    		// stored context and no database handle.
    		Preferences.setKnowBudget(mCtx);
    		Preferences.setShowBudget(mCtx);

    		Preferences.setShowBudget(mCtx);
    		Preferences.setShowBudget(mCtx);
    		Preferences.setShowBudget(mCtx);
    		Preferences.setShowBudget(mCtx);
    		Preferences.setShowMonthAbout(mCtx);
        }
        
    }
    
    /**
     * Used only by the step from version 23; the fatura create statement already contains
     * id_pagamento.
     */
    private static final String DATABASE_ALTER_FATURA_ADD_PAGAMENTO_DEPRECATED = 
			"ALTER TABLE fatura ADD COLUMN id_pagamento integer;";
}
