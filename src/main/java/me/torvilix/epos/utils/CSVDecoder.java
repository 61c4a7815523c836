/*
 * Loads one CSV export into the menu database table of a given item class. decode sets up a jsefa
 * CSV reader whose line filter keeps only lines tagged for that class. It then drops and recreates
 * that class's table, deserializes each record and inserts it, and returns the resulting row
 * count. Records that fail to parse or insert are logged and skipped, while setup failures are
 * logged and rethrown.
 */
package me.torvilix.epos.utils;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lidroid.xutils.DbUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.WBOItem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;

import net.sf.jsefa.Deserializer;
import net.sf.jsefa.common.lowlevel.filter.FilterResult;
import net.sf.jsefa.common.lowlevel.filter.LineFilter;
import net.sf.jsefa.csv.CsvIOFactory;
import net.sf.jsefa.csv.config.CsvConfiguration;

import org.apache.commons.lang3.StringEscapeUtils;

public class CSVDecoder {
	DbUtils db;
	String TAG ="CSV";
	Context ctx;
	public CSVDecoder(Context ctx){
		this.ctx = ctx;

	}
	/**
	 * _classFile must be a WBOItem type with a no-argument constructor, since the filter and casts
	 * depend on it. The table is dropped before any record is read, so a file with no matching
	 * lines leaves an empty table and returns 0.
	 */
	public long decode(final String path, final Class _classFile)  throws Exception  {
		Deserializer deserializer = null;
		WBOItem vueItem = null;

		//使用 csv jsefa 库 -----------------
		try {
			CsvConfiguration conf = new CsvConfiguration();
			conf.setFieldDelimiter(',');
			conf.setLineBreak("\n");
			conf.setLineFilter(new LineFilter() {
				@Override
				public FilterResult filter(String line, int lineNumber, boolean isLast, boolean parseFailed) {
					WBOItem tmp;
					try{
						// A new instance is built for every line only to read the class's tag.
						tmp = (WBOItem)	_classFile.newInstance();
						// The && binds tighter than the ||: a line passes if it starts with the
						// quoted tag and ends with a comma, or if it starts with the quoted CFG
						// tag while the class's tag is CFG. For tag PLU, a line starting with the
						// quoted PLU and ending in a comma passes, while a line tagged DSC fails.
						if (line.endsWith(",") && line.startsWith("\""+tmp.getTag()+"\"")
							|| line.startsWith("\"CFG\"")
								&& tmp.getTag().equalsIgnoreCase("CFG")) {
							return FilterResult.PASSED;
						}
						return FilterResult.FAILED;
					}catch (Exception e){
						return  FilterResult.FAILED;
					}
				}
			});
			// Custom converters parse Double and Boolean fields.
			conf.getSimpleTypeConverterProvider().registerConverterType(Double.class, DoubleConverter.class);
			conf.getSimpleTypeConverterProvider().registerConverterType(Boolean.class, BooleanConverter.class);

			CsvIOFactory factory = CsvIOFactory.createFactory(conf, _classFile);
			deserializer = factory.createDeserializer();
			deserializer.open(new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)));

			ConnectionSource connectionSource = DAO.getInstance().connectionSourceMenu;
			Dao dao = DaoManager.createDao(connectionSource, _classFile);

			// The true argument ignores drop errors, so a missing table does not stop the import.
			TableUtils.dropTable(connectionSource, _classFile, true);
			TableUtils.createTableIfNotExists(connectionSource, _classFile);

			while (deserializer.hasNext()) {
				try {
					vueItem = (WBOItem) deserializer.next();
					if(vueItem.getTag().equalsIgnoreCase("CHG")) {
						Log.e("CHG","tag is "+vueItem.getTag());
					}

					if(vueItem.getTag().equalsIgnoreCase("CFG")||
							vueItem.getTag().equalsIgnoreCase("CHG")){
						vueItem.debug();
					}
					if(vueItem instanceof PLU){
						// HTML entities in PLU descriptions are decoded; for GBP, replacement
						// characters become the pound sign.
						String raw =  StringEscapeUtils.unescapeHtml4(((PLU) vueItem).itemDesc);
						((PLU) vueItem).itemDesc = raw;
						if(ePOSApplication.currency.getCode().equalsIgnoreCase("GBP")){
							((PLU) vueItem).itemDesc = raw.replaceAll("\uFFFD", "£");
						}
					}
					if(vueItem instanceof Discount){
						Log.e("CHG","import "+((Discount) vueItem).Name);
					}
					// Because each record has its own catch, one bad record is logged and skipped
					// without stopping the import.
					dao.create(vueItem);
				} catch (Exception e) {
					Log.e("CHG","error "+e.getMessage());
				}
			}
			// Counts all rows now in the table, i.e. the records inserted by this run.
			return dao.countOf();
		} catch (Exception e) {
			Log.e("WEI","error "+e.getMessage());
			throw e;
		} finally {
			deserializer.close(true);
		}
	}

}
