/*
 * Stand-in for the GeoTools referencing utility class CRS: the two static methods the project
 * calls, handed on to Apache SIS.
 */
package org.geotools.referencing;

import org.geotools.referencing.operation.DefaultCoordinateOperationFactory;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public final class CRS {

	private CRS() {
	}

	/** Looks up a reference system by code, e.g. "EPSG:31467". */
	public static CoordinateReferenceSystem decode(String code) throws NoSuchAuthorityCodeException, FactoryException {
		return org.apache.sis.referencing.CRS.forCode(code);
	}

	public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target)
			throws FactoryException {
		return new DefaultCoordinateOperationFactory().createOperation(source, target).getMathTransform();
	}
}
