/*
 * Caches decoded images by URI and loads missing ones asynchronously through a ConversionChain,
 * handing each image to the ImageUser objects that asked for it. bind(URI, ImageUser) does one of
 * three things: it delivers a cached image at once, queues the user on that URI's pending list, or
 * submits an ImageIOLoadingTask and opens a new list. The chain hands each result back to receive,
 * which caches it and drains that URI's list. A shared IIOReadProgressListener drives a
 * TrackingDialog while these loads run.
 */
package igg.solbelor.registry.image;

import solbelor.gui.tracking.TrackingDialog;

import igg.solbelor.geometry.conversion.ConversionChain;
import igg.solbelor.geometry.conversion.ConversionReceiver;
import igg.solbelor.registry.Registry;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.LinkedList;
import java.util.logging.Logger;

import ogc.gml.citygml.ImageUser;

public class ExtendedImageCatalogue 
	extends Registry<URI, BufferedImage> 
	implements ConversionReceiver<BufferedImage, URI> {

	/**
	 * Runs the loading tasks and, as this object is registered as its receiver, calls receive with
	 * each result keyed by the task's URI.
	 */
	private ConversionChain<URI, URI, BufferedImage> processor;
	/**
	 * Users waiting on a pending load, keyed by URI; bind and rebind create an entry and receive
	 * removes it.
	 */
	private Registry<URI, LinkedList<ImageUser>> waiting;
	private IIOReadProgressListener processListener;
	
	private TrackingDialog td;

	
	private static final Logger logging = 
		Logger.getLogger(ExtendedImageCatalogue.class.getCanonicalName());
	static{
		// A null level makes this logger inherit its level from its parent logger.
		logging.setLevel(null);
	}
	
	public ExtendedImageCatalogue(Frame owner) {
		// false selects a HashMap, so cached images are held strongly rather than in a
		// WeakHashMap.
		super(false);
		logging.entering(this.getClass().getCanonicalName(), 
				"ExtendedImageCatalogue( Frame owner)");
		
		this.processor = new ConversionChain<URI, URI, BufferedImage>();
		this.waiting = new Registry<URI, LinkedList<ImageUser>>();
		
		processor.addReceiver(this);
		
		this.td = new TrackingDialog(owner);
		processListener = 
			new IIOReadProgressListener(processor,td);
		
		logging.exiting(this.getClass().getCanonicalName(), 
				"ExtendedImageCatalogue( Frame owner)");
	}
	
	@Override
	public void receive(BufferedImage result, URI key) {
		logging.entering(this.getClass().getCanonicalName(), 
				"receive( BufferedImage result, URI key)");
		
		// An image already cached for the key is kept, and a new result only fills an empty slot.
		if(result!=null && !super.containsKey(key))
			super.bind(key, result);

		// Read back from the cache, so a load that returned null still serves users when an older
		// image exists.
		result = super.lookup(key);
		LinkedList<ImageUser> wait = waiting.unbind(key);
		if(result!=null){ 
			while(!wait.isEmpty()){
				ImageUser iu;
				// Null entries in the list are skipped.
				if((iu = wait.removeFirst())!= null)
					iu.deliverImage(result);
			}
		} else {
			// No image at all: the users left in the list are counted and reported, not served.
			System.out.println("no image ("+wait.size()+") "+key.toASCIIString());
		}
		
		logging.exiting(this.getClass().getCanonicalName(), 
				"receive( BufferedImage result, URI key)");
	}

	
	public boolean bind(URI key, ImageUser user){
		logging.entering(this.getClass().getCanonicalName(),
				"bind( URI key="+key+", ImageUser user)");
		// Cached: the user is served synchronously on the calling thread.
		if(containsKey(key)){
			user.deliverImage(lookup(key));
			logging.exiting(this.getClass().getCanonicalName(), 
					"bind( URI key, ImageUser user)");
			return true;
		}
		
		LinkedList<ImageUser> wait = waiting.lookup(key);
		// A load for this key is already pending, so the user waits for its result instead of
		// starting a second load.
		if(wait!=null){
			wait.add(user);
			logging.exiting(this.getClass().getCanonicalName(), 
					"bind( URI key, ImageUser user)");
			return true;
		}

		if(!containsKey(key) && !waiting.containsKey(key)){ 
			// Only this path attaches processListener, so only loads started here drive the
			// tracking dialog.
			ImageIOLoadingTask ilt = new ImageIOLoadingTask(key, processListener);
			processor.process(ilt);
			logging.finest("processor.process( ilt) :: "+key);
			
			wait = new LinkedList<ImageUser>();
			waiting.bind(key, wait);
			wait.add(user);
			return true;
		}
		
		logging.exiting(this.getClass().getCanonicalName(),
				"bind( URI key=" +key+", ImageUser user)");
		
		return false;
		
	}
	
	/**
	 * Adds only entry and exit logging to the inherited lookup; bind(URI, ImageUser) goes through
	 * this version.
	 */
	@Override
	public boolean containsKey(URI key){
		logging.entering(this.getClass().getCanonicalName(),
				"containsKey(URI key)");
		
		boolean result = super.containsKey(key);
		
		logging.exiting(this.getClass().getCanonicalName(), 
				"containsKey(URI key) ");

		return result;
	}
	
	@Override
	public BufferedImage lookup(URI key){
		logging.entering(this.getClass().getCanonicalName(),
				"lookup(URI key)");
		
		BufferedImage result = super.lookup(key);
		
		logging.exiting(this.getClass().getCanonicalName(), 
				"lookup(URI key) ");

		return result;
	}
	

	public void rebind(URI key, ImageUser user){
		logging.entering(this.getClass().getCanonicalName(), 
				"rebind(URI key, ImageUser user)");
		// Starts a new load even if the key is cached, and without the progress listener. If the
		// key is cached, receive keeps the old image and hands that to user. While a load of the
		// key is pending, user joins its waiting list instead, so that one result serves all.
		LinkedList<ImageUser> wait = waiting.lookup(key);
		if(wait!=null){
			wait.add(user);
			logging.exiting(this.getClass().getCanonicalName(), 
					"rebind(URI key, ImageUser user)");
			return;
		}
		ImageIOLoadingTask ilt = new ImageIOLoadingTask(key);
		processor.process(ilt);
		
		wait = new LinkedList<ImageUser>();
		wait.add(user);
		waiting.bind(key, wait);
		
		logging.exiting(this.getClass().getCanonicalName(), 
				"rebind(URI key, ImageUser user)");
	}
	
	@Override
	public BufferedImage unbind(URI key){
		logging.entering(this.getClass().getCanonicalName(), "unbind(URI key)");
		
		BufferedImage result = super.unbind(key);
		
		logging.exiting(this.getClass().getCanonicalName(), "unbind(URI key)");

		return result;
	}
	
	/**
	 * Delegates cancellation to the chain; the waiting lists are not touched here.
	 */
	public void cancle() {
		logging.entering(this.getClass().getCanonicalName(), "cancle()");
		
		processor.cancle();
		
		logging.exiting(this.getClass().getCanonicalName(), "cancle()");
	}

	public boolean isBlocked() {
		logging.entering(this.getClass().getCanonicalName(), "isBlocked()");
		
		boolean result = processor.isBlocked();
		
		logging.exiting(this.getClass().getCanonicalName(), "isBlocked()");
		
		return result;
	}

	/**
	 * The blocked state lives in the ConversionChain; this and isBlocked only forward to it.
	 */
	public void setBlocked(boolean blocked) {
		logging.entering(this.getClass().getCanonicalName(), 
				"setBlocked(boolean blocked)");
		
		this.processor.setBlocked(blocked);
		
		logging.exiting(this.getClass().getCanonicalName(), 
				"setBlocked(boolean blocked)");
	}

}
