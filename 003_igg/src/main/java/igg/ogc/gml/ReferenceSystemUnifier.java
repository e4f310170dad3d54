package igg.ogc.gml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.geotools.referencing.CRS;
import org.geotools.referencing.factory.ReferencingObjectFactory;
import org.geotools.referencing.operation.DefaultCoordinateOperationFactory;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CompoundCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * this class accepts an epsg code in its constructor and returns the
 * transformation of given coordinates in the provided projection. 
 * 
 * This class is extended to work with CompoundCRS, and multiple dimensions.
 * This will not work properly when if the specified transformations in arrays
 * of coordinates with mixed numbers of dimensions
 */
public class ReferenceSystemUnifier {

	/** the transformation targetSRS */
	private CoordinateReferenceSystem targetCRS;
	/** string representation of the transformation targetSRS */
	private String targetCRSepsgCode;
	/** unique source SRS identifier list (real srsname) related to the coordinateTransformations */
	private HashMap<String, MathTransform> transformMap;
	/** unique source SRS identifier list (real srsname) related to the coordinate reference systems */
	private HashMap<String, CoordinateReferenceSystem> coordinateReferenceSystemMap;
	
	/** routing table for advanced urns, loaded from ./config/adv/urn.properties.xml */
	private static Properties urn_adv_crs = null;
	
	/** set to true for debug information on screen */
	public static boolean debug = false;
	
	/**
	 * accepts the String epsg code for the transformation itself.
	 * produces the final projection of coordinates that are provided
	 * via getUnifiedCoordinates(String, double[])
	 */
	public ReferenceSystemUnifier( String epsgCode ) throws NoSuchAuthorityCodeException, FactoryException{

		this.transformMap = new HashMap<String, MathTransform>();
		this.coordinateReferenceSystemMap = new HashMap<String, CoordinateReferenceSystem>();
		
		// A code shorter than 9 characters leaves targetCRS null, so every getUnifiedCoordinates
		// call returns its input unchanged.
		if(epsgCode==null || epsgCode.length()<9)	return;
		
		// generate coordinate reference system from input epsg-code
		this.targetCRS = getCoordinateReferenceSystem(epsgCode); 

			if(this.targetCRS!=null){
				this.targetCRSepsgCode = this.targetCRS.getName().toString();
				System.out.println("ReferenceSystemUnifier( String epsgCode = "+epsgCode+") -> "+this.targetCRS.getCoordinateSystem().getName().getCode()+" > "+this.targetCRS.getCoordinateSystem().getDimension() );
			}else{
				this.targetCRSepsgCode = epsgCode;
				System.out.println("ReferenceSystemUnifier( String epsgCode = "+epsgCode+") -> null");
			}
				

	}

	/**
	 * fetches the transformed coordinates using the epsgCode provided at the
	 * creation of the unifier. 
	 * if there's a problem (no srs available for instance) the original
	 * coordinates will be returned
	 * @param epsgCode
	 * 			the sourceCRS identifier
	 * @param coordinateTupelsArray
	 * 			the array of coordinates to be transformed from the srs
	 * @return
	 * 			the original or transformed coordinates
	 * @throws TransformException 
	 * @throws FactoryException 
	 * @throws NoSuchAuthorityCodeException 
	 */
	public double[] getUnifiedCoordinates(String epsgCode, double[] coordinateTupelsArray) throws NoSuchAuthorityCodeException, FactoryException, TransformException
	{		
		if(epsgCode==null ||!epsgCode.contains("EPSG")|| coordinateTupelsArray==null ){			
			System.out.println("no source srs available");
			return coordinateTupelsArray;
		}
		
		if(this.targetCRS==null){
			System.out.println("this.targetCRS == null" );
			return coordinateTupelsArray;
		}
		
		epsgCode = epsgCode.trim();
		if(epsgCode.startsWith("EPSG:")){
			String[] sourceSRS = epsgCode.trim().split(":");
			// A non-numeric last segment throws NumberFormatException out of this method.
			int sourceSRSNumber  = Integer.parseInt(sourceSRS[sourceSRS.length-1].trim());
			
			// join the EPSG-Codes of the Gauss Kruger zones with the height axis for three-dimensional targets
			if( 
				sourceSRSNumber >31460 
				&& sourceSRSNumber <31470
				&& this.targetCRS.getCoordinateSystem().getDimension()>2
			){

				// The source is rewritten as a compound urn with EPSG:5783 as the second part. For
				// example, EPSG:31467 becomes "urn:ogc:def:crs,crs:EPSG:31467,crs:EPSG:5783",
				// which splits into three comma parts in getCoordinateReferenceSystem. This
				// rewritten string, not the caller's code, is the cache key.
				epsgCode = "urn:ogc:def:crs,crs:EPSG:"+sourceSRSNumber+",crs:EPSG:5783";
				
				// ensure that correct coordinate reference system generator is triggered
			}	
			
		}
		
		// This is compared with the target CRS name set in the constructor, not with the code
		// passed to it. Only an exact string match skips the transformation.
		if (epsgCode.equals(this.getEpsgCode()))
		{
			if(debug)System.out.println("epsgCode.equals( "+this.getEpsgCode()+")");
			return coordinateTupelsArray;
		}
		
		MathTransform t = this.getTransformation(epsgCode);
		if( t == null )			return coordinateTupelsArray;
		
		// The point count comes from the source dimension. For example, 9 values with a 3D source
		// give 3 points. A non-null t means getTransformation stored the source CRS under the same
		// key. The result holds as many values per point as the transformation's target has.
		int dimension = this.coordinateReferenceSystemMap.get(epsgCode).getCoordinateSystem().getDimension();
		double[] transformed = new double[coordinateTupelsArray.length / dimension * t.getTargetDimensions()];
		 
		t.transform(coordinateTupelsArray, 0, transformed, 0, coordinateTupelsArray.length/dimension );

		return transformed;
	}
	
	/**
	 * open the associated coordinateTransformation for the provided sourceCRS
	 * identifier (epsgCode) and xyz to xy (targetSCS) without the cost of
	 * a transformation until the next coordinate calculation with an
	 * accurate error handling 
	 * @param epsgCode
	 * 			the epsgCode to be added to the registry
	 */
	public void preload(String epsgCode){
		// Factory errors are only printed. Codes without "EPSG" are ignored, matching the filter
		// in getUnifiedCoordinates.
		try {
			if(epsgCode != null && epsgCode.contains("EPSG"))
				this.getTransformation(epsgCode);
			
		} catch (NoSuchAuthorityCodeException e) {
			e.printStackTrace();
		} catch (FactoryException e) {
			e.printStackTrace();
		}
	}

	/**
	 * clears the entire transformation register, for example after all 
	 * data has been unified and there's no need to keep any coordinateTransformation
	 * in memory.
	 */
	public void clear(){

		// Transformations and CRSs are rebuilt on demand after this, so clearing only costs time.
		this.coordinateReferenceSystemMap.clear();
		this.transformMap.clear();				
	}
	
	/**
	 * the epsgCode of the targetSRS
	 * @return the epsgCode
	 * 		the epsgCode of the targetSRS
	 */
	public String getEpsgCode(){
		
		return this.targetCRSepsgCode;
	}
	/**
	 * get the dimension of the targetSRS
	 * @return the dimension of the targetSRS
	 */
	public int getDimension(){
		if(this.targetCRS==null) return -1;
		return this.targetCRS.getCoordinateSystem().getDimension();
	}
	/**
	 * get the dimension of the sourceSRS
	 * @return the dimension of the sourceSRS
	 */
	public int getSourceDimension(String epsgCode){
		// Caches the source CRS without building a transformation. Returns -1 when there is no
		// target or the CRS cannot be resolved.
		if(this.targetCRS==null || !epsgCode.contains("EPSG")) return -1;
		
		if(!this.coordinateReferenceSystemMap.containsKey(epsgCode)){
			CoordinateReferenceSystem s = getCoordinateReferenceSystem(epsgCode);
			if(s==null) return -1;
			this.coordinateReferenceSystemMap.put(epsgCode, s);
		}
		return this.coordinateReferenceSystemMap.get(epsgCode).getCoordinateSystem().getDimension();
		
	}

	/**
	 * receives the source systems epsg code either from the unifier's register
	 * or opens a new coordinateTransformation and register the target on absolute
	 * success
	 * @param epsgCode
	 * 			the source srs epsgCode
	 * @return
	 * 			the coordinateTransformation that must be applied to transform
	 * 			the coordinates to the projection of the targetCRS
	 * @throws FactoryException 
	 * @throws NoSuchAuthorityCodeException 
	 */
	private MathTransform getTransformation(String epsgCode) throws NoSuchAuthorityCodeException, FactoryException{
		

		if (this.transformMap.containsKey(epsgCode)||epsgCode==null)			
		{
			return this.transformMap.get(epsgCode);
		}else{
			MathTransform coodinateTransformation = null;
			
			CoordinateReferenceSystem sourceCRS = getCoordinateReferenceSystem(epsgCode); 
			if(sourceCRS==null) return null;
			// The code is registered as null before the transformation is built. If building it
			// throws, the key stays mapped to null, so later calls take the cached branch and
			// return null, and the coordinates pass through untransformed.
			this.transformMap.put(epsgCode, coodinateTransformation);
			
			CoordinateReferenceSystem targetCRS = this.targetCRS;
			
			// combine the two differently dimensioned Reference Systems
			if(this.targetCRS instanceof CompoundCRS && sourceCRS instanceof CompoundCRS ){

				// TODO Check if the 3D tranformation of the original would be better here...
				
				DefaultCoordinateOperationFactory dcof = new DefaultCoordinateOperationFactory();
				
				CoordinateOperation co = dcof.createOperation(sourceCRS,this.targetCRS);

				coodinateTransformation = co.getMathTransform();
				
			}else{
				// With a compound target and a projected source, only the projected component of
				// the target is used. If there are several, the last one wins.
				if(this.targetCRS instanceof CompoundCRS){
					
					if (sourceCRS instanceof ProjectedCRS){
						// transform the base projection to compound projections
						List<CoordinateReferenceSystem> tcrs = ((CompoundCRS) this.targetCRS).getComponents();
						for(CoordinateReferenceSystem crs : tcrs){
							if(crs instanceof ProjectedCRS){
								
								targetCRS = crs;
							}
						}
					}
					
				}
			
				coodinateTransformation = CRS.findMathTransform(sourceCRS,targetCRS);
			}
			
			this.transformMap.put(epsgCode, coodinateTransformation);
			this.coordinateReferenceSystemMap.put(epsgCode, sourceCRS);
			return coodinateTransformation;
		}

	}
	
	/**
	 * receives the coordinate reference system of the sourceSRS
	 * @param srsName
	 * 			the EPSG-Code of the source coordinate reference system
	 * @return
	 * 			the coordinate reference system for the srsName, otherwise null
	 */
	private CoordinateReferenceSystem getCoordinateReferenceSystem(String srsName ){
		CoordinateReferenceSystem sourceCRS = null;	
		
		
		// load advanced urn settings
		if(srsName!=null && srsName.startsWith("urn:adv:crs")){
			
			// If the file is missing, the table stays null and loading is retried on every adv
			// urn.
			if(urn_adv_crs==null) initAdvURN();
			srsName = srsName.replaceAll(" ", "");
			// Spaces are removed before the lookup. A urn with no entry in the routing table, or
			// no table at all, yields null.
			srsName = urn_adv_crs == null ? null : urn_adv_crs.getProperty(srsName);
			if(srsName == null)return null;
			
		}
	
		
		if(srsName == null || !srsName.startsWith("urn:ogc:def:crs")){
			try {
				ReferencingObjectFactory rof = new ReferencingObjectFactory();
				
				HashMap<String, Object> properties = new HashMap<String, Object>();
				if(!srsName.contains("EPSG:")){
					System.out.println("undefined SRS name found :: "+srsName);
					return sourceCRS;
				}
				
				properties.put("name", srsName);
				String[] sourceSRS = srsName.trim().split(":");
				
				// A code segment shorter than 4 characters, such as "EPSG:123", yields null.
				if(sourceSRS[sourceSRS.length-1].trim().length()<4) return null;
					int sourceSRSNumber =  Integer.parseInt(sourceSRS[sourceSRS.length-1].trim());
					

					if(sourceSRSNumber >31460 && sourceSRSNumber <31470){	

						properties.put("name", "urn:ogc:def:crs,crs:"+srsName+",crs:EPSG:5783");
						try {
							// The first component is always the decoded code itself and the second
							// is always EPSG:5783. sourceCRS already holds the plain CRS, so if
							// building the compound fails, that plain CRS is returned.
							CoordinateReferenceSystem epsg2D = CRS.decode("EPSG:"+sourceSRS[sourceSRS.length-1].trim());
							sourceCRS = epsg2D;
							CoordinateReferenceSystem epsg3D = CRS.decode("EPSG:5783");
							
							CompoundCRS ccrs = rof.createCompoundCRS(properties, new CoordinateReferenceSystem[]{epsg2D,epsg3D});
							sourceCRS = ccrs;

						} catch (NoSuchAuthorityCodeException e) {
							e.printStackTrace();
						} catch (FactoryException e) {
							e.printStackTrace();
						}
						
							


					}else{
						sourceCRS = CRS.decode(srsName);
					}
			} catch (NoSuchAuthorityCodeException e) {
				e.printStackTrace();
			} catch (FactoryException e) {
				e.printStackTrace();
			}
			
		// urn:ogc:def:crs coded srsName
		}else{

			// Repeated colons are collapsed. For example, "urn:ogc:def:crs:EPSG::31467" becomes
			// "urn:ogc:def:crs:EPSG:31467". Only one or three comma parts are handled; any other
			// count returns null.
			String[] srsCompound = srsName.replaceAll(":+",":").trim().split(",");
			
			ReferencingObjectFactory rof = new ReferencingObjectFactory();

			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("name", srsName);
			
			// two compounded projections (EPSG-coded)
			if(srsCompound.length==3){
				String[] epsg2D = srsCompound[1].trim().split(":");
				String[] epsg3D = srsCompound[2].trim().split(":");
				
				try {
					CoordinateReferenceSystem epsg2DCRS = CRS.decode("EPSG:"+epsg2D[epsg2D.length-1].trim());
					// If the second part fails to decode, the first part alone is returned.
					sourceCRS = epsg2DCRS;
				
				epsg3D = srsCompound[2].trim().split(":");
				CoordinateReferenceSystem epsg3DCRS = CRS.decode("EPSG:"+epsg3D[epsg3D.length-1]);
				
				CompoundCRS ccrs = rof.createCompoundCRS(properties, new CoordinateReferenceSystem[]{epsg2DCRS,epsg3DCRS});
					sourceCRS = ccrs;
				
				} catch (NoSuchAuthorityCodeException e) {
					e.printStackTrace();
				} catch (FactoryException e) {
					e.printStackTrace();
				}
				
			}
			
			// epsg if provided (EPSG-coded)
			if(srsCompound.length==1){
				String[] sourceSRS = srsCompound[0].trim().split(":");
				try {
					// A code that is not a number is printed and yields null.
					int sourceSRSNumber =  Integer.parseInt(sourceSRS[sourceSRS.length-1].trim());
					
					
					if(sourceSRSNumber >31460 && sourceSRSNumber <31470){	

						properties.put("name", "urn:ogc:def:crs,crs:"+srsName+",crs:EPSG:5783");
						try {
							CoordinateReferenceSystem epsg2D = CRS.decode("EPSG:"+sourceSRS[sourceSRS.length-1].trim());
							sourceCRS = epsg2D;
							CoordinateReferenceSystem epsg3D = CRS.decode("EPSG:5783");
							
							CompoundCRS ccrs = rof.createCompoundCRS(properties, new CoordinateReferenceSystem[]{epsg2D,epsg3D});
							sourceCRS = ccrs;

						} catch (NoSuchAuthorityCodeException e) {
							e.printStackTrace();
						} catch (FactoryException e) {
							e.printStackTrace();
						}

					}else{
						sourceCRS = CRS.decode("EPSG:"+sourceSRS[sourceSRS.length-1].trim());	
					}

				} catch (NoSuchAuthorityCodeException e) {
					e.printStackTrace();
				} catch (FactoryException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		return sourceCRS;
	}


	private void initAdvURN() {

		if(urn_adv_crs==null){
			
			
			Properties load = new Properties();
			
			FileInputStream fis = null;
			File urn = new File("./config/adv/urn.properties.xml");
			if(!urn.exists()) return;

			try {
				fis = new FileInputStream(urn);				
				load.loadFromXML( fis );
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
			// After an IOException, the empty or partly filled table is still stored. It is never
			// reloaded, and lookups that find no entry return null.
			urn_adv_crs = load;
		}
		
	}

}
