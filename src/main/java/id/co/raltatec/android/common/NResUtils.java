/*
 * Resolves a resource id at run time from its name, by loading the nested class named after the
 * type and reading its static int field. The typed getters only fix the type string.
 */
package id.co.raltatec.android.common;

/**
 * Looks resource ids up by name in a generated R class, through reflection on its nested type
 * classes (R.id, R.layout, ...). A name that is not there gives 0.
 */
public class NResUtils {

	private static final String KTag = "NResUtils";

	public static int getResourceId(Class<?> aResClass, String aType, String aName) {
		try {
			// Nested classes join with $, so class R and type layout give R$layout, loaded through
			// R's own class loader.
			Class<?> typeClass = Class.forName(aResClass.getName() + "$" + aType, true, aResClass.getClassLoader());
			return typeClass.getField(aName).getInt(null);
		} catch (Exception e) {
			NLog.e(KTag, "no resource " + aType + "/" + aName);
			return 0;
		}
	}

	public static int getId(Class<?> aResClass, String aName) {
		return getResourceId(aResClass, "id", aName);
	}

	public static int getLayoutId(Class<?> aResClass, String aName) {
		return getResourceId(aResClass, "layout", aName);
	}

	public static int getDrawableId(Class<?> aResClass, String aName) {
		return getResourceId(aResClass, "drawable", aName);
	}

	public static int getStringId(Class<?> aResClass, String aName) {
		return getResourceId(aResClass, "string", aName);
	}

	public static int getColorId(Class<?> aResClass, String aName) {
		return getResourceId(aResClass, "color", aName);
	}
}
