/*
 * Resolves resource ids by name and type in the context's own package, with shortcuts for the
 * drawable and raw types.
 */
package app.badge;

import android.content.Context;

import app.text.StringUtils;
import ru.talvovan.app_288000054416.ApplicationCustom;

// This helper obtains a resource id from its name
public class ResourceLookup {
	
	/**
	 * Returns -1 for a null or empty name or type, for no available context, or on an exception;
	 * otherwise it returns getIdentifier's result, which is 0 when no resource matches. A null ctx
	 * falls back to the application context.
	 */
	public static int getResourceId(Context ctx, String name, String defType) {
		name = StringUtils.orDefault(name, "");
		if(name.length() == 0) {
			return -1;
		}
		defType = StringUtils.orDefault(defType, "");
		if(defType.length() == 0) {
			return -1;
		}
		if(ctx == null) {
			ctx = ApplicationCustom.getAppContext();
		}
		if(ctx == null) {
			return -1;
		}
		try {
			return ctx.getResources().getIdentifier(name, defType, ctx.getPackageName());
		} catch (Exception e) {
			return -1;
		}
	}
	public static int getDrawableId(Context ctx, String name) {
		return getResourceId(ctx, name, "drawable");
	}
	public static int getRawId(Context ctx, String name) {
		return getResourceId(ctx, name, "raw");
	}
}
