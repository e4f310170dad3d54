/*
 * Stand-in for the GeoTools DefaultCoordinateOperationFactory: Apache SIS's factory of the same
 * name supplies createOperation(source, target).
 */
package org.geotools.referencing.operation;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.util.FactoryException;
import org.opengis.util.NoSuchIdentifierException;

public class DefaultCoordinateOperationFactory
		extends org.apache.sis.referencing.operation.DefaultCoordinateOperationFactory {

	/**
	 * Where the operation the EPSG database prefers uses a method SIS cannot run (the grid
	 * "GNTRANS" of DHDN), the operation is derived from the datums without the database's.
	 */
	@Override
	public CoordinateOperation createOperation(CoordinateReferenceSystem source, CoordinateReferenceSystem target) throws FactoryException {
		try {
			return super.createOperation(source, target);
		} catch (NoSuchIdentifierException e) {
			return createOperationFinder(null, null).createOperation(source, target);
		}
	}
}
