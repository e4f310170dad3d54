/*
 * Packs one feature's level-of-detail geometry into a Java 3D subgraph: a root BranchGroup holding
 * a Switch and a DistanceLOD behavior that picks the Switch child by viewer distance.
 * addLodJ3DNode and mergeLodGroupInto only fill slots and set a changed flag. executeChangeEvent,
 * also run by getRoot, then rebuilds the Switch children from highest slot to lowest and enables
 * distance switching. The static and dynamic setters later map slots to Switch positions in that
 * same descending order.
 */
package igg.ogc.gml.citygml.lod;

import java.util.BitSet;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DistanceLOD;
import javax.media.j3d.MultipleParentException;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ogc.gml.Gml;
import ogc.gml.GmlFeature;

public class LoDGroup {
	private BranchGroup root;
	private Switch switchLod;
	private DistanceLOD distanceLod;
	/**
	 * Shared by all instances and overwritten by each constructor while below 1, so the first
	 * document mean extent of at least 1 fixes the distances used in executeChangeEvent.
	 */
	private static float boundingSphereRadius;
	/**
	 * Six slots indexed by LoD plus one, so LoD -1 lands in slot 0 and LoD 4 in slot 5; a null
	 * slot gets no Switch child.
	 */
	private BranchGroup[] lodBranchGroups;
	private boolean changed=false;
	private LoDGroup addedTo=null;
	private String fname;
	private double[] lodRanges;
	
	public String toString() {
		return fname;
	}
		
	public LoDGroup(GmlFeature feature) {
		fname=feature.getLocalName();
		root=new BranchGroup();
		root.setCapability(BranchGroup.ALLOW_DETACH);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		
		switchLod=new Switch();
		switchLod.setCapability(Switch.ALLOW_SWITCH_WRITE);
		switchLod.setCapability(Switch.ALLOW_SWITCH_READ);
		switchLod.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		switchLod.setCapability(Switch.ALLOW_CHILDREN_READ);
		switchLod.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		root.addChild(switchLod);

		lodBranchGroups=new BranchGroup[6];
		
		float bcube[]=((Gml)feature.getDocument().getRoot()).getBCube();
		Point3d center=new Point3d((bcube[0]+bcube[3])/2, (bcube[1]+bcube[4])/2, (bcube[2]+bcube[5])/2);
		// Mean of the three box extents, e.g. extents 30, 10 and 20 give 20; the scheduling sphere
		// uses twice this so the behavior is scheduled across the document box.
		double radius=((bcube[3]-bcube[0]+(bcube[4]-bcube[1])+(bcube[5]-bcube[2]))/3);
				
		BoundingSphere bounds=new BoundingSphere(center, radius*2);
		distanceLod=new DistanceLOD(new float[] {0, 1, 2, 3,  4, 5, 6});
		distanceLod.addSwitch(switchLod);
		distanceLod.setSchedulingBounds(bounds);
		distanceLod.setEnable(false);
		root.addChild(distanceLod);
		bcube=feature.getBCube();
		if (bcube!=null) {
			distanceLod.setPosition(new Point3f((bcube[0]+bcube[3])/2, (bcube[1]+bcube[4])/2, (bcube[2]+bcube[5])/2));	
		} else {
			distanceLod.setPosition(new Point3f((float)center.x, (float)center.y, (float)center.z));
		}
		
		if (boundingSphereRadius < 1.0f) {
			boundingSphereRadius=(float) radius;
		}

	}
	
	/**
	 * Moves each LoD child of other into the matching slot here, wrapping non-BranchGroup nodes so
	 * they can be detached later, and marks other as merged so later calls on it reach this group.
	 * A group already merged passes the request on to its target.
	 */
	public void mergeLodGroupInto(LoDGroup other) {
		if (addedTo==null) {
			other.getRoot().detach();
			for (int i=0; i<lodBranchGroups.length; i++) {
				if (other.lodBranchGroups[i]==null)	continue;
				other.lodBranchGroups[i].detach();
				if (lodBranchGroups[i]==null) {
					lodBranchGroups[i]=new BranchGroup();
					lodBranchGroups[i].setCapability(BranchGroup.ALLOW_DETACH);
					lodBranchGroups[i].setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
					lodBranchGroups[i].setCapability(BranchGroup.ALLOW_CHILDREN_READ);
					lodBranchGroups[i].setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
				}
				while (other.lodBranchGroups[i].numChildren()>0) {
					Node child=other.lodBranchGroups[i].getChild(0);
					other.lodBranchGroups[i].removeChild(child);
					if (!(child instanceof BranchGroup)) {
						BranchGroup bg=new BranchGroup();
						bg.setCapability(BranchGroup.ALLOW_DETACH);
						bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
						bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
						bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
						bg.addChild(child);
						child=bg;
					}
					lodBranchGroups[i].addChild(child);
				}
				other.lodBranchGroups[i]=null;
				changed=true;
			}			
			other.addedTo=this;
			executeChangeEvent();
		} else {
			addedTo.mergeLodGroupInto(other);
		}
	}
	
	
	/**
	 * lod must lie in -1..4, since any other value overruns the slot array. A new slot sets
	 * changed so the next rebuild puts it under the Switch.
	 */
	public void addLodJ3DNode(int lod, Node lodJ3DNode) {
		BranchGroup lodGroup=lodBranchGroups[lod+1];
		if (lodGroup==null) {
			changed=true;
			lodGroup=new BranchGroup();
			lodBranchGroups[lod+1]=lodGroup;
			lodGroup.setCapability(BranchGroup.ALLOW_DETACH);
			lodGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			lodGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			lodGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		}
		if (!(lodJ3DNode instanceof BranchGroup)) {
			BranchGroup bg=new BranchGroup();
			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg.addChild(lodJ3DNode);
			lodJ3DNode=bg;
		}
		// A node still under a BranchGroup is removed first; under any other parent the add throws
		// MultipleParentException, which is only printed.
		if (lodJ3DNode.getParent() != null) {
			Node parent = lodJ3DNode.getParent();
			if (parent instanceof BranchGroup) {
				BranchGroup pbg=(BranchGroup)parent;
				pbg.removeChild(lodJ3DNode);
			}
			try {
				lodGroup.addChild(lodJ3DNode);
			} catch (MultipleParentException mpe) {
				mpe.printStackTrace();
			}
		} else {
			lodGroup.addChild(lodJ3DNode);
		}
	}
	
	public void setDynamicLoD(boolean enabled) {
		if (distanceLod.getEnable() != enabled) {
			if (enabled) {
				setLoDRanges(lodRanges);
			}
			distanceLod.setEnable(enabled);
		}
	}
	
	public void setDynamicLoD(boolean enabled, double[] ranges) {
		if (distanceLod.getEnable()!=enabled) {
			setLoDRanges(ranges);
			distanceLod.setEnable(enabled);
		}
	}
	
	/**
	 * ranges is indexed by slot. Distances are filled in Switch order, highest slot first, and
	 * DistanceLOD expects them ascending, so ranges should grow as the slot falls. With slots 1
	 * and 3 present, distance 0 is ranges[3], distance 1 is ranges[1], and the rest are infinite.
	 */
	public void setLoDRanges(double[] ranges) {
		lodRanges=ranges;
		int current=0;
		for (int i=lodBranchGroups.length-1; i>=0; i--) {
			if (lodBranchGroups[i]==null) continue;
			distanceLod.setDistance(current, ranges[i]);
			current++;
		}
		for (; current<lodBranchGroups.length; current++) {
			distanceLod.setDistance(current, Double.POSITIVE_INFINITY-current);
		}
	}
	
	public void setAppliedLoDRangesToInfinity() {
		for (int i=lodBranchGroups.length-1; i>=0; i--) {
			distanceLod.setDistance(i, Double.POSITIVE_INFINITY-i);
		}
	}
	
	/**
	 * Stops distance switching and shows only the child for slot lod+1; with slots 1 and 3 present
	 * and lod 0, bit 1 is set and bit 0 cleared. If that slot is empty, no child is shown.
	 */
	public void setStaticLoD(int lod) {
		if (distanceLod.getEnable()) {
			distanceLod.setEnable(false);
		}
		BitSet childMask=new BitSet(6);
		int current=0;
		for (int i=lodBranchGroups.length-1; i>=0; i--) {
			if (lodBranchGroups[i]==null) continue;
			childMask.set(current, (lod+1)==i);
			current++;
		}
		for (; current<lodBranchGroups.length; current++) {
			childMask.set(current, false);
		}
		switchLod.setChildMask(childMask);
		switchLod.setWhichChild(Switch.CHILD_MASK);
	}
	
	public void setStaticLoDs(boolean[] lods) {
		if (lods == null) return;
		if (distanceLod.getEnable()) {
			distanceLod.setEnable(false);
		}	
		BitSet childMask=new BitSet(6);
		childMask.clear();
		int current=0;
		for (int i=lodBranchGroups.length-1; i>=0; i--) {
			if (lodBranchGroups[i]==null) continue;
			childMask.set(current, false);
			if (lods[i] == true) {
				childMask.set(current, true);
			}
			current++;			
		}
		for (; current<lodBranchGroups.length; current++) {
			childMask.set(current, false);
		}
		switchLod.setChildMask(childMask);
		switchLod.setWhichChild(Switch.CHILD_MASK);
	}
	
	/**
	 * Sets entries to true for occupied slots and never clears any, so one array of at least six
	 * entries can collect the LoDs of several groups.
	 */
	public void updateAvailableLoDs(boolean[] availableLoDs) {
		int index=0;
		for (BranchGroup lod : lodBranchGroups) {
			if (lod != null) {
				availableLoDs[index]=true;
			}
			index++;			
		}
	}
	
	/**
	 * Merged groups forward to their target. With pending changes, detachable Switch children are
	 * removed and occupied slots re-added from highest to lowest, so child 0 is the highest LoD
	 * present.
	 */
	public void executeChangeEvent() {
		if (addedTo!=null) {
			addedTo.executeChangeEvent();
		} else if (changed) {
			changed=false;
			
			// drop the detachable groups currently under the switch before re-adding them
			if (switchLod.numChildren()>0) for (int index=0; index<switchLod.numChildren(); index++) {
				if (switchLod.getChild(index) != null)  {
					if (switchLod.getChild(index).getCapability(BranchGroup.ALLOW_DETACH)) {
						try {
							switchLod.removeChild(index);
							// Steps back because the removal shifted the next child into this
							// index.
							index--;
						} catch (Exception ex) {}
					}
				}
			}
			
			BitSet childMask=new BitSet(6);
			childMask.clear();
			for (int i=lodBranchGroups.length-1; i>=0; i--) {
				BranchGroup transfair=lodBranchGroups[i];
				if (transfair!=null) {
					transfair.detach();
					switchLod.addChild(transfair);
				}
				childMask.set(i);
			}
			switchLod.setChildMask(childMask);
			switchLod.setWhichChild(Switch.CHILD_MASK);
		
			int current=0;
			for (int i=lodBranchGroups.length-1; i>=0; i--) {
				if (lodBranchGroups[i]==null) continue;
				// Each slot gets 10*(6-slot)*radius: with radius 20, slot 5 gets 200 and slot 1
				// gets 1000, so lower LoDs take over farther away.
				distanceLod.setDistance(current, (float)(10*(6-i)*boundingSphereRadius));
				current++;
			}
			for (; current<lodBranchGroups.length; current++) {
				distanceLod.setDistance(current, Double.POSITIVE_INFINITY-current);
			}		
			
			distanceLod.setEnable(true);	
		}
	}
	
	/**
	 * Flushes pending changes so the returned graph holds every added LoD.
	 */
	public BranchGroup getRoot() {
		executeChangeEvent();
		return root;
	}
}
