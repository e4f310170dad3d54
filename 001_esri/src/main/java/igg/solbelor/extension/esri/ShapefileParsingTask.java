/*
 * Conversion task that reads a shapefile and turns each Shape into a GML feature. The features are
 * wrapped as featureMember children of a gml:FeatureCollection root in a new Document tied to the
 * viewer and its origin. convert returns that Document for the chain's receivers.
 */
package igg.solbelor.extension.esri;

import solbelor.SolbelorViewer;

import esri.Shape;
import esri.Shapefile;

import igg.solbelor.geometry.conversion.ConversionTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;

import org.xml.sax.SAXException;

public class ShapefileParsingTask implements ConversionTask<Object, Object, Object> {

	private File file;
	private Point3d worldOrigin;
	private SolbelorViewer viewer;
	
	/**
	 * Unlike the File constructor, this one leaves worldOrigin null, so the Document gets a null
	 * origin.
	 */
	public ShapefileParsingTask(URI fileURI, SolbelorViewer view) {
		file = new File(fileURI);
		this.viewer = view;
	}
	
	public ShapefileParsingTask(File file, SolbelorViewer view) {
		this.file = file;
		this.viewer = view;
		this.worldOrigin = view.getOrigin(); 
	}
	
	@Override
	public Object convert() {
		try {
			
			Shapefile shapefile = new Shapefile(file);
			List<Shape> shapes = Shape.createShapes(shapefile);
			
			Document export = new Document();
			export.setOrigin(worldOrigin);
			export.setViewer( viewer );
			// The base URI is the shapefile's URI with .gml appended.
			export.setBaseURI(file.toURI().toASCIIString()+".gml");

			export.addNamespace("gml", "http://www.opengis.net/gml");
			
			GmlFeature collection = new GmlFeature(export.getNamespace("gml"), "FeatureCollection");
			export.setRoot(collection);
			
			for( Shape shape : shapes ) {
				
				GmlProperty featureMember = new GmlProperty(export.getNamespace("gml"), "featureMember");
				featureMember.addChild(shape.getFeature());
				collection.addChild(featureMember);
				
			}

			return export;
		} catch (URISyntaxException e) {
			viewer.showErrorMessage(e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			viewer.showErrorMessage(e);
			e.printStackTrace();
		} catch (SAXException e) {
			viewer.showErrorMessage(e);
			e.printStackTrace();
		} catch (IOException e) {
			viewer.showErrorMessage(e);
			e.printStackTrace();
		}
		catch (Exception e) {
			viewer.showErrorMessage(e);
			e.printStackTrace();
		}

		return null;
	}
	
	public Object getConversionSource() {
		return file;
	}
	
	public Object getSourceKey() {
		return file.toURI();
	}
	
	/**
	 * Ready whenever a file is set; setReadyForConversion has no effect.
	 */
	public boolean isReadyForConversion() {
		if( file != null )
			return true;
		else return false;
	}
	
	public void  setReadyForConversion(boolean val) {
	}
	
}
