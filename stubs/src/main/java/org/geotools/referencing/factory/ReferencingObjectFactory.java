/*
 * Stand-in for the GeoTools ReferencingObjectFactory: Apache SIS's GeodeticObjectFactory supplies
 * createCompoundCRS(Map, CoordinateReferenceSystem...).
 */
package org.geotools.referencing.factory;

import org.apache.sis.referencing.factory.GeodeticObjectFactory;

public class ReferencingObjectFactory extends GeodeticObjectFactory {
}
