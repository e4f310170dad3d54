/*
 * Finds and loads the geometry (.shp), index (.shx) and attribute table (.dbf) of a shapefile set
 * from any one of their paths. The constructor and read derive the sibling paths the same way.
 * They load the index and table only when the .shp exists, so the getters can return null.
 */
package esri;

import esri.dbf.FeatureRegistry;
import esri.geometry.Geometry;
import esri.index.Index;

import java.io.File;
import java.io.IOException;

public class Shapefile {
	
	private Geometry geometry;
	private Index index;
	private FeatureRegistry database;
	
	/**
	 * All three parts stay null until read loads them.
	 */
	public Shapefile(){
		this.geometry = null;
		this.index = null;
		this.database = null;
	}
	
	public Shapefile(File root) throws IOException{
		
		if(!root.isFile())
			return;
		
		String geometry_file = root.getAbsolutePath();
		String index_file = root.getAbsolutePath();
		String database_file = root.getAbsolutePath();
		
		// For /data/roads.dbf the ending is dbf and the pattern is [.]dbf, which derives
		// /data/roads.shp and /data/roads.shx while keeping the .dbf path as given.
		String ending = geometry_file.substring(geometry_file.lastIndexOf(".")+1);
		String toReplace = "[.]";
		toReplace += ending;
		ending = "." + ending;
		
		if(!ending.equals(".shp"))
			geometry_file = geometry_file.replaceFirst(toReplace, ".shp");
		
		if(!ending.equals(".shx"))
			index_file = index_file.replaceFirst(toReplace, ".shx");
		
		if(!ending.equals(".dbf"))
			database_file = database_file.replaceFirst(toReplace, ".dbf");
		
		File shp = new File(geometry_file);
		// The index and table are read only when the .shp exists, so a lone .dbf leaves every
		// field null.
		if(shp.exists()){
			this.geometry = new Geometry(geometry_file);		
		
			File shx = new File(index_file);
			if(shx.exists())
				this.index = new Index(index_file);
		
			File dbf = new File(database_file);
			if(dbf.exists())
				this.database = new FeatureRegistry(dbf);
		}
	
		// Prints the geometry header to standard output after each load that found a .shp.
		if(this.geometry != null)
			System.out.println(this.geometry.getHeader());	
	}
	
	/**
	 * Uses the same path logic as the constructor, but it assigns only the fields whose file is
	 * found. Values from an earlier load remain when a sibling is missing.
	 */
	public void read(File root) throws IOException {
		
		if(!root.isFile() || !root.exists())
			return;
		
		String geometry_file = root.getAbsolutePath();
		String index_file = root.getAbsolutePath();
		String database_file = root.getAbsolutePath();
		
		String ending = geometry_file.substring(geometry_file.lastIndexOf(".")+1);
		String toReplace = "[.]";
		toReplace += ending;
		ending = "." + ending;
		
		if(!ending.equals(".shp"))
			geometry_file = geometry_file.replaceFirst(toReplace, ".shp");
		
		if(!ending.equals(".shx"))
			index_file = index_file.replaceFirst(toReplace, ".shx");
		
		if(!ending.equals(".dbf"))
			database_file = database_file.replaceFirst(toReplace, ".dbf");
		
		File shp = new File(geometry_file);
		if(shp.exists()){
			this.geometry = new Geometry(geometry_file);		
		
			File shx = new File(index_file);
			if(shx.exists())
				this.index = new Index(index_file);
		
			File dbf = new File(database_file);
			if(dbf.exists())
				this.database = new FeatureRegistry(dbf);
		}
	
		if(this.geometry != null)
			System.out.println(this.geometry.getHeader());	
	}
	
	public FeatureRegistry getDatabase(){
		return this.database;
	}
	
	public Geometry getGeometry(){
		return this.geometry;
	}
	
	public Index getIndex(){
		return this.index;
	}
}
