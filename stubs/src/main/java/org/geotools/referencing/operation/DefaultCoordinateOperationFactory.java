/*
 * Stand-in for the GeoTools DefaultCoordinateOperationFactory: Apache SIS's factory of the same
 * name supplies createOperation(source, target).
 */
package org.geotools.referencing.operation;

public class DefaultCoordinateOperationFactory
		extends org.apache.sis.referencing.operation.DefaultCoordinateOperationFactory {
}
