/*
 * Round-trips an object through Java serialization and hex text produced by HexString. Either
 * direction returns null instead of throwing, whether the input is null or any step raises an
 * exception.
 */
package quavavex.shared.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StringSerialize {

	public static String objectToString(Object object) {
		String strObject = null;
		if( object != null ) {
			try { 
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream os = new ObjectOutputStream(out);
				os.writeObject(object);
				os.flush();
				os.close();
				out.close();
				byte[] byteObject = out.toByteArray();
				strObject = HexString.byteArrayToHexString(byteObject);
			} catch( Exception e ) {}
		}
		return strObject;
	}
	
	/**
	 * Expects text made by objectToString. The object's class must be loadable here, or readObject
	 * throws and null is returned.
	 */
	public static Object stringToObject(String strObject) {
		Object object = null;
		try {
			byte[] byteObject = HexString.hexStringToByteArray(strObject);
			ByteArrayInputStream in = new ByteArrayInputStream(byteObject);
			ObjectInputStream is = new ObjectInputStream(in);
			object = is.readObject();
		} catch( Exception e ) {}
		return object;
	}

}
