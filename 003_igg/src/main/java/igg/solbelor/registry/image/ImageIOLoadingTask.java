/*
 * Decodes one image from a URI as a ConversionTask, so a ConversionChain can run it and key the
 * BufferedImage result by the same URI. convert calls loadImage, which resolves relative file URIs
 * against the working directory. loadImage then opens either a URL stream or an entry inside a
 * .zip archive, and decodes the first image with the first matching ImageIO reader. An optional
 * IIOReadProgressListener is attached for the read and is told to cancel on decoding errors.
 * Caught failures yield null instead of an exception.
 */
package igg.solbelor.registry.image;

import igg.solbelor.geometry.conversion.ConversionTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class ImageIOLoadingTask 
	implements ConversionTask<URI, URI, BufferedImage> {

	/**
	 * Both the conversion source and the key under which receive gets the result.
	 */
	private URI imageURI;
	/**
	 * May be null, in which case the read runs without progress reporting.
	 */
	private IIOReadProgressListener iioReadProgressListener;
	
	private static final Logger logging = 
		Logger.getLogger(ImageIOLoadingTask.class.getCanonicalName());
	
	public ImageIOLoadingTask(URI imageURI){
		this(imageURI, null);
	}
	
	public ImageIOLoadingTask(URI imageURI, 
			IIOReadProgressListener iioReadProgressListener){
		this.imageURI = imageURI;
		this.iioReadProgressListener = iioReadProgressListener;
	}

	 
	@Override
	public BufferedImage convert() {
		logging.entering(this.getClass().getCanonicalName(), "convert()");
		
		BufferedImage image = loadImage(imageURI);
		
		logging.exiting(this.getClass().getCanonicalName(), "convert()");

		return image;
	}

	@Override
	public URI getConversionSource() {
		return imageURI;
	}

	@Override
	public URI getSourceKey() {
		return this.imageURI;
	}

	@Override
	public boolean isReadyForConversion() {
		// Always reports ready; setReadyForConversion ignores its argument.
		return true;
	}
	
	@Override
	public void setReadyForConversion(boolean readyForConversion) {
	}

	private BufferedImage loadImage(URI uri) {
		logging.entering(this.getClass().getCanonicalName(), "loadImage( URI uri)");

		BufferedImage buffImage = null;
		ImageReader ir = null;
		
		InputStream is;
		URL url = null;
		
		/*
		 * create the image connection ressource local or url
		 */
		try{
			logging.finest(uri.toASCIIString());
			logging.finest("isAbsolute()" + String.valueOf(uri.isAbsolute()));
			// Relative URIs with no scheme or a file scheme are resolved against the current
			// working directory; for example, tex/a.png run from /w becomes a file URI under /w.
			if(!uri.isAbsolute() && (uri.getScheme() == null || "file".equals(uri.getScheme()))){
				File f = new File(".");
				uri = f.toURI().toURL().toURI().resolve(uri);
			}
			logging.finest(uri.toASCIIString());
			// Malformed URL or URI syntax errors end the load with null.
			url = uri.toURL();
			
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
			logging.warning(murle.fillInStackTrace().toString());
			return null;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			logging.warning(e.fillInStackTrace().toString());
			return null;
		}
		
		/*
		 * open the image reading service
		 */
		try {
			// A path with a .zip/ segment is read as an entry of a local archive instead of being
			// opened directly.
			if(url.getFile().contains(".zip/")){
				is = readZipArchiveImage(url);
			} else {
				is = url.openStream();
			}
			
			// readZipArchiveImage returns null when the archive cannot be opened or lacks the
			// entry.
			if(is==null) return null;
			
			ImageInputStream iis = ImageIO.createImageInputStream(is);
		
			Iterator<ImageReader> irs =	ImageIO.getImageReaders(iis);
			
			// No registered reader recognizes the stream's format.
			if(irs==null || !irs.hasNext()) {
				System.out.println("NO READER :: "+url);
				
				iis.close();
				is.close();
				return null;
			}
			
			// Only the first matching reader is tried.
			ir = irs.next();
			
			// true marks the input as seek-forward-only, so the reader may discard data it has
			// passed.
			ir.setInput(iis, true);
			
			// The filename is posted before the listener is attached, so the dialog's message
			// names this URL.
			if(iioReadProgressListener != null) {
				iioReadProgressListener.setFilename(url.toString());
				ir.addIIOReadProgressListener(iioReadProgressListener);
			}
			
			// Reads image index 0 only; any further images in the file are ignored.
			buffImage = ir.read(0);
				
			// The image stream's cache file is deleted only on close.
			iis.close();
			is.close();
			
		} catch (OutOfMemoryError oome) {
			// Out-of-memory and decoding errors cancel the whole chain through the listener, while
			// file-not-found and other I/O errors fail only this image.
			System.out.println("OutOfMemoryError: "+(Runtime.getRuntime().freeMemory()/1024.0/1024.0+"MB"));
			oome.printStackTrace();
			logging.severe(oome.fillInStackTrace().toString());
			if(iioReadProgressListener != null)
				iioReadProgressListener.cancle();
			return null;
		} catch (IIOException iioe) {
			System.out.println("IIOException: "+(Runtime.getRuntime().freeMemory()/1024.0/1024.0+"MB"));
			iioe.printStackTrace();
			logging.warning(iioe.fillInStackTrace().toString());
			if(iioReadProgressListener != null)
				iioReadProgressListener.cancle();
			return null;
		} catch (FileNotFoundException fnfe){
			System.err.println("image file not found:"+url.toString());
			logging.warning(fnfe.fillInStackTrace().toString());
			return null;		
		} catch (IOException e) {
			e.printStackTrace();
			logging.warning(e.fillInStackTrace().toString());
			return null;
		}

		// Detaching the listener stops the reader from reporting to it after this read; dispose
		// then releases the reader's resources.
		if(iioReadProgressListener != null && ir != null) {
			ir.removeIIOReadProgressListener(iioReadProgressListener);
		}
		ir.dispose();

		logging.exiting(this.getClass().getCanonicalName(), "loadImage( URI uri)");

		return buffImage;
	}
	
	private InputStream readZipArchiveImage(URL url) throws IOException{
		
		// Only %20 is decoded. For example, /data/tex.zip/img/a.png splits into /data/tex and
		// img/a.png, which open /data/tex.zip and its entry img/a.png.
		String[] names = url.getFile().replaceAll("%20", " ").split("[.]zip/");
		
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(new File(names[0]+".zip")) ;
		} catch (ZipException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		
		// The entry name is the text between the first and any second .zip/; anything after a
		// second .zip/ is ignored.
		ZipEntry zipDataEntry = zipFile.getEntry(names[1]);
		
		if(zipDataEntry != null){
			return zipFile.getInputStream(zipDataEntry);
		} 
		
		return null;

	}
	
	/**
	 * Serializes the metadata tree in its native format to XML through DOM Load and Save and
	 * prints it; exceptions are only printed.
	 */
	private void promptMetaData(IIOMetadata md){
		
		Node mdNode = md.getAsTree(md.getNativeMetadataFormatName());
		
		try {
			DOMImplementationRegistry registry = 
				DOMImplementationRegistry.newInstance();
			
			DOMImplementationLS impl = (DOMImplementationLS) 
				registry.getDOMImplementation("LS");
			
			LSSerializer writer = impl.createLSSerializer();
			
			System.out.println(writer.writeToString(mdNode));
			
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
	}

}
