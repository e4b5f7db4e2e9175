package com.belnovan.android.adapter;

import android.database.Cursor;

import com.belnovan.android.util.ExportUtil;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * This writes the transactions of a cursor as <exportName>.xls in the public external storage
 * directory: a header row, then one row per transaction.
 */
public class ExcelAdapter extends ExportUtil {

	private static final String[] HEADER = { "Data", "Descrição", "Categoria", "Conta", "Valor", "Confirmado" };

	public static void export(Cursor data, String exportName) throws Exception {

		if (!ExternalStorageAdapter.isAvailable()) {
			throw new Exception("error_ES_not_available");
		}

		File f = new File(ExternalStorageAdapter.getExternalStoragePublicPath(), exportName + ".xls");

		WritableWorkbook workbook;
		try {
			// An existing file with the same name is replaced, as the XML export does.
			workbook = Workbook.createWorkbook(f);
		} catch (IOException e) {
			throw new Exception("error_ES_not_available");
		}

		WritableSheet sheet = workbook.createSheet(exportName, 0);
		for (int col = 0; col < HEADER.length; col++) {
			sheet.addCell(new Label(col, 0, HEADER[col]));
		}

		int row = 1;
		while (data.moveToNext()) {
			sheet.addCell(new Label(0, row, getDataDate(data)));
			sheet.addCell(new Label(1, row, getAliasDesc(data)));
			sheet.addCell(new Label(2, row, getDataGroup(data)));
			sheet.addCell(new Label(3, row, getDataAccount(data)));
			sheet.addCell(new Number(4, row, getDataValue(data)));
			sheet.addCell(new Label(5, row, getDataConfirm(data)));
			row++;
		}
		data.close();

		workbook.write();
		workbook.close();
	}
}
