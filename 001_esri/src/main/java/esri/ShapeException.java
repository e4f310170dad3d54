/*
 * IOException subtype with an optional message; IOException handlers also catch it.
 */
package esri;

import java.io.IOException;

public class ShapeException extends IOException {

	private static final long serialVersionUID = 4476301174266555053L;

	public ShapeException(){
		super();
	}
	
	public ShapeException(String arg0) {
		super(arg0);
	}

}
