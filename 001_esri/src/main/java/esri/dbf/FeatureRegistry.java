/*
 * Loads the attribute table of a dBASE (.dbf) file into memory as one map per record, keyed by
 * field name. The constructor turns the file into a URL and calls read, which first collects the
 * field names and then walks the records in file order. getRecord and getRecordCount then give
 * indexed access to the list that read built.
 */
package esri.dbf;

import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class FeatureRegistry {
	/**
	 * One map per record, with list position i holding the dbf record read in step i of the loop
	 * in read.
	 */
	private ArrayList<HashMap<String,Object>> features;

	public FeatureRegistry(File dbf) throws MalformedURLException, IOException {
		read(dbf.toURI().toURL());
	}
	
	public void read(URL dbf) throws IOException {
		// A fresh list on each call, so calling read again replaces earlier records instead of
		// appending to them.
		features = new ArrayList<HashMap<String,Object>>();
		DBFReader reader = new DBFReader(dbf.openStream());
		int fieldCount = reader.getFieldCount();
		String[] fieldNames = new String[fieldCount];
		byte[] fieldTypes = new byte[fieldCount];

		for (int i = 0; i < fieldCount; i++) { // get names for each field element
			DBFField field = reader.getField(i);
			fieldNames[i] = field.getName();
			fieldTypes[i] = field.getDataType();
		}
		
		for (int i = 0; i < reader.getRecordCount(); i++) {
			try {
				Object[] record = reader.nextRecord();
				HashMap<String,Object> currentMap = new HashMap<String, Object>();
				// The map is added before the null check, so a null record still takes up its
				// index as an empty map.
				features.add(currentMap);
				if (record == null)
					continue;
				
				// Each value is stored as its toString form or as null, so callers get Strings or
				// null, never the reader's native types.
				for (int index = 0; index < fieldCount; index++) {			
					if (record[index] != null) 
						currentMap.put(fieldNames[index], record[index].toString());
					else
						currentMap.put(fieldNames[index], null);
				}
			}
			catch (DBFException dbfe) {
				dbfe.printStackTrace();
				// An empty map stands in for a record that failed to read, so later records keep
				// the same index as in the file.
				HashMap<String,Object> currentMap = new HashMap<String, Object>();
				features.add(currentMap);
			}
		}
	}

	public HashMap<String, Object> getRecord(int index) {
		return features.get(index);
	}
	
	public int getRecordCount() {
		return features.size();
	}
}
