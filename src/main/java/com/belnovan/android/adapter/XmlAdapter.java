/*
 * Writes a BackupDomain to a file named exportName plus ".xml" in public external storage.
 * Unavailable storage or a file that cannot be opened both surface as an Exception with the same
 * message key.
 */
package com.belnovan.android.adapter;

import com.belnovan.android.domain.BackupDomain;
import com.belnovan.android.util.ExportUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class XmlAdapter extends ExportUtil {
	public static void export(BackupDomain domain, String exportName) throws Exception{
		
		if(!ExternalStorageAdapter.isAvailable()){
			throw new Exception("error_ES_not_available");
		}			
		
		File f = new File(ExternalStorageAdapter.getExternalStoragePublicPath(), exportName + ".xml");

		try {
			domain.toOutputStream(new FileOutputStream(f));
		} catch (FileNotFoundException e) {
			throw new Exception("error_ES_not_available");
		} 	
	}
}
