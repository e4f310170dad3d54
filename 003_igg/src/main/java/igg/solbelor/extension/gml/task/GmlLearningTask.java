/*
 * Chooses and builds a reader for a source file. XML or GML files get a DocumentReader built from
 * a base schema, the learning flag, an optional save target and the appearance map. Any other path
 * goes to a ZipArchiveReader. When no schema is given, one fitting the source is detected among
 * the schemas under config/schema/. convert returns the reader, or null on failure.
 */
package igg.solbelor.extension.gml.task;

import igg.solbelor.geometry.conversion.ConversionTask;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.zip.ZipException;

import ogc.gml.util.GmlModelCheck;
import ogc.gml.util.sax.reader.DocumentReader;
import ogc.gml.util.sax.reader.ZipArchiveReader;

import tool.fileFilter.GenericFileFilter;

public class GmlLearningTask implements ConversionTask<Object, Object, Object> {

	/**
	 * Used only when the caller passes no schema, to find one fitting the source.
	 */
	private GmlModelCheck modelDetection;

	// GML file -> raw results
	private File source;

	// appearance map
	private File appearance;

	// schema file
	private File model;

	// trigger -> learning or picking schema
	private boolean learn;

	// file to save the actual schema
	private File save;

	// parent component of conversion
	private Component application;

	public GmlLearningTask(Component owner, File source, File appearance, File model, boolean learn, File save) {
		this.application = owner;
		this.source = source;
		this.appearance = appearance;
		this.model = model;
		this.learn = learn;
		this.save = save;
		this.modelDetection = new GmlModelCheck(new File("config/schema/"));
	}

	@Override
	public Object convert() {
		GenericFileFilter gff = new GenericFileFilter(new String[] { "xml", "gml" });
		// A directory fails this test even if the filter accepts it, and is sent to the zip
		// branch.
		if (gff.accept(source) && !source.isDirectory()) {
			DocumentReader reader = null;
			try {
				// A detected schema is stored in model, so later convert calls reuse it instead of
				// detecting again.
				if (model == null) {
					model = modelDetection.getFittingModel(source);
					System.out.println("-> " + model);
				}
				System.out.println("select base data schema (xsa) done!");
				URI saveModelURI = null;
				if (save != null) {
					saveModelURI = save.toURI();
					System.out.println("saved learned data schema (xsa) done!");
				}
				// appearance must be non-null here and in the zip branch, since toURI is called on
				// it.
				reader = DocumentReader.createReader(source, model.toURI(), learn, saveModelURI, appearance.toURI(),
						application);
				System.out.println("learn data schema (xsa) done!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return reader;
		} else {
			try {
				return ZipArchiveReader.createReader(source, appearance.toURI());
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public Object getConversionSource() {
		return source;
	}

	public Object getSourceKey() {
		return source.toURI();
	}

	/**
	 * Readiness depends only on source being non-null; setReadyForConversion below does nothing.
	 */
	public boolean isReadyForConversion() {
		if (source != null) {
			return true;
		}
		return false;
	}

	public void setReadyForConversion(boolean ready) {
	}

}
