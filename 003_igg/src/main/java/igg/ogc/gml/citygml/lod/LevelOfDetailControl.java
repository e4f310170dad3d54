package igg.ogc.gml.citygml.lod;

import solbelor.portrayal.VisualScene3d;
import solbelor.portrayal.VisualWorld;

import igg.solbelor.registry.Registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.BoundingSphere;

import ogc.gml.GmlFeature;

/**
 * This class controls the LoDs for all datasets for one rendering context.
 * It offers an static interface, to set LoD visibility ranges and a dynamic
 * approach, using a polymorphic distribution of LoDs (no multi-LoDs)
 * The LoDGroups receive a ranges array, to provide the minimum
 * distance ranges of polymorphic LoD groups. 
 */
public class LevelOfDetailControl {
	/** registry of features for linking their lod groups */
	private Registry<Integer, LoDGroup> featureRegistry;
	/** contains a bit mask of available lods for polymorphic selection */
	private boolean[] availableLoDs;
	/** whether the lods are selected dynamically */
	private boolean dynamicLoDSelection;
	/** contains a bit mask of the statically selected lods */
	private boolean[] staticLoDSelection;
	/** contains the average size of feature geometries */
	private float meanObjectSize;
	/** contains the median size of feature geometries */
	private float medianObjectSize;
	/** contains the sizes of feature geometries */
	private LinkedList<Float> objectSizes;
	/** the owner at time of this tree generation*/
	private VisualWorld owner;
	/** basevalue for LoD ranges*/
	private int baseType;
	/** distance ranges for the LoDs*/
	private double[] ranges;
	/** weights for generating the ranges*/
	private double[] weights;


	/**
	 * Base values for setLoDWeights. Values below FIXED_RANGES use cumulative weights.
	 */
	public static final int MEAN_SCENE_SIZE = 0;
	public static final int MEDIAN_SCENE_SIZE = 1;
	public static final int MEAN_OBJECT_SIZE = 2;
	public static final int MEDIAN_OBJECT_SIZE = 3;
	public static final int FIXED_RANGES = 4;
	public static final int INFINITY = 5;

	/**
	 * creates the LoD control for the given visual world
	 */
	public LevelOfDetailControl(VisualWorld owner){
		
		this.owner = owner;
		
		this.featureRegistry = new Registry<Integer, LoDGroup>(false);
		// Six slots, indexed like getAvailableLoDNames: 0 is "NO LoD", and 1 to 5 are LoD 0 to LoD
		// 4.
		this.availableLoDs = new boolean[6];
		this.staticLoDSelection  = new boolean[6];
		this.dynamicLoDSelection = true;
		this.meanObjectSize = 0;
		this.medianObjectSize = 0;
		this.objectSizes  = new LinkedList<Float>();

		this.baseType  = MEAN_OBJECT_SIZE;
		this.ranges  = new double[6];
		this.weights  = new double[6];

	}
	

	/**
	 * this clear all data on this renderer and
	 * removes all geometries from the scene 
	 */
	public void reset() {
		// Each group's root is detached before the registry is replaced, so its geometry leaves
		// the scene.
		for(LoDGroup lodgroup : this.featureRegistry.values()){
			
			lodgroup.getRoot().detach();				
		}
		this.featureRegistry = new Registry<Integer, LoDGroup>(false);
		this.availableLoDs = new boolean[6];
		this.staticLoDSelection  = new boolean[6];
		this.dynamicLoDSelection = true;
		this.meanObjectSize = 0;
		this.medianObjectSize = 0;
		this.objectSizes  = new LinkedList<Float>();

		this.baseType  = MEAN_OBJECT_SIZE;
		this.ranges  = new double[6];
		this.weights  = new double[6];
		
	}
	/**
	 * @return the availableLoDs
	 */
	public boolean[] getAvailableLoDs() {
		return new boolean[]{ 
				availableLoDs[0], 
				availableLoDs[1], 
				availableLoDs[2], 
				availableLoDs[3], 
				availableLoDs[4], 
				availableLoDs[5] 
			};
	}


	/**
	 * @return the availableLoDNames
	 */
	public String[] getAvailableLoDNames() {

		return new String[]{ 
			"NO LoD", 
			"LoD 0", 
			"LoD 1", 
			"LoD 2", 
			"LoD 3", 
			"LoD 4" 
		};
	}
	/**
	 * @return the dynamicLoDSelection
	 */
	public boolean isDynamicLoDSelection() {
		return dynamicLoDSelection;

	}


	/**
	 * @return the staticLoDSelection
	 */
	public boolean[] getStaticLoDSelection() {

		return new boolean[]{ 
				staticLoDSelection[0], 
				staticLoDSelection[1], 
				staticLoDSelection[2], 
				staticLoDSelection[3], 
				staticLoDSelection[4], 
				staticLoDSelection[5] 
		};
	}


	/**
	 * @param staticLoDSelection the staticLoDSelection to set
	 */
	public void setStaticLoDSelection( boolean[] staticLoDSelection ) {
		int i = 0;
		boolean change = false;
		// An array of a different length is ignored entirely. In dynamic mode, the selection is
		// only stored, and it reaches the groups when dynamic selection is switched off.
		if(this.staticLoDSelection.length==staticLoDSelection.length)
		for(boolean b:staticLoDSelection){
			if(this.staticLoDSelection[i]!=b) change = true;
			this.staticLoDSelection[i]=b;
			i++;
		}
		if(change&&!this.dynamicLoDSelection)
		for(LoDGroup lodGroup : this.featureRegistry.values()){
			lodGroup.setStaticLoDs(this.staticLoDSelection);
		}

	}


	/**
	 * @param selectDynamicLoD the selectDynamicLoD to set
	 */
	public synchronized void enableDynamicLoDSelection(boolean selectDynamicLoD) {
		
		if(selectDynamicLoD==this.dynamicLoDSelection)return;
		
		this.dynamicLoDSelection = selectDynamicLoD;
		for(LoDGroup lodGroup : this.featureRegistry.values()){
			// The static LoDs are pushed before dynamic selection is disabled, so each group
			// already has its selection when it switches.
			if(!selectDynamicLoD)
				lodGroup.setStaticLoDs(this.staticLoDSelection);
			
			lodGroup.setDynamicLoD(selectDynamicLoD);
		}
		
		// A repaint is requested only when enabling dynamic selection.
		if(selectDynamicLoD)this.owner.getOwner().getCanvas().getView().repaint();
	}


	/**
	 * produces the final LoD Ranges and applies them immediately to all available LoDs
	 * the ranges will be a copy of the input array
	 * @param the ranges to set
	 */
	private void setLoDRanges( double[] ranges ) {
		// All groups receive the same copy, so they share one array, separate from the caller's.
		double[] rangesCopy = new double[ranges.length];
		System.arraycopy(ranges, 0, rangesCopy, 0, ranges.length);
		this.ranges = rangesCopy;
		
		for(LoDGroup lodGroup : this.featureRegistry.values()){
			lodGroup.setLoDRanges(rangesCopy);
		}
		
		// Needs at least 6 entries.
		System.out.println(ranges[0]+","+ranges[1]+","+ranges[2]+","+ranges[3]+","+ranges[4]+","+ranges[5]);
		
	}



	/**
	 * this sets the value for the LoD visibility ranges
	 * it is possible to set lod lod ranges based by a scenebased absolute value or
	 * the median or mean size of objects or a fixed distance.
	 * the double array of distance lod values however must be
	 * provide a length of 6, representing the distance independant 
	 * aspectratio of the range distances ( absolute they will be multiplied
	 * with the chosen base (4-x), the even distribution if all valus were 1) 
	 * 
	 */
	public synchronized void setLoDWeights( double[] distance, int base ) {
		
		// This is the sum of the absolute weights before accumulation. Only the two scene bases
		// divide by it. For example, six weights of 1 give a factor of 6, so with sceneMean 10 the
		// first range is 6/6*10 = 10.
		float normalizationFactor = 0;
		
		for(double value : distance){ normalizationFactor += Math.abs(value); }		

		double[] weightsCopy = new double[this.ranges.length];
		// The weights are stored before accumulation. distance needs at least 6 entries, because
		// the copy and all range loops read 6.
		System.arraycopy(distance, 0, weightsCopy, 0, this.ranges.length);
		this.weights = weightsCopy;

		// For the scene and object size bases, weights are summed from the end and written back
		// into the caller's array. For example, {1,1,1,1,1,1} becomes {6,5,4,3,2,1}. With
		// MEAN_OBJECT_SIZE and a mean size of 5, the ranges are {60,50,40,30,20,10}.
		if(base <FIXED_RANGES)
			for( int i = distance.length-2; i >-1;i--){ distance[i]+=distance[i+1];}
		
		if(normalizationFactor == 0) normalizationFactor = 1;	
		
		double[] ranges = new double[]{0,0,0,0,0,0};
		
		System.out.print("BASE: ");
		
		//TODO integrate LoD ranges for objects that are smaller than their bounds
		// would have to work locally... needs a dynamic coefficient dependant on the camera...

		switch(base){
			case MEAN_SCENE_SIZE:
				
				System.out.print("MeanSceneSize: ");
				double sceneMean = 2 * this.getMeanSceneSize();
				System.out.println(sceneMean);
				
				for( int i = 0; i < ranges.length; i++){ 
					ranges[i] = distance[i]/normalizationFactor * sceneMean;		
				}	
				
				break;
				
			case MEDIAN_SCENE_SIZE:
				
				System.out.print("MedianSceneSize: ");
				double sceneMedian = this.getMedianSceneSize();
				System.out.println(sceneMedian);
				
				for( int i = 0; i < ranges.length; i++){ 
					ranges[i] = distance[i]/normalizationFactor * sceneMedian;	
				}				
				
				break;
				
			case MEAN_OBJECT_SIZE:
				System.out.print("MeanObjectSize: ");
				
				double objMean = 2 * this.getMeanObjectSize();
				System.out.println(objMean);
				
				for( int i = 0; i < ranges.length; i++){ 
					ranges[i] = distance[i] * objMean; 
				}
							
				break;
			
			case FIXED_RANGES:

				System.out.print("fixed ranges: ");
				System.out.println(0);
				for( int i = 0; i < ranges.length; i++){ 
					ranges[i] = distance[i]; 
				}
				break;
			case INFINITY:
				System.out.print("infinity: ");
				System.out.println(Float.POSITIVE_INFINITY);
	
				// Returns before baseType is updated, and the stored ranges are left unchanged.
				setAppliedLoDRangesToInfinity();
				return;
				
			case MEDIAN_OBJECT_SIZE:
				
			// MEDIAN_OBJECT_SIZE and any unknown base use the median object size, without doubling
			// and without normalization.
			default:
				
				System.out.print("MedianObjectSize: ");
				double objMedian = this.getMedianObjectSize();
				System.out.println(objMedian);
				
				for( int i = 0; i < ranges.length; i++){ 
					ranges[i] = distance[i] * objMedian; 
				}				
				break;
		}
		
		baseType = base;
		// then set rangeDivisionDistance
		
		this.setLoDRanges(ranges);
	}


	/**
	 * set distance ranges to infinity. this gives a "ground height" result
	 */
	public void setAppliedLoDRangesToInfinity() {
	
		for(LoDGroup lodGroup : this.featureRegistry.values()){
			
			lodGroup.setAppliedLoDRangesToInfinity();
		}	
	}


	/**
	 * add a feature with it's candidate
	 * if the Integer owner can be identified for a representation, the candidate
	 * gets merged into the existing owning lodgroup.
	 * 
	 * @param feature
	 * 			the feature to be integrated
	 * @param candidate
	 * 			the candidate of the feature to be integrated
	 * @param geometryOwnerId
	 * 			the id of the original owner, if the feature has been
	 * 			handled and the geometries have been integrated into another		
	 * @return true, if the candidate was merged into the owner's lod group
	 */
	public synchronized boolean integrate(GmlFeature feature, LoDGroup candidate, Integer geometryOwnerId) {

		// Bound under the feature's hashCode. A geometryOwnerId is looked up under the same kind
		// of key.
		this.featureRegistry.bind(feature.hashCode(), candidate);

		// let the candidate update the available lods
		candidate.updateAvailableLoDs(this.availableLoDs);

		LoDGroup lodGroup;
		if( geometryOwnerId != null
			&& (lodGroup = this.featureRegistry.lookup(geometryOwnerId))!=null
			){
			
			// replace the representation by its lod group
			lodGroup.mergeLodGroupInto(candidate);
			
			return true;
		}
		
		// Only features that are not merged contribute sizes, so merged candidates never affect
		// the mean or median.
		this.generateSizeInformation(feature.getBCube());
		
		return false;
	}
	/**
	 * generates the averageSize from the information provided
	 * 
	 * @param array
	 * 			the bcube info
	 */
	private void generateSizeInformation( float[] array ) {
		if(array == null)return;

		// This is half the box diagonal, with indices 0-2 as one corner and 3-5 as the other. For
		// example, (0,0,0) to (6,8,0) gives sqrt(9+16+0) = 5.
		float singleSize = (float) Math.sqrt(
				Math.pow((array[0]-array[3])/2,2) + 
				Math.pow((array[1]-array[4])/2,2) + 
				Math.pow((array[2]-array[5])/2,2)
			);
		
		float multi = this.objectSizes.size()*this.meanObjectSize;
		
		// Running mean: (n*mean + size)/(n+1). For example, a mean of 4 over 2 objects plus a size
		// of 7 gives (8+7)/3 = 5.
		this.meanObjectSize = (multi + singleSize) / (this.objectSizes.size()+1);
		
		this.objectSizes.add(singleSize);
	}

	public float getMeanObjectSize(){
		return this.meanObjectSize;
	}
	
	public double getMedianObjectSize() {
		if(this.objectSizes.isEmpty()) return this.medianObjectSize;

		// Sorts the stored list in place. With an even count, the two middle values are averaged;
		// for example, {2,4,6,8} gives (4+6)/2 = 5. An empty list returns the last cached median,
		// which starts at 0.
		Collections.sort(this.objectSizes);
		
		this.medianObjectSize = this.objectSizes.get(this.objectSizes.size()/2);
		
		if(this.objectSizes.size()>1)if(this.objectSizes.size()%2==0) {

			this.medianObjectSize += this.objectSizes.get(this.objectSizes.size()/2-1);
			this.medianObjectSize /= 2;
		}
		
		return this.medianObjectSize;
	}
	
	
	public float getMeanSceneSize() {
		Iterator<VisualScene3d> scenes = this.owner.getScenes();
		double radius = 0;
		int count = 0;
		while(scenes.hasNext()){

			// Every scene's bounds must be a BoundingSphere, or the cast throws
			// ClassCastException.
			radius += ((BoundingSphere)scenes.next().getBounds()).getRadius();
			count++;
		}

		// With no scenes, the mean is 0.
		if(count<1)return 0;
		radius = radius/count;
		
		return (float) radius;
	}
	/**
	 * iterates all scene bounds and returns the median of their radii
	 */
	public float getMedianSceneSize() {
		Iterator<VisualScene3d> scenes = this.owner.getScenes();
		ArrayList<Double> radii = new ArrayList<Double>();
		
		while(scenes.hasNext()){
			radii.add(((BoundingSphere)scenes.next().getBounds()).getRadius());			
		}
		
		// With no scenes, the median is 0.
		if(radii.size()<1)return 0;
		
		Collections.sort(radii);
		
		if (radii.size()%2 == 0)
			return (float) (radii.get((radii.size()/2)-1)+(radii.get(radii.size()/2)))/2;
		else 
			return radii.get(radii.size()/2).floatValue();
	}


	

	/**
	 * @return the baseType
	 */
	public int getBaseType() {
		return baseType;
	}


	/**
	 * @return the ranges
	 */
	public double[] getRanges() {
		// Returns the stored array itself. Changes made by the caller alter this control without
		// reaching the groups.
		return ranges;
	}


	/**
	 * @return the weights
	 */
	public double[] getWeights() {
		return weights;
	}
}
